package com.minozo.network.socket;

import com.minozo.network.IChannel;
import com.minozo.network.IChannelHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * <code>SocketChannel</code> is an <code>IChannel</code> over a connected
 * TCP <code>Socket</code>, either accepted by a <code>SocketServer</code> or
 * opened with <code>createSocketChannel</code>.
 */
public class SocketChannel implements IChannel {
    ///////////////////////////////////////////////////////////////////////////
    //PRIVATE VARIABLES/
    ///////////////////////////////////////////////////////////////////////////
    /**
     * The most bytes <code>peek</code> can return.
     */
    private static final int PEEK_SIZE = 512;

    private Socket socket;

    /**
     * Every read goes through this stream, so bytes read ahead by
     * <code>peek</code> and <code>isOpen</code> are pushed back and not lost.
     */
    private PushbackInputStream input;

    private IChannelHandler handler;

    private long connectedTime;

    /**
     * Set once a read has met the end of the stream, i.e. the peer closed.
     */
    private volatile boolean endOfStream = false;

    ///////////////////////////////////////////////////////////////////////////
    //CONSTRUCTORS/
    ///////////////////////////////////////////////////////////////////////////
    /**
     * <code>SocketChannel</code> wraps the given connected socket.
     *
     * @param socket a connected <code>Socket</code>
     * @exception IOException if the socket's input cannot be opened
     */
    public SocketChannel(Socket socket)
        throws IOException {
        this.socket        = socket;
        this.input         = new PushbackInputStream(socket.getInputStream(), PEEK_SIZE);
        this.connectedTime = System.currentTimeMillis();
    }

    ///////////////////////////////////////////////////////////////////////////
    //PUBLIC METHODS/
    ///////////////////////////////////////////////////////////////////////////
    /**
     * <code>createSocketChannel</code> connects to the host and port of the
     * given URI.
     *
     * @param uri an <code>URI</code>, e.g. <code>tcp://127.0.0.1:55290</code>
     * @return the connected <code>SocketChannel</code>
     * @exception IOException if the connection fails; a refused connection
     * throws a <code>java.net.ConnectException</code>
     */
    public static SocketChannel createSocketChannel(URI uri)
        throws IOException {
        return (new SocketChannel(new Socket(uri.getHost(), uri.getPort())));
    }

    public InputStream getInputStream()
        throws IOException {
        return (this.input);
    }

    public OutputStream getOutputStream()
        throws IOException {
        return (this.socket.getOutputStream());
    }

    public void close()
        throws IOException {
        this.socket.close();
    }

    /**
     * <code>peek</code> returns the next <code>bytes</code> bytes without
     * consuming them, blocking until they arrive.
     *
     * @param bytes an <code>int</code>, at most 512
     * @return a <code>byte[]</code>, or null if more than
     * 512 bytes were asked for or the stream ended first
     * @exception IOException if an error occurs
     */
    public synchronized byte[] peek(int bytes)
        throws IOException {
        if (bytes > PEEK_SIZE) {
            return (null);
        }
        byte[] data = new byte[bytes];
        int count = 0;
        int read = 0;

        while ((count < bytes) && ((read = this.input.read(data, count, bytes - count)) >= 0)) {
            count += read;
        }
        this.input.unread(data, 0, count);
        return ((count == bytes) ? data : null);
    }

    /**
     * <code>isOpen</code> returns false once the channel was closed here or
     * the peer closed the connection.  When no data is waiting it tries a
     * read of at most one millisecond to notice the end of the stream.
     *
     * @return a <code>boolean</code> value
     */
    public synchronized boolean isOpen() {
        if (this.socket.isClosed() || this.endOfStream) {
            return (false);
        }
        try {
            if (this.input.available() > 0) {
                return (true);
            }
            int timeout = this.socket.getSoTimeout();

            this.socket.setSoTimeout(1);
            try {
                int b = this.input.read();

                if (b < 0) {
                    this.endOfStream = true;
                }
                else {
                    this.input.unread(b);
                }
            }
            catch (SocketTimeoutException ste) {
                // nothing arrived, and the connection is still up
            }
            finally {
                this.socket.setSoTimeout(timeout);
            }
        }
        catch (IOException ioe) {
            return (false);
        }
        return (!this.endOfStream);
    }

    public URI getLocalURI() {
        return (toURI(this.socket.getLocalAddress(), this.socket.getLocalPort()));
    }

    public URI getRemoteURI() {
        return (toURI(this.socket.getInetAddress(), this.socket.getPort()));
    }

    /**
     * <code>setHandler</code> keeps the handler and hands it this channel.
     *
     * @param handler an <code>IChannelHandler</code>
     */
    public void setHandler(IChannelHandler handler) {
        this.handler = handler;
        if (handler != null) {
            handler.setChannel(this);
        }
    }

    /**
     * <code>getHandler</code> returns the handler set on this channel.
     *
     * @return an <code>IChannelHandler</code>, or null if none was set
     */
    public IChannelHandler getHandler() {
        return (this.handler);
    }

    public Socket getSocket() {
        return (this.socket);
    }

    /**
     * <code>getConnectedTime</code> returns when the connection was made.
     *
     * @return a <code>long</code> - milliseconds since the epoch
     */
    public long getConnectedTime() {
        return (this.connectedTime);
    }

    /**
     * <code>getConnectionUpTime</code> returns how long the connection has
     * been up.
     *
     * @return a <code>long</code> - milliseconds since the connection was made
     */
    public long getConnectionUpTime() {
        return (System.currentTimeMillis() - this.connectedTime);
    }

    public String toString() {
        return ("SocketChannel(" + getLocalURI() + " -> " + getRemoteURI() + ")");
    }

    ///////////////////////////////////////////////////////////////////////////
    //PRIVATE METHODS/
    ///////////////////////////////////////////////////////////////////////////
    /**
     * <code>toURI</code> builds <code>tcp://address:port</code>, or null if
     * the socket is not bound or connected.
     */
    private static URI toURI(InetAddress address, int port) {
        try {
            return ((address == null) ? null :
                    new URI("tcp", null, address.getHostAddress(), port, null, null, null));
        }
        catch (URISyntaxException use) {
            return (null);
        }
    }
} // SocketChannel
