/*
 * Drives a selector-based service with UDP and TCP handlers bound to free loopback ports.
 * `Handler` exposes the channel and key the service assigns through its setters and answers
 * events: `accept` registers each TCP client on the same selector with the handler as attachment,
 * and `read` echoes datagrams or upper-cases stream data. The service runs on its own thread;
 * `addHandler` binds and registers, while `removeHandler` and `shutdown` must call the handler's
 * `shutdown` and close its channel.
 */
package com.minozo.network.nio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.spi.AbstractSelectableChannel;

import junit.framework.TestCase;

/**
 * NIO service on 127.0.0.1, free ports only.
 */
public class NetworkServiceTest extends TestCase {
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /**
     * Answers datagrams with "echo:" and their text; upper-cases what TCP
     * clients write.
     */
    static class Handler implements NetworkServiceHandler {
        URI uri;
        AbstractSelectableChannel channel;
        SelectionKey key;
        /**
         * Set by the service thread through `shutdown` and read by the test thread, hence
         * volatile.
         */
        volatile boolean shut;

        Handler(String uri) {
            this.uri = URI.create(uri);
        }

        /**
         * Callbacks the tests do not need are empty; only `accept`, `read` and `shutdown` act.
         */
        public void initialize() {}
        public URI getServiceUri() { return uri; }
        public void setChannel(AbstractSelectableChannel c) { channel = c; }
        public AbstractSelectableChannel getChannel() { return channel; }
        public SelectionKey getKey() { return key; }
        public void setKey(SelectionKey k) { key = k; }
        public void connect(SelectionKey k) {}
        public void write(SelectionKey k) {}
        public void process() {}
        public void shutdown() { shut = true; }

        public void accept(SelectionKey k) {
            try {
                java.nio.channels.SocketChannel c = ((ServerSocketChannel) k.channel()).accept();
                c.configureBlocking(false);
                // Attaching `this` routes the client's read events back to this same handler,
                // where `read` tells the socket from the datagram channel by its type.
                c.register(k.selector(), SelectionKey.OP_READ, this);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        public void read(SelectionKey k) {
            // A 512-byte buffer bounds each echo; the reply takes its text from bytes 0 to the
            // buffer position, the count just received.
            ByteBuffer b = ByteBuffer.allocate(512);
            try {
                if (k.channel() instanceof DatagramChannel) {
                    DatagramChannel c = (DatagramChannel) k.channel();
                    SocketAddress from = c.receive(b);
                    c.send(ByteBuffer.wrap(("echo:" + new String(b.array(), 0, b.position())).getBytes()), from);
                } else {
                    java.nio.channels.SocketChannel c = (java.nio.channels.SocketChannel) k.channel();
                    // A negative count means the client closed its side, so the channel is closed
                    // instead of answered.
                    if (c.read(b) < 0) {
                        c.close();
                    } else {
                        c.write(ByteBuffer.wrap(new String(b.array(), 0, b.position()).toUpperCase().getBytes()));
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void testUdpAndTcpHandlers() throws Exception {
        NetworkService service = new NetworkService();
        Thread t = new Thread(service);
        t.start();
        Handler udp = new Handler("udp://127.0.0.1:0");
        Handler tcp = new Handler("tcp://127.0.0.1:0");
        service.addHandler(udp);
        service.addHandler(tcp);
        // Each added handler holds one key, so the count is 2 before any client connects.
        assertEquals(2, service.getKeyCount());

        DatagramSocket ds = new DatagramSocket(0, LOOPBACK);
        ds.setSoTimeout(1000);
        // The port is read from the bound channel, because the URI asked for port 0.
        ds.send(new DatagramPacket("hi".getBytes(), 2, LOOPBACK,
                                   ((DatagramChannel) udp.getChannel()).socket().getLocalPort()));
        DatagramPacket p = new DatagramPacket(new byte[64], 64);
        ds.receive(p);
        assertEquals("echo:hi", new String(p.getData(), 0, p.getLength()));
        ds.close();

        Socket s = new Socket(LOOPBACK, ((ServerSocketChannel) tcp.getChannel()).socket().getLocalPort());
        s.setSoTimeout(1000);
        s.getOutputStream().write("hello".getBytes());
        // `readNBytes(5)` blocks until all of "HELLO" has arrived or the one-second socket timeout
        // fires.
        assertEquals("HELLO", new String(s.getInputStream().readNBytes(5)));
        s.close();

        // Removing one handler shuts it down and closes its channel; the TCP handler stays until
        // `shutdown` of the service does the same for it.
        service.removeHandler(udp);
        assertTrue(udp.shut);
        assertFalse(udp.getChannel().isOpen());
        service.shutdown();
        t.join(2000);
        assertFalse(t.isAlive());
        assertTrue(tcp.shut);
        assertFalse(tcp.getChannel().isOpen());
    }

    /** Handlers whose process() throws are reported, and every handler is still served. */
    public void testFailingHandlersAreReportedAndAllServed() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        final int[] calls = new int[2];
        NetworkService service = new NetworkService();
        Thread t = new Thread(service);
        // Standard error is captured so the reported exceptions can be checked, and it is restored
        // in `finally` even if the test fails.
        System.setErr(new PrintStream(printed, true));
        try {
            t.start();
            for (int i = 0; i < 2; i++) {
                final int n = i;
                service.addHandler(new Handler("tcp://127.0.0.1:0") {
                    public void process() { calls[n]++; throw new NullPointerException(); }
                });
            }
            Thread.sleep(300);
            service.shutdown();
            t.join(2000);
        } finally {
            System.setErr(err);
        }
        // Each handler's `process` must have run more than once in 300 ms, so a thrown exception
        // neither ends the loop nor stops the other handler being served.
        assertTrue(calls[0] + " / " + calls[1], (calls[0] > 1) && (calls[1] > 1));
        assertTrue(printed.toString().contains("NullPointerException"));
    }

    /** A TCP bind failure throws a NetworkServiceException and leaves no key registered. */
    public void testTcpBindFailureThrows() throws Exception {
        // A loopback server socket holds the port so the service's bind to it fails.
        ServerSocket taken = new ServerSocket(0, 1, LOOPBACK);
        NetworkService service = new NetworkService();
        try {
            service.addHandler(new Handler("tcp://127.0.0.1:" + taken.getLocalPort()));
            fail("bind to a taken port did not throw");
        } catch (NetworkServiceException e) {
            // The failed add must not leave a half-registered key behind.
            assertEquals(0, service.getKeyCount());
        } finally {
            taken.close();
        }
    }
}
