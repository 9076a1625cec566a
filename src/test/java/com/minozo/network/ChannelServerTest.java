/*
 * Starts an AbstractChannelServer on a system-chosen loopback port and checks serving, ACL
 * refusal, malformed ACL input and shutdown. UpperServer gives each accepted channel an
 * UpperHandler, which reads one line, writes it back upper-cased and closes; the test talks to it
 * through a SocketChannel client and a plain Socket.
 */
package com.minozo.network;

import com.minozo.network.socket.SocketChannel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;

import junit.framework.TestCase;

/**
 * TCP channel server on 127.0.0.1, a free port only.
 */
public class ChannelServerTest extends TestCase {
    /**
     * Answers one line upper-cased, then closes the channel.
     */
    static class UpperHandler implements IChannelHandler {
        /**
         * Stays null until setChannel; run reads and writes through it.
         */
        IChannel channel;

        public void setChannel(IChannel channel) {
            this.channel = channel;
        }

        public void run() {
            try {
                String line = new BufferedReader(new InputStreamReader(channel.getInputStream())).readLine();
                OutputStream out = channel.getOutputStream();
                out.write((line.toUpperCase() + "\n").getBytes());
                out.flush();
                channel.close();
            } catch (IOException e) {
                // Wrapped because run cannot throw checked exceptions.
                throw new RuntimeException(e);
            }
        }
    }

    static class UpperServer extends AbstractChannelServer {
        public boolean assignHandler(IChannel channel) {
            channel.setHandler(new UpperHandler());
            return true;
        }
    }

    public void testServeAndRefuse() throws Exception {
        UpperServer server = new UpperServer();
        // Port 0 lets the system choose a free port, which getBindPort then reports.
        server.setUri(new URI("tcp://127.0.0.1:0"));
        Thread t = new Thread(server);
        t.start();
        // The server binds on its own thread, so the test polls up to 100 times 10 ms before
        // reading the URI.
        for (int i = 0; (i < 100) && ((server.getSocketServer() == null) || (server.getServerSocket() == null)); i++) {
            Thread.sleep(10);
        }
        URI uri = server.getServiceUri();
        // The service URI carries the real bound port, not 0.
        assertEquals("tcp://127.0.0.1:" + server.getBindPort(), uri.toString());

        // The client side is what an event session opens.
        SocketChannel client = SocketChannel.createSocketChannel(uri);
        // The 1 s read timeout keeps the test from hanging if no reply comes.
        client.getSocket().setSoTimeout(1000);
        assertTrue(client.isOpen());
        client.getOutputStream().write("hello channel\n".getBytes());
        assertEquals("HELLO CHANNEL", new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
        // The handler closed its end, which isOpen must notice.
        for (int i = 0; (i < 100) && client.isOpen(); i++) {
            Thread.sleep(10);
        }
        assertFalse(client.isOpen());
        client.close();

        server.addAclEntry("127.0.0.0/8", false);
        Socket refused = new Socket(InetAddress.getLoopbackAddress(), uri.getPort());
        refused.setSoTimeout(1000);
        assertEquals(-1, refused.getInputStream().read());
        refused.close();
        try {
            // A malformed network string is rejected with IpAddressException.
            server.addAclEntry("not-an-ip/99", true);
            fail("malformed network accepted");
        } catch (IpAddressException e) {
        }

        server.shutdown();
        // After shutdown the server thread must end within 2 s and the port must stop accepting
        // connections.
        t.join(2000);
        assertFalse(t.isAlive());
        try {
            SocketChannel.createSocketChannel(uri);
            fail("connected to a stopped server");
        } catch (ConnectException e) {
        }
    }
}
