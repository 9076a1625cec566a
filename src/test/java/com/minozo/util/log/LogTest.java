/*
 * Sends category traces and a WARN message through two appenders whose masks name one category
 * each, checking that traces reach only the appender whose mask takes them while the level message
 * reaches the console one too. Appenders are added to static `Log` state, so they remain for any
 * later test in the same JVM.
 */
package com.minozo.util.log;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;

import junit.framework.TestCase;

/**
 * Category traces reach only the appenders whose mask takes them; level messages reach all.
 */
public class LogTest extends TestCase {
    public void testCategoryTraces() {
        StringWriter alpha = new StringWriter();
        ByteArrayOutputStream beta = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // The `SysErrAppender` is built while standard error points at `beta`; its later output
        // still lands there after the stream is restored, so the appender keeps the stream it saw
        // when built.
        System.setErr(new PrintStream(beta, true));
        try {
            Log.addAppender(new SysErrAppender(Log.getCode("BETA")));
        } finally {
            System.setErr(err);
        }
        Log.addAppender(new ConsoleAppender(alpha, Log.getCode("ALPHA")));
        Log.append(Log.getCode("ALPHA"), "alpha trace");
        Log.append(Log.getCode("BETA"), "beta trace");
        Log.warn("level line");
        // The category label and the quoted text must be on the same line, because `[^\n]*` cannot
        // cross a line break.
        assertTrue(alpha.toString().matches("(?s).*Category: ALPHA \\|[^\n]*'alpha trace'.*"));
        assertFalse(alpha.toString().contains("beta trace"));
        assertTrue(alpha.toString().contains("Category: WARN"));
        assertTrue(beta.toString().matches("(?s).*Category: BETA \\|[^\n]*'beta trace'.*"));
        assertFalse(beta.toString().contains("alpha trace"));
    }
}
