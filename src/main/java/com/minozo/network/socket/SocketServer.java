package com.minozo.network.socket;

import com.minozo.network.IChannelHandler;
import com.minozo.network.IChannelSink;
import com.minozo.network.IServer;
import com.minozo.util.UriUtil;
import com.minozo.util.log.Log;
import com.minozo.util.thread.ThreadPool;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * <code>SocketServer</code> accepts TCP connections on its own thread.  Each
 * connection allowed by the <code>ACL</code> is wrapped in a
 * <code>SocketChannel</code> and given to the sink, whose
 * <code>assignHandler</code> sets a handler on it; that handler is then run
 * on the thread pool.
 */
public class SocketServer implements IServer, Runnable {
    ///////////////////////////////////////////////////////////////////////////
    //PUBLIC VARIABLES/
    ///////////////////////////////////////////////////////////////////////////
    /**
     * The client addresses this server accepts; all, unless entries are added.
     */
    public final AccessControlList ACL = new AccessControlList();

    ///////////////////////////////////////////////////////////////////////////
    //PROTECTED VARIABLES/
    ///////////////////////////////////////////////////////////////////////////
    protected URI uri;

    protected int backlog;

    protected ThreadPool threadPool;

    protected IChannelSink sink;

    /**
     * Null before startup; closed while offline and after shutdown.
     */
    protected volatile ServerSocket serverSocket;

    protected Thread acceptThread;

    protected volatile boolean shutdown = false;

    protected volatile boolean offline = false;

    /**
     * Monitor that online and shutdown notify to release the accept thread
     * held while offline.
     */
    protected Object mutex = new Object();

    ///////////////////////////////////////////////////////////////////////////
    //CONSTRUCTORS/
    ///////////////////////////////////////////////////////////////////////////
    /**
     * <code>SocketServer</code> creates a server for the given URI; nothing
     * is bound until <code>startup</code>.
     *
     * @param uri an <code>URI</code>, e.g. <code>tcp://127.0.0.1:55290</code>;
     * port 0 or none binds a free port
     * @param backlog an <code>int</code> - the listen backlog
     * @param pool the <code>ThreadPool</code> that runs the handlers
     * @param sink the <code>IChannelSink</code> that assigns handlers
     */
    public SocketServer(URI uri, int backlog, ThreadPool pool, IChannelSink sink) {
        this.uri        = uri;
        this.backlog    = backlog;
        this.threadPool = pool;
        this.sink       = sink;
    }

    ///////////////////////////////////////////////////////////////////////////
    //PUBLIC METHODS/
    ///////////////////////////////////////////////////////////////////////////
    /**
     * <code>startup</code> binds the server socket and starts the accept
     * thread.
     *
     * @exception IOException if the socket cannot be bound
     */
    public synchronized void startup()
        throws IOException {
        this.shutdown     = false;
        this.offline      = false;
        this.serverSocket = createServerSocket((this.uri.getPort() < 0) ? 0 : this.uri.getPort());

        this.acceptThread = new Thread(this, "SocketServer-" + getServiceUri());
        this.acceptThread.setDaemon(true);
        this.acceptThread.start();
    }

