/*
 * Runs the event transport over loopback: two EventBus nodes on one UDP port that find each other
 * by heartbeat and exchange group events, bus shutdown with a frame still queued, a channel
 * removed while the manager is routing, and a TCP EventSession talking to a TcpSessionService.
 * Each scenario starts its own threads for NetworkService, DefaultEventManager or the session
 * service, so results are polled through await with a five-second limit and started services are
 * shut down in finally. Fixed ports are used, so 36581, 36582 and 55391 must be free on 127.0.0.1.
 */
package com.minozo.event;

import com.minozo.capsule.DataCapsule;
import com.minozo.network.nio.NetworkService;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URI;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import junit.framework.TestCase;

/**
 * The UDP event bus and TCP event sessions on loopback.
 */
public class EventTransportTest extends TestCase {

    /** Waits up to 5 s for a condition. */
    interface Cond { boolean ok(); }
    static boolean await(Cond c) throws InterruptedException {
        // Checks the condition before each sleep, so an already-true condition returns at once;
        // false means five seconds passed without it.
        for (long end = System.currentTimeMillis() + 5000; !c.ok(); Thread.sleep(10))
            if (System.currentTimeMillis() > end) return false;
        return true;
    }

    public void testUdpBus() throws Exception {
        // Both buses use this one URI, and both node addresses carry the same port.
        final int port = 36581;
        URI uri = URI.create("udp://127.0.0.1:" + port);
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        NetworkService ns = new NetworkService();
        ns.daemonize("NET-test");
        DefaultEventManager mgr = new DefaultEventManager();
        mgr.daemonize("EVNTMGR-bus");
        try {
            // node A: a bare channel on the bus
            final EventTest.Box a = new EventTest.Box();
            // Node A has no manager: its channel's sink is the Box itself, so bus events land in
            // the Box directly.
            EventChannel ca = new EventChannel(a);
            ca.setAddress(new EventAddress(lo, port, 0L, 0));
            final EventBus busA = new EventBus(ca, uri);
            // node B: the bus channel behind a manager, and a component
            mgr.setAddress(new EventAddress(lo, port, 0L, 0));
            EventChannel cb = mgr.createChannel(mgr);
            cb.join("demo");
            final EventBus busB = new EventBus(cb, uri);
            final EventTest.Box b = new EventTest.Box();
            EventChannel comp = mgr.createChannel(b);
            comp.join("demo");
            EventBus[] buses = {busA, busB};
            for (int i = 0; i < 2; i++) {
                buses[i].setNetmask("255.0.0.0");
                buses[i].setHeartbeatInterval(200);
                ns.addHandler(buses[i]);
            }
            // heartbeats make each node list the other
            assertTrue(await(new Cond() { public boolean ok() {
                return busA.getNodeIterator().size() == 1 && busB.getNodeIterator().size() == 1; } }));
            // an empty datagram on the port must not stop B from receiving
            DatagramSocket empty = new DatagramSocket();
            empty.send(new DatagramPacket(new byte[0], 0, lo, port));
            empty.close();
            Event hello = new Event("MSG", "hello");
            hello.setGroup("demo");
            // hello travels from A over the bus to comp through B's manager, and reply travels the
            // other way.
            ca.send(hello);
            Event reply = new Event("MSG", "reply");
            reply.setGroup("demo");
            comp.send(reply);
            assertTrue(await(new Cond() { public boolean ok() { return a.size() == 1 && b.size() == 1; } }));
            assertEquals("hello", b.get(0).getObject("MSG"));
            assertEquals("reply", a.get(0).getObject("MSG"));
            // frames carry the time they were sent: the INSERT frame is older than the event
            EventFrame first = (EventFrame) busA.cache.list.getFirst(), last = (EventFrame) busA.cache.list.getLast();
            assertTrue(last.timestamp > first.timestamp);
            // A withdraws; B drops it from its list
            ns.removeHandler(busA);
            assertTrue(await(new Cond() { public boolean ok() { return busB.getNodeIterator().isEmpty(); } }));
            assertEquals(1, a.size());
            assertEquals(1, b.size());
        } finally {
            ns.shutdown();
            mgr.shutdown("test");
        }
    }

    public void testBusAdmin() throws Exception {
        // each OAM event keeps its own data
        OamEvent first = new OamEvent(OamEvent.createHeartbeatEvent("127.0.0.1", 1));
        new OamEvent(OamEvent.createHeartbeatEvent("127.0.0.2", 2));
        assertEquals("1", first.getTcpPort());
        // a bus not yet inserted shuts down with a frame still queued
        final EventBus bus = new EventBus(new EventChannel(), URI.create("udp://127.0.0.1:36582"));
        bus.setNetmask("255.0.0.0");
        DatagramChannel dc = DatagramChannel.open();
        dc.configureBlocking(false);
        bus.setKey(dc.register(Selector.open(), SelectionKey.OP_READ));
        bus.send(new Event("MSG", "queued"));
        // Shutdown runs on a daemon thread so that, if it never returns, join's 5 s limit ends the
        // wait and the JVM can still exit.
        Thread t = new Thread(new Runnable() { public void run() { bus.shutdown(); } });
        t.setDaemon(true);
        t.start();
        t.join(5000);
        assertFalse(t.isAlive());
    }

