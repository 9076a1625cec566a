/*
 * Exercises events end to end: a field-by-field round trip through getBytes and the byte-array
 * constructor, XML escaping and rejection of truncated input, pairing a response with its request,
 * and routing among channels of a DefaultEventManager. The routing test runs the manager on its
 * own daemon thread, so Box sinks collect events under their own lock and await polls them with a
 * five-second limit rather than assuming delivery is immediate. Count assertions come after the
 * awaits, and the manager is shut down in finally so its thread does not outlive the test.
 */
package com.minozo.event;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import junit.framework.TestCase;

/**
 * Events, request/response and local routing through DefaultEventManager.
 */
public class EventTest extends TestCase {

    /** Sink that keeps what it gets. */
    static class Box implements EventSink {
        /**
         * Raw list filled by the manager's delivery thread and read by the test thread; every
         * access goes through the synchronized methods below.
         */
        final List events = new ArrayList();
        public synchronized void onEvent(Event event) { events.add(event); }
        synchronized int size() { return events.size(); }
        synchronized Event get(int i) { return (Event) events.get(i); }
    }

    /** Waits up to 5 s for the box to hold n events. */
    static void await(Box box, int n) throws InterruptedException {
        // Polls every 10 ms and on timeout returns quietly, so a missing event shows up as a
        // failed assertion afterwards, not here.
        for (long end = System.currentTimeMillis() + 5000; box.size() < n && System.currentTimeMillis() < end; ) Thread.sleep(10);
    }

    public void testTypedEvents() throws Exception {
        Event inner = new Event("x", 1);
        Event e = new Event();
        e.setType("demo");
        e.add("s", "ab");
        e.add("i", 5);
        e.add("l", 6L);
        e.add("h", (short) 7);
        e.add("f", 1.5f);
        e.add("d", 2.5);
        e.add("b", true);
        e.add("y", (byte) 8);
        e.add("t", new Date(1000L));
        e.add("u", new URI("udp://127.0.0.1:1"));
        e.add("r", new byte[] {1, 2});
        e.add("e", inner);
        e.add("a", new Object[] {"ab", new Integer(7)});
        // The byte form is parsed into a fresh Event, so every assertion below checks encoding and
        // decoding together.
        Event back = new Event(e.getBytes());
        assertEquals(e.getFieldCount(), back.getFieldCount());
        assertEquals("demo", back.getType());
        assertEquals("ab", back.getObject("s"));
        assertEquals(new Integer(5), back.getObject("i"));
        assertEquals(new Long(6), back.getObject("l"));
        assertEquals(new Short((short) 7), back.getObject("h"));
        assertEquals(new Float(1.5f), back.getObject("f"));
        assertEquals(new Double(2.5), back.getObject("d"));
        assertEquals(Boolean.TRUE, back.getObject("b"));
        // The byte field comes back widened to a Short, which testFieldEncodings also checks for
        // Event(String, byte).
        assertEquals(new Short((short) 8), back.getObject("y"));
        assertEquals(new Date(1000L), back.getObject("t"));
        assertEquals(new URI("udp://127.0.0.1:1"), back.getObject("u"));
        assertTrue(Arrays.equals(new byte[] {1, 2}, (byte[]) back.getObject("r")));
        assertEquals(new Integer(1), ((Event) back.getObject("e")).getObject("x"));
        assertTrue(Arrays.equals(new Object[] {"ab", new Integer(7)}, (Object[]) back.getObject("a")));
        // indexOf must be greater than 0 because the XML opens with the Event element, so the
        // attribute can never be first.
        assertTrue(back.toXml().indexOf("<Attribute name='s' type='STRING'>ab</Attribute>") > 0);
        // The digest string has a fixed length of 40 characters, and the decoded copy must produce
        // the same digest as the original.
        assertEquals(40, e.getDigestString().length());
        assertEquals(e.getDigestString(), back.getDigestString());
    }