    /**
     * <code>shutdown</code> closes the server socket and waits up to a
     * second for the accept thread to end.  Channels already handed out stay
     * open.
     */
    public void shutdown() {
        this.shutdown = true;
        closeServerSocket();
        synchronized (this.mutex) {
            this.mutex.notifyAll();
        }
        if ((this.acceptThread != null) && (this.acceptThread != Thread.currentThread())) {
            try {
                this.acceptThread.join(1000);
            }
            catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * <code>offline</code> stops accepting: the server socket is closed and
     * the accept thread waits until <code>online</code>.
     */
    public synchronized void offline() {
        this.offline = true;
        closeServerSocket();
    }

    /**
     * <code>online</code> binds the server socket again, on the port it had,
     * and resumes accepting.  If that fails the server shuts down.
     */
    public synchronized void online() {
        if (this.offline && !this.shutdown) {
            try {
                this.serverSocket = createServerSocket(getBindPort());
                this.offline      = false;
            }
            catch (IOException ioe) {
                Log.error("Socket server '" + getServiceUri() + "' could not go online: " +
                          ioe.getMessage());
                shutdown();
            }
            synchronized (this.mutex) {
                this.mutex.notifyAll();
            }
        }
    }

    /**
     * <code>run</code> is the accept loop.
     */
    public void run() {
        while (!this.shutdown) {
            try {
                addConnection(this.serverSocket.accept());
            }
            catch (IOException ioe) {
                if (this.offline) {
                    synchronized (this.mutex) {
                        while (this.offline && !this.shutdown) {
                            try {
                                this.mutex.wait();
                            }
                            catch (InterruptedException ie) {
                                this.shutdown = true;
                            }
                        }
                    }
                }
                else if (!this.shutdown) {
                    Log.error("Socket server '" + getServiceUri() + "' could not accept: " +
                              ioe.getMessage());
                    // A socket closed from elsewhere cannot accept again.
                    this.shutdown = this.serverSocket.isClosed();
                }
            }
        }
    }

    /**
     * <code>addConnection</code> serves one accepted connection: refused by
     * the ACL it is closed; otherwise the sink assigns a handler to its
     * channel, which runs on the thread pool.  A channel the sink did not
     * take is closed.
     *
     * @param socket the accepted <code>Socket</code>
     */
    public void addConnection(Socket socket) {
        try {
            if (!this.ACL.isAllowed(socket.getInetAddress())) {
                Log.info("Socket server '" + getServiceUri() + "' refused a connection from " +
                         socket.getInetAddress());
                socket.close();
                return;
            }
            SocketChannel channel = new SocketChannel(socket);

            if (this.sink.assignHandler(channel)) {
                IChannelHandler handler = channel.getHandler();

                if (handler != null) {
                    this.threadPool.execute(handler);
                }
            }
            else {
                channel.close();
            }
        }
        catch (IOException ioe) {
            Log.error("Socket server '" + getServiceUri() + "' could not serve a connection from " +
                      socket.getInetAddress() + ": " + ioe.getMessage());
            try {
                socket.close();
            }
            catch (IOException ignore) {
            }
        }
    }

    /**
     * <code>udpReceive</code> takes no packets: this is a TCP server.
     *
     * @return false
     */
    public boolean udpReceive(String sender, InetAddress address, byte[] data) {
        return (false);
    }

    /**
     * <code>getServiceUri</code> returns the configured URI with the port
     * the server is bound to, or the configured port before startup.
     *
     * @return an <code>URI</code>
     */
    public URI getServiceUri() {
        try {
            return (new URI(this.uri.getScheme(), null, this.uri.getHost(), getBindPort(),
                            null, null, null));
        }
        catch (URISyntaxException use) {
            return (this.uri);
        }
    }

    /**
     * <code>getBindAddress</code> returns the address the server socket is
     * bound to, or the configured address before startup.
     *
     * @return an <code>InetAddress</code>
     */
    public InetAddress getBindAddress() {
        ServerSocket ss = this.serverSocket;

        return ((ss != null) ? ss.getInetAddress() : UriUtil.getHostAddress(this.uri));
    }

    /**
     * <code>getBindPort</code> returns the port the server socket is bound
     * to, or the configured port (-1 if none) before startup.
     *
     * @return an <code>int</code>
     */
    public int getBindPort() {
        ServerSocket ss = this.serverSocket;

        return ((ss != null) ? ss.getLocalPort() : this.uri.getPort());
    }

    public ServerSocket getServerSocket() {
        return (this.serverSocket);
    }

    ///////////////////////////////////////////////////////////////////////////
    //PRIVATE METHODS/
    ///////////////////////////////////////////////////////////////////////////
    private ServerSocket createServerSocket(int port)
        throws IOException {
        return (new ServerSocket(port, this.backlog, UriUtil.getHostAddress(this.uri)));
    }

    private void closeServerSocket() {
        try {
            if (this.serverSocket != null) {
                this.serverSocket.close();
            }
        }
        catch (IOException ignore) {
        }
    }
} // SocketServer
