package com.minozo.util;

/**
 * Interface for object which can be described.
 */
public interface IDescribable {

    /**
     * Gets a description of the object.
     *
     * @return A description of the object or null if no description can be provided.
     */
    public String getDescription();

    /**
     * Sets the description for the object.  Sets to null for no description.
     *
     * @param description The description to set as this object's description.  Use
     * null for no description.
     */
    public void setDescription(String description);

}
