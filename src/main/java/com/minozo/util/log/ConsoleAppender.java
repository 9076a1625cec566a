package com.minozo.util.log;

import java.io.IOException;
import java.io.Writer;

/**
 * ConsoleAppender.java - writes log events, one line each, to a character stream
 * <p>
 * The mask is the set of categories (an OR of codes from {@link Log#getCode(String)}) whose
 * trace output this appender takes. Level messages (fatal to trace) are written regardless.
 */
public class ConsoleAppender {
    /** the stream written to */
    private Writer writer;
    /** mask of interest categories */
    private long mask;

    /**
     * ConsoleAppender
     * @param writer stream to write to
     * @param mask of interest categories
     */
    public ConsoleAppender(Writer writer, long mask) {
        this.writer = writer;
        this.mask = mask;
    }

    /**
     * Tells whether this appender takes the given category
     * @param code category code
     * @return true when the mask holds a bit of the code
     */
    public boolean isLogging(long code) {
        return (this.mask & code) != 0;
    }

    /**
     * Writes the event as one line and flushes it at once, so nothing waits in the
     * writer's buffer.
     * @param event the event to write
     */
    public synchronized void append(LogEvent event) {
        try {
            this.writer.write(event.toString());
            this.writer.write(System.lineSeparator());
            this.writer.flush();
        }
        catch (IOException ioe) {
            // A log line that cannot be written is dropped; there is nowhere left to report it.
        }
    }
}
