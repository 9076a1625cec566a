package com.minozo.util;

/**
 * Interface for object which have names.
 */
public interface INamed {

    /**
     * Gets the name of the object.
     *
     * @return The name of the object or null if it has no name.
     */
    public String getName();

}
