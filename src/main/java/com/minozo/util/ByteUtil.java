package com.minozo.util;

import java.util.Base64;
import java.util.Date;

/**
 * The ByteUtil class converts values to and from bytes, big-endian (most significant byte
 * first), and renders bytes as hex, dumps and Base64.
 * <p>
 * Widths: boolean 1 byte, short 2, int and float 4, long, double and Date 8.
 */
public final class ByteUtil {

    /** Hex digits */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** Bytes shown on each line of a dump */
    private static final int DUMP_WIDTH = 16;

    /** No constructor because this is a static utility class. */
    private ByteUtil() {
    }

    /**
     * Writes the low <code>length</code> bytes of a value, big-endian.
     */
    private static byte[] render(long v, int length) {
        byte[] b = new byte[length];
        for (int i = length - 1; i >= 0; i--) {
            b[i] = (byte) v;
            v >>>= 8;
        }
        return b;
    }

    /**
     * Reads <code>length</code> bytes big-endian, without sign extension.
     */
    private static long retrieve(byte[] b, int off, int length) {
        long v = 0;
        for (int i = 0; i < length; i++) {
            v = (v << 8) | (b[off + i] & 0xff);
        }
        return v;
    }

    /** @return the 2 bytes of a short */
    public static byte[] renderShort(short v) {
        return render(v, 2);
    }

    /** @return the 2 bytes of an unsigned short, the same bits as {@link #renderShort(short)} */
    public static byte[] renderUnsignedShort(short v) {
        return render(v, 2);
    }

    /** @return the low byte of a short */
    public static byte renderShortByte(short v) {
        return (byte) v;
    }

    /** @return the 4 bytes of an int */
    public static byte[] renderInt(int v) {
        return render(v, 4);
    }

    /** @return the 4 bytes of an unsigned int, the same bits as {@link #renderInt(int)} */
    public static byte[] renderUnsignedInt(int v) {
        return render(v, 4);
    }

    /** @return the 8 bytes of a long */
    public static byte[] renderLong(long v) {
        return render(v, 8);
    }

    /** @return the 4 bytes of a float, as renderInt of its int bits */
    public static byte[] renderFloat(float v) {
        return renderInt(Float.floatToIntBits(v));
    }

    /** @return the 8 bytes of a double, as renderLong of its long bits */
    public static byte[] renderDouble(double v) {
        return renderLong(Double.doubleToLongBits(v));
    }

    /** @return 1 byte: 1 for true, 0 for false */
    public static byte[] renderBoolean(boolean v) {
        return new byte[] { (byte) (v ? 1 : 0) };
    }

    /** @return the 8 bytes of a date's milliseconds */
    public static byte[] renderDate(Date d) {
        return renderLong(d.getTime());
    }

    /**
     * Writes the 8 bytes of a long into an array.
     *
     * @param v The value.
     * @param dest The array written to.
     * @param offset The index of the first byte written.
     */
    public static void overlay(long v, byte[] dest, int offset) {
        System.arraycopy(renderLong(v), 0, dest, offset, 8);
    }

    /** @return the short in the 2 bytes at <code>off</code> */
    public static short retrieveShort(byte[] b, int off) {
        return (short) retrieve(b, off, 2);
    }

    /** @return the unsigned short in the 2 bytes at <code>off</code>, 0 to 65535 */
    public static int retrieveUnsignedShort(byte[] b, int off) {
        return (int) retrieve(b, off, 2);
    }

    /** @return the int in the 4 bytes at <code>off</code> */
    public static int retrieveInt(byte[] b, int off) {
        return (int) retrieve(b, off, 4);
    }

    /** @return the unsigned int in the 4 bytes at <code>off</code>, 0 to 4294967295 */
    public static long retrieveUnsignedInt(byte[] b, int off) {
        return retrieve(b, off, 4);
    }

    /** @return the long in the 8 bytes at <code>off</code> */
    public static long retrieveLong(byte[] b, int off) {
        return retrieve(b, off, 8);
    }

    /** @return the float in the 4 bytes at <code>off</code> */
    public static float retrieveFloat(byte[] b, int off) {
        return Float.intBitsToFloat(retrieveInt(b, off));
    }

    /** @return the double in the 8 bytes at <code>off</code> */
    public static double retrieveDouble(byte[] b, int off) {
        return Double.longBitsToDouble(retrieveLong(b, off));
    }

    /** @return true unless the byte at <code>off</code> is 0 */
    public static boolean retrieveBoolean(byte[] b, int off) {
        return b[off] != 0;
    }

    /** @return the date whose milliseconds are in the 8 bytes at <code>off</code> */
    public static Date retrieveDate(byte[] b, int off) {
        return new Date(retrieveLong(b, off));
    }

    /** @return a byte as 2 lower-case hex digits */
    public static String byteToHex(byte b) {
        return new String(new char[] { HEX[(b >> 4) & 0xf], HEX[b & 0xf] });
    }

    /** @return bytes as lower-case hex, 2 digits each */
    public static String bytesToHex(byte[] b) {
        StringBuffer buffer = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            buffer.append(byteToHex(b[i]));
        }
        return buffer.toString();
    }

    /**
     * Hex and char dump of bytes, 16 a line: offset, hex, then the printable characters
     * ('.' for others).
     *
     * @param b The bytes.
     * @return The dump.
     */
    public static String dump(byte[] b) {
        return dump(b, b.length);
    }

    /**
     * Hex and char dump of the first <code>length</code> bytes.
     *
     * @param b The bytes.
     * @param length The number of bytes dumped; no more than the array holds.
     * @return The dump.
     */
    public static String dump(byte[] b, int length) {
        int n = Math.min(length, b.length);
        StringBuffer buffer = new StringBuffer();
        for (int line = 0; line < n; line += DUMP_WIDTH) {
            if (line > 0) buffer.append("\r\n");
            String offset = Integer.toHexString(line);
            for (int i = offset.length(); i < 4; i++) buffer.append('0');
            buffer.append(offset).append(": ");
            for (int i = line; i < line + DUMP_WIDTH; i++) {
                buffer.append((i < n) ? byteToHex(b[i]) : "  ").append(' ');
            }
            buffer.append(' ');
            for (int i = line; i < n && i < line + DUMP_WIDTH; i++) {
                buffer.append((b[i] >= 0x20 && b[i] < 0x7f) ? (char) b[i] : '.');
            }
        }
        return buffer.toString();
    }

    /** @return the hex and char dump of one byte */
    public static String dump(byte b) {
        return dump(new byte[] { b });
    }

    /** @return bytes in standard Base64 */
    public static String toBase64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    /**
     * Decodes standard Base64.
     *
     * @param s The Base64 text.
     * @return The bytes.
     * @exception IllegalArgumentException If the text is not valid Base64.
     */
    public static byte[] fromBase64(String s) {
        return Base64.getDecoder().decode(s);
    }
}
