package com.minozo.util.log;

import java.util.concurrent.atomic.AtomicLong;

/**
 * LogEvent.java - log event object
 */
public class LogEvent {
    /** sequence number counter */
    private static final AtomicLong nextSequence = new AtomicLong();
    /** Sequence */
    private long sequence;
    /** timestamp */
    private long timestamp;
    /** thread name */
    private String threadname;
    /** category */
    private String category;
    /** time interest */
    private long interval;
    /** time since */
    private long since;
    /** event Object */
    private Object event;
    
    /**
     * Constructor
     * @param time time in millis since Jan-1-1970
     * @param threadName full name of thread
     * @param cat category of event
     * @param millis number of millis of interest
     * @param last time since (0) or time since last
     * event (non-zero)
     * @param obj object associate with event
     */
    public LogEvent(long time, String threadName, String cat, long millis, long last, Object obj) {
        // Sequence is taken from a counter shared by all events, so the first event built gets 0
        // and later ones get higher numbers.
        this.sequence = nextSequence.getAndIncrement();
        this.timestamp = time;
        this.category = cat;
        this.interval = millis;
        this.since = last;
        this.event = obj;
        this.threadname = threadName;
    }
    
    /**
     * Constructor
     * @param time time in millis since Jan-1-1970
     * @param cat category of event
     * @param millis number of millis of interest
     * @param last time since (0) or time since last
     * event (non-zero)
     * @param obj object associate with event
     */
    public LogEvent(long time, String cat, long millis, long last, Object obj) {
        // Thread name is read from the thread running this constructor, so build the event on the
        // thread being logged.
        this.sequence = nextSequence.getAndIncrement();
        this.timestamp = time;
        this.category = cat;
        this.interval = millis;
        this.since = last;
        this.event = obj;
        this.threadname = Thread.currentThread().getName();
    }
    
    /**
     * Constructor
     * @param cat category of event
     * @param millis number of millis of interest
     * @param last time since (0) or time since last
     * event (non-zero)
     * @param obj object associate with event
     */
    public LogEvent(String cat, long millis, long last, Object obj) {
        this.sequence = nextSequence.getAndIncrement();
        // Timestamp is the moment of construction, not of any earlier activity the event
        // describes.
        this.timestamp = System.currentTimeMillis();
        this.category = cat;
        this.interval = millis;
        this.since = last;
        this.event = obj;
        this.threadname = Thread.currentThread().getName();
    }
    
    /** get category of log event */
    public String getCategory() {
        return this.category;
    }
    /** set category of log event */
    public void setCategory(String cat) {
        this.category = cat;
    }
    
    /** get object associated with log event */
    public Object getEventObject() {
        return this.event;
    }
    
    /** set object associated with log event */
    public void setEventObject(Object obj){
        this.event = obj;
    }
    
    /** get interval */
    public long getInterval() {
        return this.interval;
    }
    
    /** set interval */
    public void setInterval(long millis) {
        this.interval = millis;
    }
    
    /** get timestamp */
    public long getTimestamp() {
        return this.timestamp;
    }
    
    /** set timestamp */
    public void setTimestamp(long millis) {
        this.timestamp = millis;
    }
    
    /** get since */
    public long getSince() {
        return this.since;
    }
    
    /** set since */
    public void setSince(long millis) {
        this.since = millis;
    }
    
    /** get thread name */
    public String getThreadname() {
        return this.threadname;
    }
    
    /** set thread name */
    public void setThreadname(String tname) {
        this.threadname = tname;
    }
    
    /** get Message */
    public String getMessage() {
        // Requires a non-null event object; with null this throws NullPointerException, and so
        // does toString.
        return this.event.toString();
    }
    
    /** set Message */
    public void setMesage(String text) {
        // Replaces any event object with the text, so getEventObject then returns this String.
        this.event = text;
    }
    
    /**
     * Get Message Sequence
     * @return sequence
     */
    public long getSequence() {
        return this.sequence;
    }

    /**
     * Get Name of Calling class
     * @return calling class name
     */
    public String getClassName() {
        return this.className;
    }

    /**
     * Get Line number of calling code
     * @return code line number
     */
    public String getLine() {
        return line;
    }
    
    /**
     * Get Method name of calling code
     * @return calling method
     */
    public String getMethodName() {
        return this.methodName;
    }
    
    /**
     * Set Name of Calling class
     * @param name calling class name
     */
    public void setClassName(String name) {
        this.className = name;
    }

    /**
     * Set Line number of calling code
     * @param value code line number
     */
    public void setLine(String value) {
        this.line = value;
    }

    /**
     * Set Method name of calling code
     * @param name calling method name
     */
    public void setMethodName(String name) {
        this.methodName = name;
    }

    
    /**
     * @see java.lang.Object#toString()
     * @return string value
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Timestamp: ");
        buffer.append(this.getTimestamp());
        buffer.append(" : ");
        buffer.append(this.getInterval());
        buffer.append(" : ");
        buffer.append(this.getSince());
        buffer.append(" Category: ");
        buffer.append(this.getCategory());
        // Caller location is printed only when a line is set; a class or method left unset prints
        // as "null". With timestamp 1000, interval 50, since 0, category "db", thread "main",
        // message "x" and no line, the result is "Timestamp: 1000 : 50 : 0 Category: db | Thread:
        // main| Message: 'x'".
        if (this.getLine() != null) {
            buffer.append(" | ");
            buffer.append(this.getClassName());
            buffer.append(".");
            buffer.append(this.getMethodName());
            buffer.append("():");
            buffer.append(this.getLine());
        }
        buffer.append(" | Thread: ");
        buffer.append(this.getThreadname());
        buffer.append("| Message: '");
        buffer.append(this.getMessage());
        buffer.append("'");
        return buffer.toString();
    }
    
    /** calling class name */
    private String className = null;

    /** calling method name */
    private String methodName = null;
    
    /** calling code line number */
    private String line = null;
}
