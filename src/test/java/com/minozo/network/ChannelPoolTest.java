/*
 * Checks ChannelPool as a size-bounded cache of channels keyed by URI: put adds, peek looks
 * without removing, get removes, and overflow, shrinking, flush and shutdown close what they drop.
 * Fake channels only record close, which is how eviction is observed.
 */
package com.minozo.network;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import junit.framework.TestCase;

public class ChannelPoolTest extends TestCase {
    /**
     * A channel that only records whether it was closed.
     */
    static class Fake implements IChannel {
        boolean closed;

        public InputStream getInputStream() { return null; }
        public OutputStream getOutputStream() { return null; }
        public void close() { closed = true; }
        public byte[] peek(int bytes) { return null; }
        public URI getLocalURI() { return null; }
        public URI getRemoteURI() { return null; }
        public void setHandler(IChannelHandler handler) {}
    }

    /** Puts with increasing cache times, so the oldest is well defined. */
    static Fake put(ChannelPool pool, URI uri) throws InterruptedException {
        Fake f = new Fake();
        pool.put(uri, f);
        // The 3 ms sleep keeps cache times distinct so the oldest entry is well defined.
        Thread.sleep(3);
        return f;
    }

    public void testCache() throws Exception {
        URI a = new URI("tcp://127.0.0.1:7001");
        URI b = new URI("tcp://127.0.0.1:7002");
        ChannelPool pool = new ChannelPool(3);
        Fake a1 = put(pool, a), a2 = put(pool, a), b1 = put(pool, b);
        // peek returns the oldest channel for a, here a1, and leaves it cached.
        assertSame(a1, pool.peek(a));
        // A fourth put into a pool of three evicts and closes the oldest entry, a1.
        Fake b2 = put(pool, b);
        assertTrue("oldest not evicted", a1.closed);
        assertSame(a2, pool.get(a));
        assertFalse(a2.closed);
        // get removed a2 and a1 was evicted, so nothing is left for a.
        assertNull(pool.get(a));
        assertSame(b1, pool.peek(b));

        // Shrinking to 1 closes b1 and keeps the newer b2.
        pool.setMaxCacheSize(1);
        assertTrue(b1.closed);
        assertFalse(b2.closed);
        assertSame(b2, pool.peek(b));

        Fake a3 = put(pool, a);
        // Putting a3 into the full pool of one evicts and closes b2.
        assertTrue(b2.closed);
        pool.flush(a);
        assertTrue(a3.closed);
        assertNull(pool.peek(a));

        Fake b3 = put(pool, b);
        pool.shutdown();
        assertTrue(b3.closed);
        assertNull(pool.peek(b));
    }
}
