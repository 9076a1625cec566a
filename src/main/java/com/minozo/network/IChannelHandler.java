package com.minozo.network;

/**
 * <code>IChannelHandler</code> defines the minimum requirements
 * for channel handlers.  It states that there must be a
 * <code>setChannel</code> method, and that the object is a
 * <code>Runnable</code>.
 */
public interface IChannelHandler extends Runnable {
    /**
     * <code>setChannel</code> sets the <code>IChannel</code>
     * that this handler should use for a given connection.
     *
     * @param channel an <code>IChannel</code>
     */
    public void setChannel(IChannel channel);
} // IChannelHandler
