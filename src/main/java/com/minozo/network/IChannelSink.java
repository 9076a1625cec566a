package com.minozo.network;

import java.io.IOException;

/**
 * <code>IChannelSink</code> is an interface which allows objects
 * to assign channel handlers for channels.
 *
 */
public interface IChannelSink {
    /**
     * <code>assignHandler</code> assigns this channel to a handler
     *
     * @param channel the <code>IChannel</code> to be assigned
     * @return boolean indicates if the channel was assigned a <br />
     *          handler successfully
     * @exception IOException if an error occurs
     */
    public boolean assignHandler(IChannel channel)
        throws IOException;
} // IChannelSink
