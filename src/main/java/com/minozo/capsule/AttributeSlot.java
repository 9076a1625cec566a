package com.minozo.capsule;

import java.io.Serializable;

/**
 * Template entry for one attribute of a data capsule: its name, its type code
 * (one of the {@link Attribute} type constants), whether it is required, and
 * an optional default value and unit.  A capsule checks its attributes against
 * its slots in {@link DataCapsule#isValid()} and fills them from the defaults in
 * {@link DataCapsule#setDefaults()} and {@link DataCapsule#createCapsule()}.
 */
public class AttributeSlot implements Serializable
{
    /**
     * Serialization version UID
     **/
    static final long serialVersionUID = 1L;

    /** Name of the attribute this slot describes */
    String name = null;

    /** Type code of the attribute value */
    int type = Attribute.UNKNOWN_TYPE;

    /** Flag set if the attribute must be present */
    boolean required = false;

    /** Value given to the attribute by default, or null for none */
    Object defaultValue = null;

    /** Unit of measurement for the value */
    String unit = null;

    /**
     * Constructor for a slot.
     * @param a_name name of attribute
     * @param a_type data type of attribute value shown by the Attribute static final int constants
     * @param a_required true if the attribute must be present
     * @param a_default default value of the attribute, or null for none
     * @param a_unit unit of measurement for the value, or null for none
     */
    public AttributeSlot(String a_name, int a_type, boolean a_required, Object a_default, String a_unit)
    {
	this.name = a_name;
	this.type = a_type;
	this.required = a_required;
	this.defaultValue = a_default;
	this.unit = a_unit;
    }

    /**
     * Copy constructor.  The default value object itself is shared.
     * @param slot slot to copy
     */
    public AttributeSlot(AttributeSlot slot)
    {
	this(slot.name, slot.type, slot.required, slot.defaultValue, slot.unit);
    }

    /**
     * Gets the name of the attribute this slot describes
     * @return String name
     */
    public String getName()
    {
	return name;
    }

    /**
     * Gets the type code of the attribute value
     * @return int type code
     */
    public int getType()
    {
	return type;
    }

    /**
     * Gets the type name of the attribute value
     * @return String type name
     */
    public String getTypeName()
    {
	return Attribute.getTypeName(type);
    }

    /**
     * Tells whether the attribute must be present
     * @return boolean true if required
     */
    public boolean isRequired()
    {
	return required;
    }

    /**
     * Gets the default value of the attribute
     * @return Object default value, or null for none
     */
    public Object getDefaultValue()
    {
	return defaultValue;
    }
}