    /** Event(String, byte), U64 encoding and the tagged value length check. */
    public void testFieldEncodings() throws Exception {
        assertEquals(new Short((short) 3), new Event(new Event("b", (byte) 3).getBytes()).getObject("b"));
        // U64 writes the value as eight bytes, most significant first, so 9 lands in the last
        // byte.
        assertTrue(Arrays.equals(new byte[] {0, 0, 0, 0, 0, 0, 0, 9}, EventField.encode(new Long(9), EventField.U64)));
        // Hand-built tagged value: bytes 2 and 3 of a four-byte header hold the length 9000
        // big-endian (0x23, 0x28), followed by 9000 data bytes; the test expects getTaggedValue to
        // refuse it with null.
        byte[] data = new byte[4 + 9000];
        data[1] = 1;
        data[2] = (byte) (9000 >> 8);
        data[3] = (byte) 9000;
        assertNull(EventField.getTaggedValue(1, data));
    }

    /** Decoding: markup in a received field is escaped in toXml; a cut fixed-size value fails. */
    public void testDecodedEdges() {
        Event got = new Event(new Event("a<b", "x</Attribute>&'").getBytes());
        // Both name and value are escaped: <, >, & and the single quote become entities, so
        // received text cannot close the Attribute element early.
        assertEquals("<Event><Attribute name='a&lt;b' type='STRING'>x&lt;/Attribute&gt;&amp;&apos;</Attribute></Event>", got.toXml());
        byte[] data = new Event("id", 0x01020304).getBytes();
        try {
            // Dropping the last two bytes leaves only two of the S32 value's four bytes, which
            // decoding must reject with IllegalArgumentException.
            new Event(Arrays.copyOf(data, data.length - 2));
            fail("a cut S32 value was read");
        } catch (IllegalArgumentException expected) {
        }
    }

    public void testRequestResponse() {
        Event req = new Event();
        req.setReplyGroup("replies");
        // genId gives the request the id that createResponse copies into the response's request
        // id.
        req.genId();
        Event resp = Event.createResponse(req);
        // The response is addressed to the request's reply group.
        assertEquals("replies", resp.getGroup());
        assertTrue(Arrays.equals(req.getId(), resp.getRequestId()));
    }

    public void testLocalRouting() throws Exception {
        final List subscribed = new ArrayList();
        // Overriding channelSubscribed records each group subscription the manager reports.
        DefaultEventManager mgr = new DefaultEventManager() {
            public void channelSubscribed(String group, EventChannel channel) { subscribed.add(group); }
        };
        mgr.daemonize("EVNTMGR-test");
        try {
            Box a = new Box(), b = new Box(), c = new Box();
            EventChannel ca = mgr.createChannel(a), cb = mgr.createChannel(b), cc = mgr.createChannel(c);
            ca.join("demo");
            cb.join("demo");
            // Two joins to the same group give two entries, so a subscription is reported per
            // joining channel.
            assertEquals(Arrays.asList(new String[] {"demo", "demo"}), subscribed);
            // group: B only, not the sender A, not C
            Event g = new Event("MSG", "group");
            g.setGroup("demo");
            ca.send(g);
            // The awaits only pace the test; the asserts below then check that nothing extra
            // arrived, e.g. A receives none of its own three sends.
            await(b, 1);
            // global: everyone but the sender
            ca.send(new Event("MSG", "global"));
            await(c, 1);
            // targeted at C by its channel id
            Event t = new Event("MSG", "target");
            // A target address narrows delivery to that one channel even though the event carries
            // no group.
            t.setTarget(cc.address);
            ca.send(t);
            await(c, 2);
            assertEquals(0, a.size());
            assertEquals(2, b.size());
            assertEquals("group", b.get(0).getObject("MSG"));
            // Delivery stamps the sending channel's address as the source.
            assertEquals(ca.address, b.get(0).getSource());
            assertEquals("global", b.get(1).getObject("MSG"));
            assertEquals(2, c.size());
            assertEquals("target", c.get(1).getObject("MSG"));
            // a transport channel is sent to, and left for its session to drain
            EventChannel transport = mgr.createChannel(mgr);
            transport.join("demo");
            // route and doWork run directly on the test thread; the transport channel, whose sink
            // is the manager itself, is left with one event in its outbound queue.
            mgr.route(g);
            mgr.doWork();
            assertEquals(1, transport.outboundDepth());
        } finally {
            mgr.shutdown("test");
        }
    }
}
