package com.minozo.util.log;

import java.io.OutputStreamWriter;

/**
 * SysErrAppender.java - extends ConsoleAppender to provide appender to System.err
 */
public class SysErrAppender extends ConsoleAppender {
    /**
     * SysErrAppender
     */
    public SysErrAppender() {
        // The writer wraps System.err using the platform default charset.
        super(new OutputStreamWriter(System.err), 0);
    }
    
    /**
     * SysErrAppender
     * @param mask of Interrest categories 
     */
    public SysErrAppender(long mask) {
        super(new OutputStreamWriter(System.err), mask);
    }
}
