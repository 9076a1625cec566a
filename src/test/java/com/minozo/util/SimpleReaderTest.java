/*
 * Steps a `SimpleReader` over "abcdef" through single reads, bulk reads into an offset, mark and
 * reset, end of input, and skip.
 */
package com.minozo.util;

import junit.framework.TestCase;

/**
 * Reads, marks, resets and skips over a string.
 */
public class SimpleReaderTest extends TestCase {
    public void testReadMarkResetSkip() {
        SimpleReader r = new SimpleReader("abcdef");
        assertEquals('a', r.read());
        // The mark is taken after 'a', so each `reset` returns to "b"; a zero-length read returns
        // 0 even at the end, and `skip` stops at the 5 characters left.
        r.mark(0);
        char[] buf = new char[10];
        assertEquals(3, r.read(buf, 1, 3));
        assertEquals("bcd", new String(buf, 1, 3));
        r.reset();
        assertEquals(5, r.read(buf, 0, 10));
        assertEquals("bcdef", new String(buf, 0, 5));
        assertEquals(-1, r.read(buf, 0, 10));
        assertEquals(0, r.read(buf, 0, 0));
        r.reset();
        assertEquals(5, r.skip(100));
        assertEquals(0, r.skip(1));
        assertEquals(-1, r.read());
    }
}
