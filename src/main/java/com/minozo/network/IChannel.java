package com.minozo.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

/**
 * <code>IChannel</code> requires that objects return a
 * valid <code>InputStream</code> and <code>OutputStream</code>
 * objects so that higher-level protocols may use the fresh channel.
 *
 */
public interface IChannel {
    /**
     * <code>getInputStream</code> should return the
     * <code>InputStream</code> for this channel.
     *
     * @return an <code>InputStream</code>
     * @exception IOException if an error occurs
     */
    public InputStream getInputStream()
        throws IOException;

    /**
     * <code>getOutputStream</code> should return the
     * <code>OutputStream</code> for this channel.
     *
     * @return an <code>OutputStream</code>
     * @exception IOException if an error occurs
     */
    public OutputStream getOutputStream()
        throws IOException;

    /**
     * <code>close</code> closes the channel.
     * 
     * @exception IOException if an error occurs
     */
    public void close()
        throws IOException;

    /**
     * <code>peek</code> returns <code>bytes</code> bytes of data for
     * analysis if possible.  If not possible, peek will return a
     * null pointer.
     *
     * @param bytes an <code>int</code>
     * @return a <code>byte[]</code> or null
     * @exception IOException if an error occurs
     */
    public byte[] peek(int bytes) throws IOException;

    /**
     * <code>getLocalURI</code> returns the bound local URI for this
     * channel.
     *
     * @return an <code>URI</code> object - the local URI
     */
    public URI getLocalURI();

    /**
     * <code>getRemoteURI</code> returns the remote URI for this
     * channel.  This would be the other portion of a connection as
     * far as a channel is concerned.
     *
     * @return an <code>URI</code> object - the remote URI
     */
    public URI getRemoteURI();

    /**
     * <code>setHandler</code> sets the handler that will receive
     * a reference to this channel.
     *
     * @param handler an <code>IChannelHandler</code>
     */
    public void setHandler(IChannelHandler handler);
} // IChannel
