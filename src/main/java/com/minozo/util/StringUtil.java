package com.minozo.util;

/**
 * The StringUtil class provides static helpers for strings: null handling, replacement, XML
 * escaping, name lookup in arrays and fixed-width padding.
 */
public final class StringUtil {

    /** The line break used in indented output */
    public static final String LINE_FEED = "\n";

    /** Characters and the XML entities that stand for them; '&amp;' comes first */
    private static final String[] ENTITIES = {
        "&", "&amp;",
        "<", "&lt;",
        ">", "&gt;",
        "\"", "&quot;",
        "'", "&apos;"
    };

    /** No constructor because this is a static utility class. */
    private StringUtil() {
    }

    /**
     * Gets a string that is never null.
     *
     * @param s The string.
     * @return The string, or "" if it is null.
     */
    public static String notNull(String s) {
        return (s == null) ? "" : s;
    }

    /**
     * Compares two strings, either of which may be null.
     *
     * @param a The first string.
     * @param b The second string.
     * @return true if both are null or both are equal.
     */
    public static boolean stringsEqual(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    /**
     * Replaces every occurrence of a substring.
     *
     * @param src The string to search.
     * @param from The substring to replace.
     * @param to The replacement.
     * @return The string with every <code>from</code> replaced by <code>to</code>.
     */
    public static String replace(String src, String from, String to) {
        return src.replace(from, to);
    }

    /**
     * Escapes a string for use as XML text: &amp; &lt; &gt; &quot; and &apos;.
     * For example "a&lt;b" is written as "a&amp;lt;b".
     *
     * @param s The plain string.
     * @return The escaped text, or "" if the string is null.
     */
    public static String StringToXML(String s) {
        String text = notNull(s);
        for (int i = 0; i < ENTITIES.length; i += 2) {
            text = text.replace(ENTITIES[i], ENTITIES[i + 1]);
        }
        return text;
    }

    /**
     * Unescapes XML text, the reverse of {@link #StringToXML(String)}. "&amp;amp;" is undone last,
     * so "&amp;amp;lt;" becomes "&amp;lt;" rather than "&lt;".
     *
     * @param s The XML text.
     * @return The plain string, or "" if the text is null.
     */
    public static String XMLToString(String s) {
        String text = notNull(s);
        for (int i = ENTITIES.length - 2; i >= 0; i -= 2) {
            text = text.replace(ENTITIES[i + 1], ENTITIES[i]);
        }
        return text;
    }

    /**
     * Gets an entry of an array by index, with a fallback for an index out of range.
     *
     * @param index The index wanted.
     * @param names The array.
     * @param defaultIndex The index used when <code>index</code> is out of range.
     * @return The entry at <code>index</code>, or the one at <code>defaultIndex</code>.
     */
    public static String safeGetStringFromArray(int index, String[] names, int defaultIndex) {
        return (index >= 0 && index < names.length) ? names[index] : names[defaultIndex];
    }

    /**
     * Finds a name in an array, ignoring case. The array is searched from the last entry to the
     * first.
     *
     * @param name The name to find.
     * @param names The array.
     * @param defaultIndex The index returned when the name is null or not found.
     * @return The index of the name, or <code>defaultIndex</code>.
     */
    public static int findStringInArray(String name, String[] names, int defaultIndex) {
        if (name != null) {
            for (int i = names.length - 1; i >= 0; i--) {
                if (name.equalsIgnoreCase(names[i])) return i;
            }
        }
        return defaultIndex;
    }

    /**
     * Pads a string with spaces to a width. A string as long as the width or longer is returned
     * as it is.
     *
     * @param width The width wanted.
     * @param s The string; null is taken as "".
     * @param mode 0 to justify left, 1 to justify right, 2 to centre.
     * @return The padded string.
     */
    public static String justifyString(int width, String s, int mode) {
        String text = notNull(s);
        int pad = width - text.length();
        if (pad <= 0) return text;
        int left = (mode == 1) ? pad : (mode == 2) ? pad / 2 : 0;
        StringBuffer buffer = new StringBuffer(width);
        for (int i = 0; i < left; i++) buffer.append(' ');
        buffer.append(text);
        for (int i = left; i < pad; i++) buffer.append(' ');
        return buffer.toString();
    }
}
