package com.minozo.util;

/**
 * Interface for object which can be named.
 */
public interface INamable extends INamed {

    /**
     * Sets the name for the object.  Sets to null for unknown name.
     *
     * @param name The name to set as this object's name.  Use
     * null for no name.
     */
    public void setName(String name);

}
