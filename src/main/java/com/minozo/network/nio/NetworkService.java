/*
 * Runs one NIO selector shared by all registered handlers. addHandler opens a nonblocking datagram
 * or server socket channel for a handler's URI, binds it, registers it with the handler attached
 * and gives the handler its channel and key. Each doWork call waits up to SELECT_WAIT_TIME, passes
 * ready keys to the handler's accept, connect, read and write callbacks, then calls process on
 * every registered handler. removeHandler and terminate shut handlers down and close their
 * channels; terminate also closes the selector, after which doWork returns at once. Key snapshots
 * and registrations are both done while holding the selector's monitor.
 */
package com.minozo.network.nio;

import com.minozo.util.UriUtil;
import com.minozo.util.thread.ThreadJob;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;

public class NetworkService extends ThreadJob {
	
	/**
	 * Passed to select, so a doWork call blocks at most this many milliseconds when nothing is
	 * ready; being an instance field, it can be changed between calls.
	 */
	public int SELECT_WAIT_TIME = 10; // milliseconds
	/**
	 * Static and mutable, so a change affects only datagram channels bound by later addHandler
	 * calls; 128 * 1024 is 131072 bytes, a size the socket may adjust.
	 */
	public static int DATAGRAM_RECEIVE_BUFFER_SIZE = (128 * 1024);
	public static int DATAGRAM_SEND_BUFFER_SIZE    = (64  * 1024);
	
	/**
	 * Stays null if Selector.open fails in the constructor; doWork then returns immediately on
	 * every call.
	 */
	private Selector selector;
	
	
	public NetworkService () {
		try {
			selector = Selector.open();
		} catch (IOException e) {
			System.err.println("Error creating selector " + e);
		}
	}
	
	public void initialize () {
		super.initialize();
		super.setHyper(false);
		super.setIdle(true);
		super.setIdleWait(5l);
	}
	
	public void terminate () {
		// Loops over a copied array rather than the live key set.
		Object[] keys = selector.keys().toArray();
		for (int i = 0; i < keys.length; i++) {
			SelectionKey key = ((SelectionKey) keys[i]);
			// Shutdown, close and cancel share one try, so a failure at any step skips that key's
			// later steps but not the other keys.
			try {
				((NetworkServiceHandler)key.attachment()).shutdown();
				key.channel().close();
				key.cancel();
			} catch (Throwable ignore) {/*ignore*/}
		}
		try {
			// Closed only after every handler has been shut down; an IOException here is ignored
			// and super.terminate still runs.
			selector.close();
		} catch (IOException ignore) {/*ignore*/}
		super.terminate();
	}
	
	public void doWork() {
                try {
                    
                    if (selector == null || !selector.isOpen()) return;
                            
                    // select never returns a negative count, so this block runs after every wait,
                    // even a timeout with nothing ready, and process below is still called.
                    if (selector.select(SELECT_WAIT_TIME) >= 0) {
                            
                        Object[] keys = null;
                        synchronized (selector) {
                                // Copied while holding the selector's monitor, the same lock
                                // addHandler holds while registering.
                                keys  = selector.selectedKeys().toArray();
                        }
                        for (int i = 0; i < keys.length; i++) {
                            SelectionKey key = (SelectionKey)keys[i];
                            // The selector never clears its selected set itself, so without this
                            // removal the key would be dispatched again on the next call even with
                            // no new event.
                            selector.selectedKeys().remove(key);
                            NetworkServiceHandler handler = (NetworkServiceHandler)key.attachment();
                            if (handler != null) {
                                // Each check repeats isValid because the previous callback may
                                // have closed the channel or cancelled the key. A callback that
                                // fails is reported and the other keys are still served.
                                try {
                                    if (key.isValid() && key.isAcceptable())
                                        handler.accept(key);
                                    if (key.isValid() && key.isConnectable())
                                        handler.connect(key);
                                    if (key.isValid() && key.isReadable())
                                        handler.read(key);
                                    if (key.isValid() && key.isWritable())
                                        handler.write(key);
                                } catch (CancelledKeyException cke) { /*Ignore*/ }
                                catch (RuntimeException e) {
                                    System.err.println("ERROR (handler): " + e);
                                    e.printStackTrace();
                                }
                            } else {
                                // A key with no handler attached is cancelled so it is not
                                // reported again.
                                key.cancel();
                            }
                        }
                            
                        //Call process on EVERY registered key regardless of type
                        synchronized (selector) {
                                // Taken after dispatch, so channels registered during the
                                // callbacks are included, while a key cancelled during dispatch
                                // still appears until the next select.
                                keys  = selector.keys().toArray();
                        }
                        for (int i = 0; i < keys.length; i++) {
                            SelectionKey key = (SelectionKey)keys[i];
                            NetworkServiceHandler handler = (NetworkServiceHandler)key.attachment();
                            try {
                                if (handler != null)
                                        handler.process();
                            } catch (CancelledKeyException cke) { /*Ignore*/ }
                            catch (RuntimeException e) {
                                System.err.println("ERROR (process): " + e);
                                e.printStackTrace();
                            }
                        }
                            	
                    }
                } 
                catch (CancelledKeyException cke) { /*Ignore*/ } 
                catch (NullPointerException npe) {/*ignore*/}
                catch (Throwable e) {
                    // Any other failure is printed and doWork returns normally, so the exception
                    // never reaches the caller.
                    System.err.println("ERROR (run): " + e);
                    e.printStackTrace();
                }
	}
	
