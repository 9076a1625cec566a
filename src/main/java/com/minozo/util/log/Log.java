package com.minozo.util.log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Log.java - static entry point for log output
 * <p>
 * Trace categories are named; {@link #getCode(String)} gives each name its own bit, so
 * appender masks are an OR of codes. {@link #append(long, Object)} writes only to appenders
 * whose mask holds the code. The level methods (fatal, error, warn, info, debug, trace) always
 * write, to every appender. Log starts with one {@link SysErrAppender} that takes no category;
 * {@link #addAppender(ConsoleAppender)} registers more.
 * At most 64 categories get a bit of their own.
 */
public final class Log {
    /** category name to code */
    private static final Map codes = new HashMap();
    /** category names by bit number */
    private static final String[] names = new String[64];
    /** number of codes handed out */
    private static int count = 0;
    /** registered appenders */
    private static final List appenders = new CopyOnWriteArrayList();

    static {
        appenders.add(new SysErrAppender());
    }

    /** No constructor because this is a static utility class. */
    private Log() {
    }

    /**
     * Gets the code of a category, handing out the next free bit on the first request
     * @param category category name
     * @return category code, the same for the same name
     */
    public static synchronized long getCode(String category) {
        Long code = (Long) codes.get(category);
        if (code == null) {
            names[count % 64] = category;
            code = Long.valueOf(1L << (count % 64));
            count++;
            codes.put(category, code);
        }
        return code.longValue();
    }

    /**
     * Registers an appender: it gets every level message and the categories of its mask
     * @param appender the appender to add
     */
    public static void addAppender(ConsoleAppender appender) {
        appenders.add(appender);
    }

    /**
     * Tells whether any appender takes the category
     * @param code category code
     * @return true when some appender's mask holds the code
     */
    public static boolean isLogging(long code) {
        for (int i = 0; i < appenders.size(); i++) {
            if (((ConsoleAppender) appenders.get(i)).isLogging(code)) return true;
        }
        return false;
    }

    /**
     * Writes a message of a category to the appenders that take it
     * @param code category code
     * @param message message object
     */
    public static void append(long code, Object message) {
        if (!isLogging(code)) return;
        String name;
        synchronized (Log.class) {
            name = names[Long.numberOfTrailingZeros(code) % 64];
        }
        LogEvent event = new LogEvent(name, 0, 0, String.valueOf(message));
        for (int i = 0; i < appenders.size(); i++) {
            ConsoleAppender appender = (ConsoleAppender) appenders.get(i);
            if (appender.isLogging(code)) appender.append(event);
        }
    }

    /** Writes a message of level FATAL */
    public static void fatal(Object message) {
        level("FATAL", message);
    }

    /** Writes a message of level ERROR */
    public static void error(Object message) {
        level("ERROR", message);
    }

    /** Writes a message of level WARN */
    public static void warn(Object message) {
        level("WARN", message);
    }

    /** Writes a message of level INFO */
    public static void info(Object message) {
        level("INFO", message);
    }

    /** Writes a message of level DEBUG */
    public static void debug(Object message) {
        level("DEBUG", message);
    }

    /** Writes a message of level TRACE */
    public static void trace(Object message) {
        level("TRACE", message);
    }

    /**
     * Writes a level message to every appender
     * @param level level name, used as the event category
     * @param message message object; null is written as "null"
     */
    private static void level(String level, Object message) {
        LogEvent event = new LogEvent(level, 0, 0, String.valueOf(message));
        for (int i = 0; i < appenders.size(); i++) {
            ((ConsoleAppender) appenders.get(i)).append(event);
        }
    }
}
