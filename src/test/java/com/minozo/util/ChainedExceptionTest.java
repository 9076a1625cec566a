/*
 * Checks how `ChainedException` and `ChainedRuntimeException` build their messages from an own
 * message, a nested cause, or neither.
 */
package com.minozo.util;

import java.io.IOException;

import junit.framework.TestCase;

/**
 * A nested exception's message is chained into getMessage.
 */
public class ChainedExceptionTest extends TestCase {
    public void testNestedMessage() {
        ChainedException checked = new ChainedException("load failed", new IOException("disk full"));
        assertEquals("load failed - Nested exception message: disk full", checked.getMessage());
        // A cause with no message of its own still gets the "Nested exception message: " prefix in
        // front of the cause's full text, and the no-argument form keeps a null message.
        assertEquals("Nested exception message: load failed - Nested exception message: disk full",
                     new ChainedRuntimeException(checked).getMessage());
        assertEquals("plain", new ChainedRuntimeException("plain").getMessage());
        assertNull(new ChainedRuntimeException().getMessage());
    }
}