    public void testChannelRemovedDuringWork() throws Exception {
        final DefaultEventManager mgr = new DefaultEventManager();
        EventTest.Box c = new EventTest.Box();
        // No daemonize here: doWork is driven by hand on thread w, so routing happens only in that
        // one pass.
        EventChannel ca = mgr.createChannel(new EventTest.Box()), cb = mgr.createChannel(new EventTest.Box());
        mgr.createChannel(c);
        cb.send(new Event("MSG", "global"));
        // A is removed while doWork waits on it; B's event is still routed in that pass
        Thread w = new Thread(new Runnable() { public void run() { mgr.doWork(); } });
        // Holding ca's monitor makes doWork block when it synchronizes on ca; spinning until w is
        // BLOCKED ensures removeChannel happens mid-pass.
        synchronized (ca) {
            w.start();
            while (w.getState() != Thread.State.BLOCKED) Thread.sleep(1);
            mgr.removeChannel(ca);
        }
        w.join();
        // C still gets B's global event, so the removal did not cut the pass short.
        assertEquals(1, c.size());
    }

    public void testTcpSession() throws Exception {
        final URI uri = URI.create("tcp://127.0.0.1:55391");
        DefaultEventManager mgr = new DefaultEventManager();
        mgr.daemonize("EVNTMGR-tcp");
        final EventTest.Box server = new EventTest.Box();
        EventChannel comp = mgr.createChannel(server);
        comp.join("demo");
        final List heard = Collections.synchronizedList(new ArrayList());
        // created as a caller outside the package would
        TcpSessionService svc = TcpSessionService.class.getConstructor().newInstance();
        svc.setEventManager(mgr);
        // The configuration is set before daemonize starts the service.
        svc.getConfiguration().set(TcpSessionService.SERVER_URI_TAG, uri);
        svc.addSessionListener(new Listener("server ", heard));
        svc.daemonize("ESS-test");
        final EventTest.Box client = new EventTest.Box();
        final EventSession es = new EventSession(client);
        es.addSessionListener(new Listener("client ", heard));
        try {
            // connect is retried until the server accepts, since the service starts on its own
            // thread; EventSessionException counts as not yet.
            assertTrue(await(new Cond() { public boolean ok() {
                try { es.connect(uri); return true; } catch (EventSessionException e) { return false; } } }));
            es.waitForOperational(5000);
            // operational only once the start sequence is exchanged
            assertTrue(es.isOperational());
            assertTrue(heard.contains("client connected"));
            es.join("demo");
            // A join with a DataCapsule still delivers that group's events, as the policy checks
            // below show.
            es.join("policy", new DataCapsule());
            send(es.getEventChannel(), "demo", "up");
            assertTrue(await(new Cond() { public boolean ok() { return server.size() == 1; } }));
            // the server side has the joins now: its events reach the client
            send(comp, "demo", "down");
            send(comp, "policy", "policy");
            assertTrue(await(new Cond() { public boolean ok() { return client.size() == 2; } }));
            assertEquals("down", client.get(0).getObject("MSG"));
            assertEquals("policy", client.get(1).getObject("MSG"));
            es.leave("demo");
            assertTrue(heard.indexOf("client joined demo") < heard.indexOf("client left demo"));
            send(es.getEventChannel(), "demo", "up2");
            assertTrue(await(new Cond() { public boolean ok() { return server.size() == 2; } }));
            send(comp, "demo", "down2");
            send(comp, "policy", "policy2");
            // After the leave, down2 for demo does not reach the client, so only policy2 brings
            // the count to three.
            assertTrue(await(new Cond() { public boolean ok() { return client.size() == 3; } }));
            assertEquals("policy2", client.get(2).getObject("MSG"));
            assertEquals("up", server.get(0).getObject("MSG"));
            // The server holds up and up2 only: leaving demo stops the client receiving demo
            // events but not sending them.
            assertEquals(2, server.size());
            es.disconnect();
            assertTrue(await(new Cond() { public boolean ok() { return heard.contains("server disconnected"); } }));
            assertTrue(heard.contains("server connected"));
            assertTrue(heard.contains("client disconnected"));
        } finally {
            // disconnect is repeated here so the session is closed even when an assertion fails
            // before the first call.
            es.disconnect();
            svc.shutdown();
            mgr.shutdown("test");
        }
    }

    /**
     * Sends one MSG event to a group through the given channel.
     */
    static void send(EventChannel channel, String group, String msg) {
        Event e = new Event("MSG", msg);
        e.setGroup(group);
        channel.send(e);
    }

    /** Records connects, disconnects, joins and leaves as "<side>connected", "<side>joined <group>" and so on. */
    static class Listener implements EventSessionListener {
        final String side;
        /**
         * Filled from the session and service threads as well as the test, so callers pass a
         * synchronized list.
         */
        final List heard;
        Listener(String side, List heard) { this.side = side; this.heard = heard; }
        public void sessionConnected(IEventSession s) { heard.add(side + "connected"); }
        public void sessionDisconnected(IEventSession s) { heard.add(side + "disconnected"); }
        public void sessionLeft(IEventSession s, String group) { heard.add(side + "left " + group); }
        public void sessionJoined(IEventSession s, String group) { heard.add(side + "joined " + group); }
    }
}
