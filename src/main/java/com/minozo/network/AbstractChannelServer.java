package com.minozo.network;

import com.minozo.network.socket.SocketServer;
import com.minozo.util.UriUtil;
import com.minozo.util.log.Log;
import com.minozo.util.thread.ThreadJob;
import com.minozo.util.thread.ThreadPool;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;

/**
 * <code>AbstractChannelServer</code> is a base for servers that accept
 * channels through a <code>SocketServer</code>.
 */
public abstract class AbstractChannelServer extends ThreadJob implements IChannelSink {
    ///////////////////////////////////////////////////////////////////////////
    //PROTECTED VARIABLES/
    ///////////////////////////////////////////////////////////////////////////
    protected SocketServer socketServer;

    /**
     * Used by initialize to build the socket server; once it exists, the bind address and port
     * come from the server instead.
     */
    protected URI serverUri;

    int timeout;

    protected ThreadPool threadPool;

    /**
     * Name for the thread pool that initialize creates when none was set.
     */
    protected String threadPoolName = "ChnlSvrTP";

    /**
     * True if the thread pool was created here and must be stopped here.
     */
    protected boolean closePool = false;

    protected int timeOut = 15000;

    /**
     * Backlog handed to the socket server; read only when initialize builds it.
     */
    protected int backLog = 50;

    ///////////////////////////////////////////////////////////////////////////
    //PUBLIC METHODS/
    ///////////////////////////////////////////////////////////////////////////
    /**
     * <code>initialize</code> creates and starts the socket server.
     */
    public void initialize() {
        // Call our parent's initialize()
        super.initialize();

        // Initialize our thread pool if necessary (use the default settings)
        if (this.threadPool == null) {
            // The pool must exist before the socket server below, which is given it at
            // construction; a pool created here is owned, so terminate stops it.
            this.threadPool = new ThreadPool(this.threadPoolName);
            this.closePool = true;
        }

        // Initialize our socket server if necessary from the member variable(s)
        if (this.socketServer == null) {
            // Only the URI from setUri is used here; a socket server already assigned by a
            // subclass is kept as is.
            if (this.serverUri != null) {
                socketServer =
                    new SocketServer(UriUtil.getTCPURI(serverUri),
                                     backLog, threadPool, this);

                Log.debug("Server socketuri:" + socketServer.getServiceUri());
            }
            else {
                Log.fatal("No server URI has been specified, cannot start server");
                // Setting shutdown here also skips the startup step below.
                shutdown = true;
            }
        }

        // Start up our socket server now, if we did not shutdown
        if (!shutdown) {
            if (socketServer != null) {
                try {
                    this.socketServer.startup();
                }
                catch (IOException ioe) {
                    Log.fatal("Could not start socket server: " + ioe.getMessage());
                    shutdown = true;
                }
            }
            else {
                Log.fatal("Could not initialize socket server");
                shutdown = true;
            }
        }
    }

    /**
     * <code>terminate</code> stops the socket server and, if owned,
     * the thread pool.
     */
    public void terminate() {
        // Stop our socket server and its associated thread
        if (this.socketServer != null) {
            // The socket server is stopped before the pool it was given.
            this.socketServer.shutdown();
        }
        // Close our thread pool if owned
        if (this.closePool) {
            threadPool.stop();
        }
        super.terminate();
    }

    public void setThreadPool(ThreadPool pool) {
        // Takes effect only if called before initialize, since the socket server keeps the pool it
        // was built with; a pool set then is not stopped by terminate.
        this.threadPool = pool;
    }

    public void setUri(URI uri) {
        this.serverUri = uri;
    }

    public URI getUri() {
        return (this.serverUri);
    }

    /**
     * <code>assignHandler</code> assigns the given channel to a handler.
     * It is up to the implementor to provide the channel with an
     * appropriate handler.
     *
     * @param channel an <code>IChannel</code> that needs a handler
     * @exception IOException if an error occurs
     */
    public boolean assignHandler(IChannel channel)
        throws IOException {
        Log.info("AbstractChannelServer detected a connection from " +
                 channel.getRemoteURI() + " on " +
                 channel.getLocalURI());
        // Default sink behaviour: log the connection, close it and report it as handled.
        // Subclasses override this to give the channel a handler.
        channel.close();
        return (true);
    }

    /**
     * <code>getBindAddress</code> returns the address that the server
     * is currently listening on.
     *
     * @return an <code>InetAddress</code> value
     */
    public InetAddress getBindAddress() {
        if (this.socketServer != null) {
            return (this.socketServer.getBindAddress());
        }
        else {
            // Before initialize has built the socket server, the configured address is reported.
            return (UriUtil.getHostAddress(this.serverUri));
        }
    }

    /**
     * <code>getBindPort</code> returns the port that the server is
     * currently listening on.
     *
     * @return an <code>int</code> value
     */
    public int getBindPort() {
        if (this.socketServer != null) {
            return (this.socketServer.getBindPort());
        }
        else {
            // Before initialize, the configured port, which is -1 if the URI has none.
            return (this.serverUri.getPort());
        }
    }

    /**
     * <code>getServerSocket</code> returns the server socket.
     *
     * @return a <code>ServerSocket</code> value
     */
    public ServerSocket getServerSocket() {
        // Requires initialize to have created the socket server.
        return (this.socketServer.getServerSocket());
    }

    public SocketServer getSocketServer() {
        return (this.socketServer);
    }

    public void goOffline() {
        if (this.socketServer != null) {
            this.socketServer.offline();
        }
    }

    public void goOnline() {
        if (this.socketServer != null) {
            this.socketServer.online();
        }
    }

    /**
     * <code>addAclEntry</code> adds the given network to the socket
     * server's access list.
     *
     * @exception IpAddressException if an error occurs
     */
    public void addAclEntry(String network, boolean allowed)
        throws IpAddressException {
        IpNetwork net = new IpNetwork(network);

        // The access list lives on the socket server, so entries can be added only after
        // initialize has created it.
        this.socketServer.ACL.add(net, allowed);
    }

    public synchronized void setDefaultAllow(boolean allow) {
        this.socketServer.ACL.setDefaultAllow(allow);
    }

    /**
     * <code>getServiceUri</code> returns our server's service URI.  The
     * service URI is the same as the URI with the address part being
     * the hostname.
     *
     * @return an <code>URI</code> object
     */
    public URI getServiceUri() {
        // Requires initialize to have created the socket server.
        return (this.socketServer.getServiceUri());
    }
}
