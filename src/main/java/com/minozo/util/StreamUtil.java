package com.minozo.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * The StreamUtil class provides static helpers for streams.
 */
public final class StreamUtil {

    /** No constructor because this is a static utility class. */
    private StreamUtil() {
    }

    /**
     * Opens a file for writing in an encoding. The file is created, or overwritten if it exists.
     *
     * @param f The file.
     * @param encoding The character encoding, e.g. "UTF-8".
     * @return A buffered writer; the caller closes it.
     * @exception IOException If the file cannot be opened or the encoding is not supported.
     */
    public static Writer getWriter(File f, String encoding) throws IOException {
        FileOutputStream out = new FileOutputStream(f);
        try {
            return new BufferedWriter(new OutputStreamWriter(out, encoding));
        }
        catch (IOException e) {
            out.close();
            throw e;
        }
    }
}
