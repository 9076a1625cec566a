package com.minozo.util;

import java.io.File;
import java.net.URI;

/**
 * The FileUtil class provides static helpers for files.
 */
public final class FileUtil {

    /** No constructor because this is a static utility class. */
    private FileUtil() {
    }

    /**
     * Gets the file URI of a file's absolute path.
     *
     * @param f The file.
     * @return A <code>file:</code> URI.
     */
    public static URI getFileURI(File f) {
        return f.getAbsoluteFile().toURI();
    }
}
