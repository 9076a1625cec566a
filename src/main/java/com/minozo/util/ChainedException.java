package com.minozo.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * This class extends {@link java.lang.Exception} to provides constructors and methods to 
 * allow exception chaining.  In addition, it provides several constructs which allow the wrapped 
 * exception to be included in any error reports.  Exceptions wishing to take advantage of exception
 * chaining should extend this class.
 * <p>
 * Exception chaining is a technique in information technology that allows the <em>cause</em> of 
 * an error to be passed along beneath a <em>symptom</em>.  In larger systems it can sometimes become
 * increasingly difficult to understand the root cause of an error.  Errors may be more descriptive if
 * the "causes" or "symptoms" of the problem could be retained along the way.
 * <p>
 * The getMessage() and printStackTrace() methods include the nested exception's message and stack trace.
 * This is the checked counterpart of {@link ChainedRuntimeException}.
 * 
 */
public class ChainedException extends Exception {

    /** A {@link Throwable} for any nested Exception or Error */
    private Throwable nested = null;

    /**
     * Create a new <code>ChainedException</code> with no detail message or nested Exception or Error.
     */
    public ChainedException() {
        super();
    }

    /**
     * Create a new <code>ChainedException</code> with a detail message specified by the
     * <code>message</code> parameter.  This will be the resultant text from getMessage().
     *
     * @param message The message to set as this Exception's message.
     */
    public ChainedException(String message) {
        super(message);
    }

    /**
     * Create a new <code>ChainedException</code> with a detail message specified by the
     * <code>message</code> parameter and a nested Exception or Error specified by the <code>chainedThrowable</code> parameter.
     * The nested Exception's message will be appended to this Exception's message.
     *
     * @param message The message to set as this Exception's message.  The new Exception's message will
     * be the concatenation of this message with the <code>chainedThrowable</code>'s message.
     * @param chainedThrowable Another exception which will be "chained" to this exception.
     */
    public ChainedException(String message, Throwable chainedThrowable) {
        super(message);
        // The nested throwable is kept in this class's own field and is not passed to the
        // superclass constructor. Only the overrides here report it.
        nested = chainedThrowable;
    }

    /**
     * Create a new <code>ChainedException</code> with a nested Exception or Error specified by the
     * <code>chainedThrowable</code> parameter.  This Exception's message will be built from the nested Exception's message.
     *
     * @param chainedThrowable Another exception which will be "chained" to this exception.
     */
    public ChainedException(Throwable chainedThrowable) {
        // The implicit super() leaves this exception's own message null, so getMessage() takes the
        // "Nested exception message: ..." branch.
        nested = chainedThrowable;
    }

    /**
     * The result depends on which parts are present. With both, "load failed" plus a nested "disk
     * full" becomes "load failed - Nested exception message: disk full". With neither it returns
     * null. A null nested message is printed as the text "null".
     */
    public String getMessage() {
        String message = super.getMessage();
        if (message == null) {
            if (nested == null) {
                return null;
            } else {
                return (new String("Nested exception message: " + nested.getMessage()));
            }
        } else {
            if (nested == null) {
                return message;
            } else {
                return (new String(message + " - Nested exception message: " + nested.getMessage()));
            }
        }
    }

    /**
     * Prints this <code>ChainedException</code>'s stack trace, followed by the stack trace for any nested Exceptions or Errors
     * wrapped by this Exception.
     *
     * @see ChainedException
     */
    public void printStackTrace() {
        // Throwable's no-argument form calls this class's PrintStream override, which prints the
        // nested trace too. Its own PrintStream form prints this trace alone.
        super.printStackTrace(System.err);
        // The nested trace is printed after this one and goes to the same default stream. It only
        // prints the nested throwable's own output, so deeper levels appear only if it prints them
        // too.
        if (nested != null) nested.printStackTrace();
    }

    /**
    * Prints this <code>ChainedException</code>'s stack trace, followed by the stack trace for any nested Exceptions or Errors
    * wrapped by this Exception.
     *
     * @param p <code>PrintStream</code> to use for output
     *
     * @see ChainedException
     */
    public void printStackTrace(PrintStream p) {
        super.printStackTrace(p);
        // The same stream is used for both traces, so the cause prints directly below the symptom.
        if (nested != null) nested.printStackTrace(p);
    }

    /**
    * Prints this <code>ChainedException</code>'s stack trace, followed by the stack trace for any nested Exceptions or Errors
    * wrapped by this Exception.
     *
     * @param p <code>PrintWriter</code> to use for output
     */
    public void printStackTrace(PrintWriter p) {
        super.printStackTrace(p);
        // The same writer is used for both traces, keeping the cause directly below the symptom.
        if (nested != null) nested.printStackTrace(p);
    }

    /**
     * Gets the stack trace of a <code>Throwable</code> as text, as its printStackTrace(PrintWriter)
     * prints it; for a chained exception that includes the nested trace.
     *
     * @param t the <code>Throwable</code> to describe
     * @return the stack trace text
     */
    public static String stackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

}
