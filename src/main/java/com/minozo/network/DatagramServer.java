package com.minozo.network;

import com.minozo.util.UriUtil;
import com.minozo.util.log.Log;
import com.minozo.util.thread.ThreadJob;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * <code>DatagramServer</code> is very similar to <code>SocketServer</code>
 * except that it will read packets instead of channels.
 *
 * <p> In order to use a <code>DatagramServer</code>, the first step is to
 * create an instance, either by sub-classing, creating an instance and
 * providing a sink, or providing the sink of another
 * <code>DatagramServer</code> (chaining).  Next, the server object will need
 * to be told the URI that it should listen on using the
 * <code>setURI()</code> method.
 *
 * <p> If the unit is to be event driven on packet arrivial, the
 * <code>timeOut</code> member should be set to zero.  If the unit is not to
 * be event driven but instead will generate packets based on a time interval,
 * the <code>timeOut</code> member should be set to the number of milliseconds
 * between packet transmissions.
 */
public class DatagramServer extends ThreadJob
    implements IDatagramSink, IDatagramSource {
    ///////////////////////////////////////////////////////////////////////////
    //PROTECTED VARIABLES/
    ///////////////////////////////////////////////////////////////////////////
    protected int MTU             = 576;

    /**
     * Null before initialize, after a failed open, or when createDatagramSocket returns null;
     * doWork shuts the job down when it finds it null.
     */
    protected DatagramSocket dgramsocket = null;

    protected DatagramPacket packet;

    /**
     * Applied only to multicast sockets, and only when a socket is created.
     */
    protected int TTL = 1;

    /**
     * Socket receive timeout in milliseconds; zero blocks on receive. Every constructor overwrites
     * this default.
     */
    protected int timeOut         = 100; // mSec

    protected IDatagramSink sink;

    protected IDatagramSource source;

    protected volatile boolean ready;

    /**
     * Set by offline and cleared by online and shutdown; terminate and doWork check it before
     * touching mutex.
     */
    protected volatile boolean offline;

    protected URI uri;

    /**
     * Monitor that online and terminate notify to release a worker held while offline.
     */
    protected Object mutex = new Object();

    ///////////////////////////////////////////////////////////////////////////
    //CONSTRUCTOR/
    ///////////////////////////////////////////////////////////////////////////
    /**
     * <code>DatagramServer</code> creates a DatagramServer which can be
     * used as an IDatagramSink or IDatagramSource.
     *
     */
    public DatagramServer() {
        // Defaults: wildcard URI, TTL 1, a 576-byte buffer, timeout 0 so receive blocks and the
        // source is asked after each packet, and this object as both sink and source.
        this(null, 1, 576, 0, null, null);
    }

    /**
     * <code>DatagramServer</code> creates a DatagramServer object to
     * listen on the given port, with the given MTU and time to live.
     * Also given is the time out (if desired), dgramsink, and dgramsource.
     *
     * @param uri an <code>URI</code>
     * @param ttl an <code>int</code> containing the time to live value for
     * datagrams
     * @param bufsize an <code>int</code> containing the MTU for the datagram
     * packets
     * @param timeout an <code>int</code> containing the time out before
     * generating a callback (in the case of an
     * inactive datagram socket)
     * @param dgramsink an optional <code>IDatagramSink</code> to call on packet
     * service
     * @param dgramsource an optional <code>IDatagramSource</code> to
     * send requested datagram packets
     */
    public DatagramServer(URI uri, int ttl, int bufsize,
                          int timeout, IDatagramSink dgramsink,
                          IDatagramSource dgramsource) {
        if (uri == null) {
            try {
                // A null URI falls back to the IPv4 wildcard with no port, so getPort returns -1.
                this.uri = new URI("udp://0.0.0.0");
            }
            catch (URISyntaxException use) {
                // ignore, shouldn't happen.
            }
        }
        else {
            this.uri = uri;
        }
        this.offline = false;
        this.ready   = false;
        this.TTL = ttl;
        this.MTU = bufsize;
        this.timeOut    = timeout;

        if (dgramsink == null) {
            // Without a sink, this object's service accepts each packet and does nothing with it.
            this.sink = this;
        }
        else {
            this.sink = dgramsink;
        }
        if (dgramsource == null) {
            // Without a source, this object's sendTo does nothing.
            this.source = this;
        }
        else {
            this.source = dgramsource;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //PUBLIC METHODS/
    ///////////////////////////////////////////////////////////////////////////
    /**
     * <code>initialize</code> initializes this thread.
     */
    public void initialize() {
        super.initialize();
        // When shutdown is already set, no socket is opened.
        if (shutdown == false) {
            try {
                // createDatagramSocket can return null without throwing; doWork then finds the
                // null socket and shuts the job down.
                this.dgramsocket = createDatagramSocket(uri);
                this.offline     = false;
                this.ready       = true;

                Log.debug("DatagramServer listening on " + getURI() +
                          " (" + this.dgramsocket + ") sink = " + this.sink);
            }
            catch (IOException ioe) {
                Log.error("Could not initialize DatagramServer on " + uri +
                          " due to " + ioe.getClass().getName() + " - " +
                          ioe.getMessage());
                this.dgramsocket = null;
                this.shutdown = true;
            }
        }
        else {            
            Log.debug("Packet server '" + uri.toString() + "' is running and offline=" + this.offline);
        }
    }

    /**
     * <code>terminate</code> shuts down this thread.
     */
    public void terminate() {
        this.ready       = false;

        try {
            // Leave the multicast group while the socket is still open. Either call may throw if
            // the socket is already closed or null, and that is ignored.
            leave();
            this.dgramsocket.close();
        }
        catch (Exception e) {
            // If we got here, it was most likely already closed
        }
        finally {
            // Wake a worker held on mutex while offline so it is not left waiting.
            if (this.offline) {
                synchronized (this.mutex) {
                    this.mutex.notifyAll();
                }
            }
        }
        super.terminate();
    }

    /**
     * <code>shutdown</code> shuts this server down cleanly.
     */
    public void shutdown() {
        this.ready       = false;
        // Clearing offline keeps doWork and terminate from treating a stopping server as offline.
        this.offline     = false;
        this.shutdown    = true;
        // Closing the socket ends a receive blocked in doWork; the notify releases a worker held
        // while offline.
        try {
            if (this.dgramsocket != null) {
                this.dgramsocket.close();
            }
        }
        catch (Exception e) {
        }
        synchronized (this.mutex) {
            this.mutex.notifyAll();
        }
        super.shutdown();
    }

    /**
     * <code>service</code> serves the given packet and returns true if
     * successful.  The default implementation merely accepts them.
     *
     * @param packet a <code>DatagramPacket</code>
     * @return a <code>boolean</code> value
     */
    public boolean service(DatagramPacket packet)  {
        return (true);
    }

    /**
     * <code>sendTo</code> is called to request data from an implementor
     *
     * @param dgramserver a <code>DatagramServer</code>
     */
    public void sendTo(DatagramServer dgramserver) {
    }

    /**
     * <code>leave</code> leaves the multicast group, if the socket
     * is a multicast socket.
     */
    private void leave() {
        // Only a multicast socket has a group to leave; the group is the configured URI's host.
        if ((this.dgramsocket != null) &&
            (this.dgramsocket instanceof MulticastSocket)) {
            try {
                ((MulticastSocket)this.dgramsocket).
                    leaveGroup(UriUtil.getHostAddress(uri));
            }
            catch (IOException ioe) {
                Log.warn("Packet server '" + uri.toString() +
                         "' could not leave multicast group '" +
                         uri.getHost() + "' due to " +
                         ioe.getClass().getName() + " exception: " +
                         ioe.getMessage());                                       
            }
        }
    }
    
    /**
     * <code>offline</code> takes the server offline, if it is online.
     * It is up to the implementing class correctly suspends the
     * server thread so that it does not block or consume resources.
     */
    public synchronized void offline() {
        // Closing the socket makes a receive blocked in doWork throw; with offline set, doWork
        // takes its offline branch instead of logging an error.
        this.offline = true;
        this.ready   = false;

        try {
            leave();
            if (this.dgramsocket != null) {
                this.dgramsocket.close();
            }
        }
        catch (Exception e) {
        }
    }


    /**
     * <code>online</code> takes the server online,
     * if it is offline.
     */
    public synchronized void online() {
        if (this.offline) {
            this.offline = false;
            this.ready = true;
            try {
                // Reopens from the current uri, so a setURI made while offline applies here.
                this.dgramsocket = createDatagramSocket(uri);
            }
            catch (IOException ioe) {
                Log.debug("Packet server '" + this.uri.toString() +
                          "' could not go online: " + ioe.getMessage());
                shutdown();
            }
            synchronized (this.mutex) {
                // Release a worker held while offline.
                this.mutex.notifyAll();
            }
        }
        else {
            Log.debug("Packet server '" + this.uri.toString() +
                          "' is already online");
        }
    }

    /**
     * <code>doWork</code> calls the sink's service method to
     * handle the packet once received.  This routine blocks on
     * reception or timeout.
     */
    public void doWork() {
        // A null socket ends the job rather than being retried.
        if (this.dgramsocket == null) {
            Log.error("Packet server '" + uri.toString() +
                      "' shutting down - datagram server socket is null");
            this.shutdown = true;
        }
        if (!this.shutdown) {
            try {
                // A fresh buffer per packet, so a sink that keeps a packet does not see it
                // overwritten by the next receive. Datagrams longer than MTU are cut to MTU bytes.
                DatagramPacket packet =
                    new DatagramPacket(new byte[this.MTU], this.MTU);

                this.dgramsocket.receive(packet);
                rev();

                if (this.sink != null) {
                    this.sink.service(packet);
                }
                // With timeOut zero no timeout ever fires, so the source is asked after each
                // received packet instead.
                if ((this.timeOut == 0) && (this.source != null)) {
                    this.source.sendTo(this);
                }
            }
            catch (SocketTimeoutException stoe) {
                // SocketTimeoutException extends InterruptedIOException, so this catch has to stay
                // ahead of the next one. With a non-zero timeOut, each idle period of that many
                // milliseconds asks the source.
                if (this.source != null) {
                    this.source.sendTo(this);
                }
            }
            catch (InterruptedIOException iie) {
                // most likely a socket close
            }
            catch (Exception e) {
                if (this.offline) {
                    try {
                        synchronized (this.mutex) {
                            while (this.offline && !this.shutdown) {
                                this.mutex.wait();
                            }
                        }
                    }
                    catch (Exception wde) {
                        Log.debug("Packet server '" + uri.toString() +
                                  "' is could not go offline: " + wde.getClass().getName() +
                                  " - " + wde.getMessage());
                    }                    
                }
                else if (!this.shutdown) {
                    // Errors while online are only logged; shutdown is not set.
                    Log.error("Packet server '" + uri.toString() +
                              "' experienced a " + e.getClass().getName() +
                              " exception:\nMessage: " + e.getMessage());
                }
            }
        }
    }

    /**
     * <code>getURI</code> will return the URI for this server.
     * This method must be called by subclasses to obtain the
     * URI that the server is running on.  Since IP addresses may
     * be bound to several addresses, it is not wise to assume
     * that the uri is what is set by setURI().
     *
     * @return the <code>URI</code> object that this server is
     * listening on, or the configured URI if the socket is not open
     * or the URI is invalid.
     */
    public URI getURI() {
        try  {
            if (this.dgramsocket != null) {
                if (dgramsocket instanceof MulticastSocket) {                    
                    // A MulticastSocket is bound to the wildcard address, so the group host from
                    // the configured URI is reported with the port actually bound.
                    return (new URI("udp://" + this.uri.getHost() + ":" +
                                    (this.dgramsocket.getLocalPort())));
                }
                return (new URI("udp", null,
                                this.dgramsocket.getLocalAddress().
                                getHostAddress(),
                                (this.dgramsocket.getLocalPort()), null, null, null));
            }
        }
        catch (URISyntaxException ue) {
        }
        // No socket, or a URI that fails to parse, yields the configured URI.
        return (this.uri);
    }

    /**
     * <code>setURI</code> will set the URI for this <code>DatagramServer</code>,
     * however, this setting will not take effect until the
     * <code>DatagramServer</code> has been restarted.
     *
     * @param uri an <code>URI</code>
     */
    public void setURI(URI uri) {
        // Applied on the next socket open, by initialize or online.
        this.uri = uri;
    }

    /**
     * <code>send</code> sends the given data to the IP address and port
     * that this server is bound to.
     *
     * @param data a <code>byte[]</code> containing the data to send.
     * @exception IOException if an error occurs
     */
    public synchronized void send(byte[] data)
        throws IOException  {
        // Addressed to the configured URI's host and port, not to any sender; for a multicast URI
        // this sends to the group.
        DatagramPacket packet =
            new DatagramPacket(data, data.length,
                               UriUtil.getHostAddress(uri),
                               uri.getPort());
        if (this.dgramsocket != null) {
            this.dgramsocket.send(packet);
        }
        else {
            throw (new IOException("Datagram socket not initialized (null)"));
        }        
    }   

    /**
     * <code>send</code> sends the given <code>DatagramPacket</code>
     * out onto the network.  One would call this when acting as an
     * <code>IDatagramSource</code>.
     *
     * @param packet a <code>DatagramPacket</code>
     * @exception IOException if an error occurs
     */
    public synchronized void send(DatagramPacket packet) 
        throws IOException  {
        if (this.dgramsocket != null) {
            this.dgramsocket.send(packet);
        }
        else {
            throw (new IOException("Datagram socket not initialized (null)"));
        }        
    }   

    /**
     * <code>isMulticast</code> returns true if the underlying
     * datagram socket was opened as a
     * <code>MulticastSocket</code>.
     *
     * @return a <code>boolean</code> value
     */
    public boolean isMulticast() {
        if ((this.dgramsocket != null) &&
            (this.dgramsocket instanceof MulticastSocket)) {
            return (true);
        }
        return (false);
    }

    /**
     * <code>isReady</code> returns true if the socket has been
     * opened and is ready to receive or send datagrams.
     *
     * @return a <code>boolean</code> value
     */
    public synchronized boolean isReady() {
        return (this.ready);
    }
    
    /**
     * <code>getBindAddress</code> returns the address that the
     * underlying socket is bound to.
     *
     * @return an <code>InetAddress</code> value
     */
    public InetAddress getBindAddress() {
        InetAddress retval = null;
        
        if (this.dgramsocket != null) {
            retval = this.dgramsocket.getLocalAddress();            
            // A wildcard bind is reported as the configured URI's host instead.
            if ((retval==null)||(retval.isAnyLocalAddress())) {
                retval = UriUtil.getHostAddress(this.uri);
            }
        }
        // Also covers the case where no socket is open.
        if ((retval==null)||(retval.isAnyLocalAddress())) {
            retval = UriUtil.getHostAddress(this.uri);
        }
        return (retval);
    }

    /**
     * <code>getBindPort</code> returns the port that the underlying
     * socket is bound to.
     *
     * @return an <code>int</code> value
     */
    public int getBindPort() {
        if (this.dgramsocket != null) {
            return (this.dgramsocket.getLocalPort());
        }
        // Before a socket exists, the configured port, which is -1 if the URI has none.
        return (this.uri.getPort());
    }

    /**
     * <code>createDatagramSocket</code> opens a multicast or unicast
     * socket for the given URI.
     *
     * @param uri an <code>URI</code>
     * @return a <code>DatagramSocket</code>
     * @exception IOException if an error occurs
     */
    DatagramSocket createDatagramSocket(URI uri)
        throws IOException {
        if (uri == null) {
            return (null);
        }
        
        DatagramSocket retval = null;     
        // A URI without a port binds a free one.
        int port = (uri.getPort() < 0) ? 0 : uri.getPort();

        // The configured host decides the socket type: a multicast address gets a MulticastSocket
        // bound to the port on all interfaces and joined to that group; anything else binds to the
        // exact host and port.
        if (UriUtil.getHostAddress(uri).isMulticastAddress()) {
            retval = new MulticastSocket(port);
            retval.setBroadcast(true);
            retval.setReuseAddress(true);

            try {
                ((MulticastSocket)retval).setTimeToLive(this.TTL);
            }
            catch (Exception e) {
                Log.warn("Could not set TTL out to '" + this.TTL + "'");
                // A TTL or join failure closes the socket and returns null instead of throwing,
                // so callers see a null socket rather than an IOException.
                retval.close();
                return (null);
            }

            try {
                ((MulticastSocket)retval).joinGroup(UriUtil.getHostAddress(uri));
            }
            catch (Exception e) {
                Log.error("Packet server '" + uri.toString() +
                          "' could not join multicast group '" + UriUtil.getHostAddress(uri) +
                          "' due to " +
                          e.getClass().getName() +
                          " exception: " + e.getMessage());
                retval.close();
                return (null);
            }            
        }
        else {
            retval = new DatagramSocket(port, UriUtil.getHostAddress(uri));
        }

        try {
            // Applies to both socket types; if it cannot be set, the failure is logged and the
            // socket is still returned.
            retval.setSoTimeout(this.timeOut);
        }
        catch (SocketException se) {
            Log.error("Could not set Socket time out to '" + this.timeOut +
                      "' - defaulting to zero (blocking)");            
        }
        return (retval);
    }

    /**
     * <code>getTimeOut</code> returns the timeout of the socket,
     * or zero if it cannot be read.
     *
     * @return a <code>int</code> value
     */
    public int getTimeOut() {
        try {
            // Reads the live socket, so it reflects what was applied rather than the timeOut
            // field; zero when there is no socket.
            return (this.dgramsocket.getSoTimeout());
        }
        catch (Exception e) {
            return (0);
        }
    }

    /**
     * <code>getTTL</code> returns the time to live for multicast datagrams.
     *
     * @return an <code>int</code> value
     */
    public int getTTL() {
        return (this.TTL);
    }

    /**
     * <code>setTTL</code> sets the time to live for multicast datagrams.
     *
     * @param ttl a <code>int</code> value
     */
    public void setTTL(int ttl) {
        // An open socket keeps its TTL until the next createDatagramSocket.
        TTL = ttl;
    }

    /**
     * <code>getSink</code> returns the bound <code>IDatagramSink</code>.
     *
     * @return an <code>IDatagramSink</code> value
     */
    public IDatagramSink getSink() {
        return (this.sink);
    }

    /**
     * <code>setSink</code> updates the sink for this server. If no
     * sink is set, received packets are not serviced.
     *
     * @param sink an <code>IDatagramSink</code> value
     */
    public void setSink(IDatagramSink sink) {
        // With a null sink, doWork still receives packets but discards them.
        this.sink = sink;
    }

    /**
     * <code>getMTU</code> returns the receive buffer size.
     *
     * @return an <code>int</code> value
     */
    public int getMTU() {
        // Bytes allocated per receive, and so the most one received packet can hold.
        return (this.MTU);
    }

    /**
     * <code>getSource</code> returns the bound <code>IDatagramSource</code>.
     *
     * @return an <code>IDatagramSource</code> value
     */
    public IDatagramSource getSource() {
        return (this.source);
    }

    /**
     * <code>getUri</code> returns the URI for this server.
     *
     * @return an <code>URI</code>
     */
    public URI getUri() {
        // The configured URI, unlike getURI, which reports the bound one while a socket is open.
        return (this.uri);
    }

    /**
     * <code>setSource</code> assigns the datagram source.
     *
     * @param source an <code>IDatagramSource</code> value
     */
    public void setSource(IDatagramSource source) {
        // With a null source, neither timeouts nor received packets lead to sendTo.
        this.source = source;
    }
}
