package com.minozo.util;

import java.io.Reader;

/**
 * A SimpleReader is a character stream whose source is a string.
 */
public final class SimpleReader extends Reader {

    /** The string used to read characters from */
    String string;

    /** The length of the source string */
    int length;

    /** The position of the next character to read from the stream. */
    int next = 0;

    /** The position of the mark in the stream. */
    int mark = 0;

    /**
     * Create a new string reader.
     *
     * @param text The String object from which to read characters.
     */
    public SimpleReader(String text) {
        string  = text;
        // A null text fails here with a NullPointerException.
        length = text.length();
    }

    /**
     * Read a single character.
     *
     * @return The character read, or -1 if the end of the stream is reached 
     */
    public int read() {
       // A char is returned as 0 to 65535, so -1 cannot be mistaken for data.
       return (next < length) ? string.charAt(next++) : -1;
    }

    /**
     * Reads one or more characters into a portion of an array.
     *
     * @param array Destination buffer
     * @param offset Offset at which to start storing characters
     * @param length Maximum number of characters to read
     *
     * @return -1 if the end of the stream has been reached, else the number of characters read
     */
    public int read(char[] array, int offset, int length) {
        // A zero-length request returns 0 even at end of stream, as the Reader contract requires.
        if (length == 0) return (0);

        if (next >= this.length) {
            return (-1);
        }

        // this.length is the source length and length is the request size. For a 10-character
        // string with next=8 and a request of 5, n=2.
        int n = Math.min(this.length-next, length);
        // Array bounds are not checked here; getChars throws IndexOutOfBoundsException for a bad
        // offset or length.
        string.getChars(next, next + n, array, offset);
        next += n;
        return (n);
    }

    /**
     * Skip specified number of characters in the stream.  Returns the number of characters that were skipped.
     *
     * @param number The number of characters to skip.
     * @return The number of characters actually skipped.
     */
    public long skip(long number) {
        if (next >= length) {
            return (0);
        }
        long actual = Math.min(length-next, number);
        next += actual;
        return (actual);
    }

    /**
     * Determines whether the stream is ready to be read.
     *
     * @return true always.
     */
    public boolean ready() {
        return (true);
    }

    /**
     * Tests whether the stream supports marking.  SImpleReader's always support marking
     *
     * @return true always 
     */
    public boolean markSupported() {
        return (true);
    }

    /**
     * Marks the present position in the stream.
     *
     * @param size Read-ahead limit; ignored since the whole string stays available.
     * 
     */
    public void mark(int size) {
        // The whole string stays in memory, so reset() can return here any number of times,
        // however far reading goes.
        mark = next;
    }

    /**
     * Resets the buffer to the marked position.
     */
    public void reset() {
        next = mark;
    }

    /**
     * Closes the stream.  Frees up the string used to read characters.
     */
    public void close() {
        // length and next are kept, so a later read with characters left dereferences the null
        // string.
        string = null;
    }

}