	/**
	 * A null handler is ignored. The handler receives its channel and initialize call before
	 * registration and its key after; on any failure the channel is closed and the cause is
	 * wrapped in NetworkServiceException.
	 */
	public void addHandler (NetworkServiceHandler handler) throws NetworkServiceException {
		if (handler != null) {
                    URI uri = handler.getServiceUri();
                    if (uri == null)
                        throw new NetworkServiceException("cannot bind: Handler returned a null service URI");

                    int port = uri.getPort();
                    // A URI without an explicit port reports -1, so the default for its scheme is
                    // looked up; a URI with port 5000 binds 5000 directly.
                    if (port < 0) port = UriUtil.getPort(uri.getScheme());
				
                    if (UriUtil.isUdp(uri)) {
                        DatagramChannel channel = null;
                        InetSocketAddress isa = null;
                        try {
                            channel = DatagramChannel.open();
                            channel.configureBlocking(false);
                            // The datagram channel binds the port on the wildcard address; the
                            // URI's host is not used, unlike the TCP branch.
                            isa = new InetSocketAddress(port);
                            // Set before bind, the only point at which address reuse reliably
                            // takes effect.
                            channel.socket().setReuseAddress(true);
                            channel.socket().setBroadcast(true);
                            channel.socket().setSendBufferSize(DATAGRAM_SEND_BUFFER_SIZE);
                            channel.socket().setReceiveBufferSize(DATAGRAM_RECEIVE_BUFFER_SIZE);
                            channel.socket().bind(isa);
                            handler.setChannel(channel);
                            handler.initialize();
                            SelectionKey key = null;
                            synchronized (selector) {
                                // Attached at registration: a datagram already waiting (the
                                // handler's own broadcast) must not find a key without a handler.
                                key = channel.register(selector, SelectionKey.OP_READ, handler);
                            }
                            handler.setKey(key);
                        } catch (Exception e) {
                            // Reads SO_REUSEADDR only for the error message; if reading it fails,
                            // the message reports false.
                            boolean sorFlag = false;
                            try {
                                if (channel != null) sorFlag = channel.socket().getReuseAddress();
                            } catch (SocketException ex) {
                                System.err.println("Can't get SocketOptions:" + ex.getMessage() + "\r\n" + NetworkServiceException.stackTrace(ex));
                            }
                            try {
                                // Closing the channel also cancels any key registered before the
                                // failure.
                                if (channel != null) channel.close();
                            } catch (IOException ignore) {/*ignore*/}
                            StringBuffer buffer = new StringBuffer();
                            buffer.append("Error binding datagram server to port:");
                            buffer.append(port);
                            buffer.append(" - address:'");
                            buffer.append(isa);
                            buffer.append("' SO_REUSEADDR=");
                            buffer.append(sorFlag);
                            throw new NetworkServiceException(buffer.toString(), e);
                        }
                    } else {
                        ServerSocketChannel channel = null;
                        try {
                            channel = ServerSocketChannel.open();
                            channel.configureBlocking(false);
                            // Binds to the host taken from the URI, unlike the datagram branch.
                            InetSocketAddress isa = new InetSocketAddress(UriUtil.getHostAddress(uri), port);
                            channel.socket().setReuseAddress(true);
                            channel.socket().bind(isa);
                            handler.setChannel(channel);
                            handler.initialize();
                            SelectionKey key = null;
                            synchronized (selector) {
                                // Attached at registration, so a connection already waiting
                                // cannot find a key without a handler.
                                key = channel.register(selector, SelectionKey.OP_ACCEPT, handler);
                            }
                            handler.setKey(key);
                        } catch (Exception e) {
                            try {
                                if (channel != null) channel.close();
                            } catch (IOException ignore) {/*ignore*/}
                            throw new NetworkServiceException("Error binding socket server to port " + port, e);
                        }
                    }
                }
	}

	public void removeHandler (NetworkServiceHandler handler) throws NetworkServiceException {
		if (handler != null) {
			try {
				// Any exception, including one from a null channel or key, is printed rather than
				// thrown and skips the remaining steps.
				handler.shutdown();
				handler.getChannel().close();
				handler.getKey().cancel();
			} catch (Exception e) { e.printStackTrace(); }
		}
	}
        
        public int getKeyCount() {
            // Counts registered keys, which still includes cancelled keys until the next select
            // removes them.
            return selector.keys().size();
        }
	
}
