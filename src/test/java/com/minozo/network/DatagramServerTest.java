/*
 * Runs a UDP server on a free loopback port and checks it from ordinary client sockets.
 * `CountingServer` wraps the server to count `doWork` passes, `start` runs it on its own thread
 * until `isReady`, and `echoServer` installs a sink that answers through the server's own `send`.
 * `ask` and `receive` give a synchronous client round trip, where a timeout yields null. Each test
 * must call `shutdown` and join the thread, or the worker outlives the test.
 */
package com.minozo.network;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;

import junit.framework.TestCase;

/**
 * UDP datagram server on 127.0.0.1, free ports only.
 */
public class DatagramServerTest extends TestCase {
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /**
     * Counts doWork passes, to see whether the worker rests while offline.
     */
    static class CountingServer extends DatagramServer {
        /**
         * Bumped on the worker thread and read by the test thread, so it is volatile; the reader
         * only compares two samples, and a lost increment cannot turn a spinning worker into a
         * resting one.
         */
        volatile int passes;

        CountingServer(URI uri, int timeout, IDatagramSink sink, IDatagramSource source) {
            super(uri, 1, 576, timeout, sink, source);
        }

        public void doWork() {
            passes++;
            super.doWork();
        }
    }

    /** Starts the server and waits until its socket is open. */
    static Thread start(DatagramServer server) throws InterruptedException {
        Thread t = new Thread(server);
        t.start();
        // Polls every 10 ms for up to about one second; the assert after the loop turns a server
        // that never opened its socket into a test failure rather than a hang.
        for (int i = 0; (i < 100) && !server.isReady(); i++) {
            Thread.sleep(10);
        }
        assertTrue("server did not start", server.isReady());
        return t;
    }

    /** An echo server: each datagram is answered with "echo:" and its text. */
    static CountingServer echoServer(int timeout, IDatagramSource source) throws Exception {
        // A one-slot array lets the sink lambda reach the server it is being passed to: the lambda
        // is built before the constructor returns, and a local variable captured by a lambda must
        // be effectively final.
        final CountingServer[] server = new CountingServer[1];
        server[0] = new CountingServer(new URI("udp://127.0.0.1:0"), timeout, p -> {
            byte[] r = ("echo:" + new String(p.getData(), 0, p.getLength())).getBytes();
            try {
                server[0].send(new DatagramPacket(r, r.length, p.getSocketAddress()));
            } catch (IOException e) {
                // Returning false reports the failed answer to the server; true means the datagram
                // was handled.
                return false;
            }
            return true;
        }, source);
        return server[0];
    }

    static String ask(DatagramSocket client, int port, String text) throws IOException {
        client.send(new DatagramPacket(text.getBytes(), text.length(), LOOPBACK, port));
        return receive(client);
    }

    static String receive(DatagramSocket client) throws IOException {
        DatagramPacket p = new DatagramPacket(new byte[576], 576);
        try {
            // The client's `SO_TIMEOUT` bounds this wait, so a missing answer comes back as null
            // and the caller's `assertEquals` fails instead of blocking.
            client.receive(p);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return new String(p.getData(), 0, p.getLength());
    }

    public void testEchoAndPeriodicSource() throws Exception {
        DatagramSocket client = new DatagramSocket(0, LOOPBACK);
        DatagramSocket ticks = new DatagramSocket(0, LOOPBACK);
        client.setSoTimeout(1000);
        ticks.setSoTimeout(1000);
        final InetAddress to = LOOPBACK;
        final int tickPort = ticks.getLocalPort();
        // With a 100 ms timeout and a source that sends "tick" to a second socket, the two tick
        // receives below need the source to be invoked more than once while the server runs.
        CountingServer server = echoServer(100, s -> {
            try {
                s.send(new DatagramPacket("tick".getBytes(), 4, to, tickPort));
            } catch (IOException e) {
                fail(e.toString());
            }
        });
        Thread t = start(server);
        int port = server.getBindPort();
        // The bound URI is reported with the real port that was picked for port 0, not with 0.
        assertEquals("udp://127.0.0.1:" + port, server.getURI().toString());
        assertFalse(server.isMulticast());
        assertEquals("echo:ping", ask(client, port, "ping"));
        assertEquals("tick", receive(ticks));
        assertEquals("tick", receive(ticks));
        server.shutdown();
        t.join(2000);
        assertFalse(t.isAlive());
        client.close();
        ticks.close();
    }

    /** online() resumes serving, and while offline the worker rests instead of spinning. */
    public void testOfflineOnline() throws Exception {
        DatagramSocket client = new DatagramSocket(0, LOOPBACK);
        client.setSoTimeout(1000);
        CountingServer server = echoServer(0, null);
        // The worker is sampled after a 100 ms settle, then fewer than 5 passes are allowed in the
        // next 300 ms.
        server.setHyper(true); // never parks, so a spinning worker shows at once
        Thread t = start(server);
        server.offline();
        Thread.sleep(100);
        int passes = server.passes;
        Thread.sleep(300);
        assertTrue("worker spins while offline: " + (server.passes - passes), server.passes - passes < 5);
        // After `online` the same thread must answer again, which shows that going offline did not
        // end the run loop.
        server.online();
        assertEquals("echo:again", ask(client, server.getBindPort(), "again"));
        assertTrue(t.isAlive());
        server.shutdown();
        t.join(2000);
        assertFalse(t.isAlive());
        client.close();
    }

    /** Once idle, the worker answers datagrams without parking between them. */
    public void testAnswersWithoutIdleWaits() throws Exception {
        DatagramSocket client = new DatagramSocket(0, LOOPBACK);
        client.setSoTimeout(1000);
        CountingServer server = echoServer(0, null);
        Thread t = start(server);
        // The one-second sleep first lets the worker reach its idle state, so the timing below
        // measures answers given from idle.
        Thread.sleep(1000);
        long start = System.currentTimeMillis();
        for (int i = 0; i < 30; i++) {
            assertEquals("echo:" + i, ask(client, server.getBindPort(), "" + i));
        }
        // 30 round trips in under 1500 ms allows an average of 50 ms each, which a worker parking
        // between datagrams would exceed.
        assertTrue(System.currentTimeMillis() - start < 1500);
        server.shutdown();
        t.join(2000);
        client.close();
    }

    /** The default URI has no port: a free port is bound on the wildcard address and reported with a host. */
    public void testDefaultUri() throws Exception {
        DatagramServer server = new DatagramServer();
        Thread t = start(server);
        URI uri = server.getURI();
        assertTrue(server.getBindPort() > 0);
        assertEquals(server.getBindPort(), uri.getPort());
        assertNotNull(uri.getHost());
        // The socket is bound on the wildcard address, yet `getURI` must still carry a host.
        assertTrue(server.getBindAddress().isAnyLocalAddress());
        server.shutdown();
        t.join(1000);
        assertFalse(t.isAlive());
    }
}
