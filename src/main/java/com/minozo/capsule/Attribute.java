package com.minozo.capsule;

import com.minozo.util.ArrayUtil;
import com.minozo.util.ByteUtil;
import com.minozo.util.ISO8601;
import com.minozo.util.StringUtil;
import com.minozo.xml.XmlException;
import com.minozo.xml.XmlFrame;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Attribute object suitable to contain the majority of Java primitives.
 * Maintains two object state variables - one for the value and another
 * for the class type the object holds.  The type is set as the class
 * type of the first object set or set explicitly.  Subsequent calls
 * to setValue with differing argument types will attempt an auto-conversion
 * to the type set by the intial call or by setType().<br><br>
 *
 * The following formatting types are supported and are used the same
 * as shown static final int constants:<br><br>
 *
 *  <pre>
 *  UNKNOWN = Unknown - used to indicate an uninitialized type
 *  STRING  = String
 *  INTEGER = Integer
 *  DOUBLE  = Double
 *  DATE    = Date
 *  BOOLEAN = Boolean
 *  FLOAT   = Float
 *  LONG    = Long
 *  SHORT   = Short
 *  URI     = java.net.URI
 *  IP      = InetAddress
 *  ARRAY   = Object[] an array of Object elements
 *  MAP     = Java Map
 *  BYTE    = byte[] primitive byte array object data
 *  </pre>
 *
 */

final public class Attribute implements Serializable, Comparable
{
    /**
     * Serialization version UID
     **/
    static final long serialVersionUID = 113L;

    /** Attribute Unknown Type */
    public static final int UNKNOWN_TYPE    = 0;

    /** Attribute String Type */
    public static final int STRING_TYPE     = 1;
    
    /** Attribute Integer Type */
    public static final int INTEGER_TYPE    = 2;
    
    /** Attribute Double Type */
    public static final int DOUBLE_TYPE     = 3;
    
    /** Attribute Date Type - Date object */
    public static final int DATE_TYPE       = 4;
    
    /** Attribute Boolean Type */
    public static final int BOOLEAN_TYPE    = 5;

    /** Attribute Float Type */
    public static final int FLOAT_TYPE      = 6;

    /** Attribute Long Type */
    public static final int LONG_TYPE       = 7;

    /** Attribute Short Type */
    public static final int SHORT_TYPE      = 8;

    /** Attribute URI Type */
    public static final int URI_TYPE      = 9;

    /** Attribute IP Address Type */
    public static final int IP_TYPE      = 10;

    /** Attribute Java Object Array Type */
    public static final int ARRAY_TYPE      = 11;

    /** Attribute primitive byte array Type */
    public static final int BYTE_TYPE       = 12;
    
    /** Attribute Map Type */
    public static final int MAP_TYPE        = 13;

    /** Alias of STRING_TYPE */
    public static final int A_STRING = STRING_TYPE;

    /** Alias of INTEGER_TYPE */
    public static final int A_INTEGER = INTEGER_TYPE;

    /** Alias of DOUBLE_TYPE */
    public static final int A_DOUBLE = DOUBLE_TYPE;

    /** Alias of DATE_TYPE */
    public static final int A_DATE = DATE_TYPE;

    /** Alias of BOOLEAN_TYPE */
    public static final int A_BOOLEAN = BOOLEAN_TYPE;

    /** Alias of FLOAT_TYPE */
    public static final int A_FLOAT = FLOAT_TYPE;

    /** Alias of LONG_TYPE */
    public static final int A_LONG = LONG_TYPE;

    /** Alias of SHORT_TYPE */
    public static final int A_SHORT = SHORT_TYPE;
    
    /**
     * Attribute type names - corresponding to above
     * static final int constant numbers.
     */
    public static final String[] typeNameMap = { "Unknown",
                                                 "String",
                                                 "Integer",
                                                 "Double",
                                                 "Date",
                                                 "Boolean",
                                                 "Float",
                                                 "Long",
                                                 "Short",
                                                 "URI",
						 "IP",
                                                 "Array",
                                                 "Byte",
                                                 "Map" };

    /** Name of the attribute */
    String name = null;

    /** Unit of measurement for value */
    private String unit = null;

    /** Type code of the value */
    protected int type = UNKNOWN_TYPE;

    /** Value of the attribute */
    private Serializable value = null;

    /** Flag set if attribute is read-only feature reflected in XML render */
    private boolean writable = true;

    /** Flag set if modifications of the attribute are tracked */
    private Boolean watch = Boolean.FALSE;

    /** Flag set if attribute has been modified while watched */
    private Boolean modified = Boolean.FALSE;

    /** Mutex lock */
    private String mutex = "";

    static Class stringClass = null;
    static Class integerClass = null;
    static Class doubleClass = null;
    static Class dateClass = null;
    static Class booleanClass = null;
    static Class floatClass = null;
    static Class longClass = null;
    static Class shortClass = null;
    static Class uriClass = null;
    static Class inetAddressClass = null;
    static Class objectArrayClass = null;
    static Class objectClass = null;

    /**
     * Constructor for single value attribute as String type.
     * @param a_name name of attribute
     * @exception AttributeException thrown on create error
     */
    public Attribute(String a_name)
	throws AttributeException
    {
	// An attribute built from a name alone is a writable string attribute with no value.
	this(a_name, STRING_TYPE, true);
    }

    /**
     * Constructor for single value attribute of an explicit data type.
     * @param a_name name of attribute
     * @param a_type data type of attribute value shown by static final int constants
     * @exception AttributeException thrown on create error
     */
    public Attribute(String a_name, int a_type)
	throws AttributeException
    {
	this(a_name, a_type, true);
    }

    /**
     * Constructor for single value writable attribute of type dependent on initial value.
     * @param a_name name of attribute
     * @param a_value value of attribute
     * @exception AttributeException thrown on create error
     */
    public Attribute(String a_name, Object a_value)
	throws AttributeException
    {
	this(a_name, a_value, true, null);
    }

    /**
     * Constructor for single value attribute of type dependent on initial value.
     * @param a_name name of attribute
     * @param a_value value of attribute
     * @param rw read/write access - true for read-write
     * @exception AttributeException thrown on create error
     */
    public Attribute(String a_name, Object a_value, boolean rw)
	throws AttributeException
    {
	this(a_name, a_value, rw, null);
    }

    /**
     * Constructor for attribute and sets the value suitable for explicit data types.
     * @param a_name name of attribute
     * @param a_type data type of attribute value
     * @param a_value value of attribute
     * @exception AttributeException thrown on create error
     */
    public Attribute(String a_name, int a_type, Object a_value)
	throws AttributeException
    {
	this(a_name, a_type, a_value, true);
    }

    /**
     * Constructor for attribute of an explicit data type and an empty value.
     * @param a_name name of attribute
     * @param a_type data type of attribute value shown by static final int constants
     * @param rw read/write access - true for read-write
     * @exception AttributeException thrown on create error
     */
    public Attribute(String a_name, int a_type, boolean rw)
	throws AttributeException
    {
	if(a_name == null || a_name.length() == 0)
	{
	    throw new AttributeException("Invalid attribute name '" + a_name + "'");
	}

	// initialize
	this.name      = a_name;
	this.type      = a_type;
	this.value     = null;
	this.writable  = rw;
	this.unit      = null;
    }

    /**
     * Constructor for attribute and sets the value suitable for explicit data types.
     * @param a_name name of attribute
     * @param a_type data type of attribute value
     * @param a_value value of attribute
     * @param rw read/write access - true for read-write
     * @exception AttributeException thrown on create error
     */
    public Attribute(String a_name, int a_type, Object a_value, boolean rw)
	throws AttributeException
    {
	if(a_name == null || a_name.length() == 0)
	{
	    throw new AttributeException("Invalid attribute name '" + a_name + "'");
	}

	this.name      = a_name;
	this.type      = a_type;
	// setValue refuses a change only when the attribute is read-only and already holds a value.
	// Writable is forced true so that the initial value is always accepted, and the caller's
	// access flag is applied only after the value is in place.
	this.writable  = true; //set writable flag true on init until inited

	setValue(a_value);

	this.writable = rw;
    }

    /**
     * Constructor for single value attribute of automatic type for value set
     * @param a_name name of attribute
     * @param a_value value of attribute
     * @param rw read/write access - true for read-write
     * @param a_unit String value of measurement unit
     * @exception AttributeException thrown on create error
     */
    public Attribute(String a_name, Object a_value, boolean rw, String a_unit)
	throws AttributeException
    {
	// A null value is rejected because the type is derived from it.
	if(a_value == null)
	{
	    throw new AttributeException("Attribute value for '" + a_name + "' is null");
	}

	if(a_name == null || a_name.length() == 0)
	{
	    throw new AttributeException("Invalid attribute name '" + a_name + "'");
	}

	// initialize
	this.name     = a_name;
	// The type is taken from the value first, so setValue's conversion returns the same object. An
	// unsupported value class throws here.
	this.type     = determineType(a_value);
	setValue(a_value);

	this.writable = rw;
	this.unit     = a_unit;
    }

    /**
     * Constructor for attribute and sets the value suitable for explicit data types.
     * @param a_name name of attribute
     * @param a_type data type of attribute value
     * @param a_value value of attribute
     * @param rw read/write access - true for read-write
     * @param unit String value of measurement unit
     * @exception AttributeException thrown on create error
     */
    public Attribute(String a_name, int a_type, Object a_value, boolean rw, String unit)
	throws AttributeException
    {
	if(a_name == null || a_name.length() == 0)
	{
	    throw new AttributeException("Invalid attribute name '" + a_name + "'");
	}

	this.name      = a_name;
	this.type      = a_type;
	this.writable  = true; //set writable flag true on init until inited

	setValue(a_value);

	this.writable = rw;
	
	setUnit(unit);
    }

    /**
     * Constructor by cloning another attribute
     * @param attr Attribute to clone
     */
    public Attribute(Attribute attr)
    {
	if (attr == null)
        {
            throw new IllegalArgumentException("Can not construct from a null reference");
        }

	this.name = attr.name;
	this.type = attr.type;
	this.writable = attr.writable;
	this.unit = attr.unit;

	// The copy goes through the string form of the source value, and arrays and maps are re-parsed
	// from their entry XML. A conversion failure is only printed, leaving the copy's value null.
	try
        {
	     if (this.type == ARRAY_TYPE)
	     {
		 // load an array entries
		 Object[] ara = parseArrayEntries(attr.getStringValue());

		 if(ara != null)
		 {
		     setValue(ara);
		 }
	     }
	     else if (this.type == MAP_TYPE)
	     {
		 setValue(parseMapEntries(attr.getXmlValue(-1)));
	     }
	     else
	     {
		 setValue(attr.getStringValue());
	     }
        } catch (Exception e)
	{
	    e.printStackTrace();
	}
    }

    /**
     * Constructor by parsing an attribute XML
     * @param xml XmlFrame handler for xml
     * @exception AttributeException thrown on create error
     */
    public Attribute(XmlFrame xml)
	throws AttributeException
    {
	parse(xml);
    }

    /**
     * A simple constructor for prototype
     */
    private Attribute() {}

    /** Clone the Attribute
     * @return Copy of object as object
     */ 
    public Object clone()
    {
	// The copy holds fresh wrapper objects for each scalar type. Arrays and maps get new
	// containers, but their elements and map values are shared with the original.
	Attribute retval = new Attribute();
	retval.name = this.name;

	retval.unit = this.unit;
	retval.type = this.type;

	// An attribute built without a value has none to copy, so it takes the default branch.
	switch (this.value == null ? UNKNOWN_TYPE : this.type)
	{
	    case STRING_TYPE:
		retval.value = new String((String)this.value);
		break;

	    case INTEGER_TYPE:
		retval.value = new Integer(((Integer)this.value).intValue());
		break;

	    case DOUBLE_TYPE:
		retval.value = new Double(((Double)this.value).doubleValue());
		break;

	    case DATE_TYPE:
		retval.value = new Date(((Date)this.value).getTime());
		break;

	    case BOOLEAN_TYPE:
		retval.value = new Boolean(((Boolean)this.value).booleanValue());
		break;

	    case FLOAT_TYPE:
		retval.value = new Float(((Float)this.value).floatValue());
		break;

	    case LONG_TYPE:
		retval.value = new Long(((Long)this.value).longValue());
		break;

	    case SHORT_TYPE:
		retval.value = new Short(((Short)this.value).shortValue());
		break;

	    case URI_TYPE:
		retval.value = URI.create(((URI)this.value).toString());
		break;

	    case IP_TYPE:
		try
		{
		    // The address is rebuilt from its raw bytes. getByAddress throws only for an illegal
		    // address length, and in that case the original object is shared.
		    retval.value = InetAddress.getByAddress(((InetAddress)this.value).getAddress());
		} catch (UnknownHostException e)
		{
		    // fall back to sharing the original address object
		    retval.value = this.value;
		}
		break;

	    case ARRAY_TYPE:
		retval.value = new Object[((Object[])this.value).length];
		System.arraycopy(this.value, 0, retval.value, 0, ((Object[])this.value).length);
		break;
		
	    case MAP_TYPE:
	    {
		// Whatever Map class the source used, the copy is always a HashMap.
		retval.value = new HashMap();
		
		Iterator it = ((Map)this.value).keySet().iterator();
		
		while (it.hasNext())
		{
		    Object key = it.next();
		    ((Map)retval.value).put(key, ((Map)this.value).get(key));
		}
	    }
	    break;

	    // UNKNOWN_TYPE and BYTE_TYPE values, and a null value, are shared by reference, not copied.
	    default:
		// shallow reference to Object
		retval.value = this.value;
		break;
	}

	// Access and the watch and modified flags are copied as well, so a watched original gives a
	// watched clone.
	retval.writable = this.writable;
	retval.watch = new Boolean(this.watch.booleanValue());
	retval.modified = new Boolean(this.modified.booleanValue());

	return retval;
    }

    /**
     * Parses an attribute XML
     * @param xmlhandler XmlFrame to use
     * @param data XML piece to parse
     * @exception AttributeException thrown on create error
     */
    public void parse(XmlFrame xmlhandler, String data)
	throws AttributeException
    {
	try
	{
	    if(xmlhandler == null)
	    {
		xmlhandler = new XmlFrame(data);
	    } else
	    {
		// An existing handler is reused by loading the new text into it.
		xmlhandler.replace(data);
	    }

	    parse(xmlhandler);

	} catch(XmlException xe)
	{
	    throw new AttributeException("XML parsing error: " + xe.getMessage());
	}
    }

    
    /**
     * Parses an attribute XML from the given handler
     * @param xml XmlFrame to use
     * @exception AttributeException thrown on create error
     */
    public void parse(XmlFrame xml)
	throws AttributeException
    {
	if(xml == null)
	{
	    throw new AttributeException("Unable to parse a null XML handler");
	}

	if(!xml.isComplete())
	{
	    throw new AttributeException("Unable to parse an incomplete XML handler:-->\'" + xml.getBuffer() + "\'<--");
	}

	// The root element must be Attribute, compared without regard to case.
	if(!xml.getName().equalsIgnoreCase("ATTRIBUTE"))
	{
	    throw new AttributeException("Attribute XML must be Attribute not " + xml.getName());
	}

	this.name     = xml.getAttribute("name");
	this.unit     = xml.getAttribute("unit");

	if(this.name == null)
	{
	    throw new AttributeException("Attribute XML must contain a NAME attribute");
	}

	this.type = getTypeInt(xml.getAttribute("TYPE"));

	// getXmlTypeName writes arrays with their element count, for example "Array[3]". So array and
	// map types are recognised here by prefix. Any other unresolved type name is read as a string.
	if(this.type == UNKNOWN_TYPE)
	{
	    if (StringUtil.notNull(xml.getAttribute("TYPE")).startsWith(getTypeName(ARRAY_TYPE)))
	    {
		this.type = ARRAY_TYPE;
	    } else if (StringUtil.notNull(xml.getAttribute("TYPE")).startsWith(getTypeName(MAP_TYPE)))
	    {
		this.type = MAP_TYPE;
	    } else
	    {
		this.type = STRING_TYPE;
	    }
	}

	// The value is cleared and writable is forced true before the value is loaded. Without this,
	// re-parsing into a read-only attribute that already holds a value would be refused by
	// setValue. Real access is applied afterwards from the access attribute.
	this.writable = true;
	this.value = null;

	if(this.type == STRING_TYPE)
	{
	    setValue(StringUtil.XMLToString(xml.getValue()));
	} else if (this.type == ARRAY_TYPE)
	{
	    // load an array entries
	    Object[] ara = parseArrayEntries(xml.getValue());

	    if(ara != null)
	    {
		setValue(ara);
	    }
	} else if (this.type == MAP_TYPE)
	{
	    // load a map
	    Map map = parseMapEntries(xml.getValue());

	    if(map != null)
	    {
		setValue(map);
	    }
	    
	} else
	{
	    setValue(StringUtil.XMLToString(xml.getValue()));
	}

	// A missing access attribute means read-write. Only "RW", in any case, keeps the attribute
	// writable. Any other value, such as the "RO" written by toIndentedXML, makes it read-only.
	this.writable = (((xml.getAttribute("access") == null) || (xml.getAttribute("access").equalsIgnoreCase("RW"))));
    }

    /**
     * Parses an array types xml and sets the the array objects as type
     * @param xml Embedded XML string
     * @return Object[] array containing individual objects of their native type, empty if there are no entries
     * @exception AttributeException thrown on parse error
     */
    public Object[] parseArrayEntries(String xml)
	throws AttributeException
    {
	Vector retval = new Vector();
	int type = UNKNOWN_TYPE;

	// Null, empty, or entry-free input yields an empty array, never null. The text must contain
	// "entry" after its first character, as it does when it starts with "<entry".
	if ((xml != null) && (xml.length() > 0) && (xml.indexOf("entry") > 0))
	{
	    try
	    {
		XmlFrame parser = new XmlFrame(xml);

		do
		{
		    // XML comment nodes are skipped and add no element.
		    if (!parser.getName().startsWith("!--"))
		    {
			type = getTypeInt(parser.getAttribute("TYPE"));

			if(type == UNKNOWN_TYPE)
			{
			    if (StringUtil.notNull(parser.getAttribute("TYPE")).startsWith(getTypeName(ARRAY_TYPE)))
			    {
				type = ARRAY_TYPE;
			    } else
			    {
				type = STRING_TYPE;
			    }
			}

			if(type == STRING_TYPE)
			{
			    retval.add(StringUtil.XMLToString(parser.getValue()));
			} else if (type==ARRAY_TYPE)
			{
			    // load an array entries
			    Object[] ara = parseArrayEntries(parser.getValue());

			    if(ara != null)
			    {
				retval.add(ara);
			    }
			} else if (type==MAP_TYPE)
			{
			    retval.add(parseMapEntries(parser.getValue()));
			} else
			{
			    retval.add(convertObjectToType(StringUtil.XMLToString(parser.getValue()), type));
			}
		    }

		} while (parser.nextNode());

		return retval.toArray();

	    } catch (XmlException xe)
	    {
		throw new AttributeException("Error parsing array entries", xe);
	    }
	} else
	{
	    return new Object[0];
	}
    }

    /**
     * Parses an map types xml and sets the the map objects as type
     * 
     * @param xml Embedded XML string
     * @return Map holding objects of their native type, empty if there are no entries
     * @exception AttributeException thrown on parse error
     */
    public Map parseMapEntries(String xml)
	throws AttributeException
    {
	HashMap retval = new HashMap();
	int type = UNKNOWN_TYPE;

	if ((xml != null) && (xml.length() > 0) && (xml.indexOf("entry") > 0))
	{
	    try
	    {
		XmlFrame parser = new XmlFrame(xml);

		do
		{
		    // Entries are keyed by their KEY attribute, and a repeated key keeps the last value.
		    String key = parser.getAttribute("KEY");
		    
		    type = getTypeInt(parser.getAttribute("TYPE"));

		    if(type == UNKNOWN_TYPE)
		    {
			if (StringUtil.notNull(parser.getAttribute("TYPE")).startsWith(getTypeName(ARRAY_TYPE)))
			{
			    type = ARRAY_TYPE;
			} else
			{
			    type = STRING_TYPE;
			}
		    }

		    if(type == STRING_TYPE)
		    {
			retval.put(key, StringUtil.XMLToString(parser.getValue()));
		    } else if (type==ARRAY_TYPE)
		    {
			// load an array entries
			Object[] ara = parseArrayEntries(parser.getValue());

			if(ara != null)
			{
			    retval.put(key, ara);
			}
		    } else if (type==MAP_TYPE)
		    {
			// load nested map entries
			Map map = parseMapEntries(parser.getValue());

			if(map != null)
			{
			    retval.put(key, map);
			}
		    } else
		    {
			retval.put(key, convertObjectToType(StringUtil.XMLToString(parser.getValue()), type));
		    }

		} while (parser.nextNode());

		return retval;

	    } catch (XmlException xe)
	    {
		throw new AttributeException("Error parsing array entries", xe);
	    }
	} else
	{
	    return new HashMap();
	}
    }
    
    /**
     * Compares two attributes by their names.
     * @param o Object to compare to
     * @return negative, zero or positive as the name compares; ClassCastException if not an Attribute
     */
    public int compareTo(Object o)
    {
	// Ordering uses the name only, and a missing name sorts as "". Casting a non-Attribute throws
	// ClassCastException.
	return getName().compareTo(((Attribute)o).getName());
    }

    /**
     * Compares two attributes and determines if they are equal - this
     * is done by comparing the name, type, access and value objects
     * @param obj object to compare with
     * @return boolean true if equals
     */
    public boolean equals(Object obj)
    {
	if(obj instanceof Attribute)
	{
	    Attribute o = (Attribute)obj;

	    // Name, type and access must match. Values are then compared by their string forms, not by
	    // equals on the value objects.
	    if(o.getName().equals(this.name) && (o.getType() == this.getType()) && (o.isWritable() == this.isWritable()))
	    {
		// is array of object types
		if (o.getType() == Attribute.ARRAY_TYPE)
		{
		    try
		    {
			Object[] firstArray = (Object[])this.value;
			Object[] secondArray = (Object[])o.getValue();

			if (firstArray != null && secondArray != null && firstArray.length==secondArray.length)
			{
			    // Arrays are compared element by element on string form. So elements of different
			    // classes with the same text count as equal. Any exception during the comparison
			    // gives false.
			    for (int i=0; i<firstArray.length; i++)
			    {
				if (!getStringValue(firstArray[i]).equals(getStringValue(secondArray[i])))
				{
				    return false; // found one not equals; exit
				}
			    }

			    return true;
			} else
			{
			    return false;
			}
		    } catch (Exception e)
		    {
			return false;
		    }
		}
		else
		{
		    return o.getStringValue().equals(getStringValue());
		}
	    }
	}

	return false;
    }

    /**
     * Hash code consistent with equals, from the name and type
     * @return int hash code
     */
    public int hashCode()
    {
	return getName().hashCode() * 31 + getType();
    }

    /**
     * Set/Reset the attribute object's name
     * @param newName String name of attribute
     */
    public final void setName(String newName)
    {
	synchronized(mutex)
	{
	    this.name = newName;
	}
    }

    /**
     * Gets the object's name
     * @return name - never null, may be ""
     */
    public final String getName()
    {
	synchronized(mutex)
	{
	    return this.name != null ? this.name : "";
	}
    }

    /**
     * Set/Reset the value of the attribute
     * @param newvalue new value for attribute matching class's type
     * @exception AttributeException if the value is disallowed
     */
    public void setValue(Object newvalue)
	throws AttributeException
    {
	synchronized(mutex)
	{
	    String fromClass = null;

	    // Read-only is enforced only once a value exists. A read-only attribute with a null value
	    // can still be assigned once.
	    if(!this.writable && this.value!=null)
	    {
		throw new AttributeException("Attribute access is set to read-only - rw:" + this.writable + " value:" + value);
	    }

	    if(newvalue == null)
	    {
		fromClass = "null";
	    }
	    else
	    {
		fromClass = newvalue.getClass().getName();
		// Only the short class name is kept for the message, so "java.lang.Integer" becomes
		// "Integer".
		fromClass = fromClass.substring(fromClass.lastIndexOf(".") + 1);
	    }

	    try
	    {
		// The value is always converted to the attribute's declared type. For example, "42" set on
		// an INTEGER_TYPE attribute is stored as Integer 42. A null value fails conversion and is
		// reported as an illegal conversion, so setValue never stores null.
		newvalue = convertObjectToType(newvalue, this.type);
	    } catch (AttributeException e)
	    {
		throw new AttributeException("Illegal type conversion: from \"" + fromClass + "\"(argument) to \"" + getTypeName(this.type) + "\"(attribute type).", e);
	    }

	    this.value = (Serializable)newvalue;

	    // if watch set to true, then modification is flagged
	    if(this.watch.booleanValue())
	    {
		// The modified flag is raised only while watch is set, and nothing here clears it.
		modified = Boolean.TRUE;
	    }
	}
    }

    /**
     * Adds another value to an existing attribute.  If the attribute has no
     * value yet, the value is set as usual.  Otherwise the attribute becomes an
     * array type and the new value is appended as an array element, keeping
     * its own automatically determined data type.
     * @param newvalue new value to add to the attribute
     * @exception AttributeException if the value is disallowed
     */
    public void addValue(Object newvalue)
	throws AttributeException
    {
	// do not allow null values to be added
	if (newvalue != null)
	{
	    int newTyp = UNKNOWN_TYPE;

	    try
	    {
		newTyp = determineType(newvalue);
	    } catch (AttributeException e)
	    {
		throw new AttributeException("Unsupported type");
	    }

	    synchronized(mutex)
	    {
		if(!this.writable && this.value!=null)
		{
		    throw new AttributeException("Attribute access is set to read-only");
		}

		if (value==null)
		{
		    // The first value goes through setValue, so it is still converted to the attribute's
		    // current type, unlike later elements.
		    setValue(newvalue);
		}
		else
		{
		    Object[] newArray = null;
		    // Once a second value is added, the attribute becomes an array. Each element keeps its
		    // own type, so "a" followed by addValue(5) gives Object[]{"a", Integer 5}. The type is
		    // switched before conversion, and conversion to the element's own type returns it
		    // unchanged.
		    this.type = ARRAY_TYPE;

		    // case when attr already holds an array
		    if (this.value instanceof Object[])
		    {
			// add the new entry to the array of objects
			newArray = ArrayUtil.addElement((Object[])value, convertObjectToType(newvalue, newTyp));
		    }
		    else
		    {
			newArray = new Object[2];

			newArray[0] = value;

			newArray[1] = convertObjectToType(newvalue, newTyp);
		    }

		    this.value = newArray;
		}

		// if watch set to true, then modification is flagged
		if(this.watch.booleanValue())
		{
		    modified = Boolean.TRUE;
		}
	    }
	}
    }

    /**
     * Static method to create an object of type given type passed and the object type
     * Method will evaluate the object type - if the requested type is valid, then conversion
     * is attempted.  If the conversion is succesful, the new object is returned.  If the
     * type is STRING_TYPE, then the method returns the object's string form (ISO 8601
     * basic format for dates).
     * @param obj source object to convert
     * @param requested_type type to create from the object
     * @return Object representing the correct class for the requested_type
     * @exception AttributeException thrown if the requested type is unknown or the conversion fails
     */
    public static Object convertObjectToType(Object obj, int requested_type)
	throws AttributeException
    {
	Object newo = null;

	if(obj == null)
	{
	    throw new AttributeException("Unable to convert a null object to a type");
	}

	// Zero (UNKNOWN_TYPE) and negative type codes are rejected here.
	if(requested_type > 0 && typeNameMap.length > requested_type)
	{
	    int obj_type = determineType(obj);

	    // When the value already has the requested type, the same object is returned without any
	    // copy.
	    if(obj_type == requested_type)
            {
                newo = obj;
            } else
            {
		// interim value for numeric conversions
		Double dbl = null;

		// convert to String class
		if(requested_type == STRING_TYPE)
		{
		    // Dates become ISO 8601 basic strings, the same form the DATE_TYPE branch parses back.
		    if(obj instanceof Date)
		    {
			newo = ISO8601.toBasic((Date)obj);
		    }
		    else
		    {
			newo = obj.toString();
		    }

		} else if(requested_type == BOOLEAN_TYPE)
		{
		    // numbers are true when non-zero, strings are parsed
		    if(obj instanceof Number)
		    {
			newo = new Boolean(((Number)obj).doubleValue()!=0);
		    } else
		    {
			if(obj_type == STRING_TYPE)
			{
			    if (((String)obj).equalsIgnoreCase("t") || ((String)obj).equalsIgnoreCase("1"))
			    {
				newo = Boolean.TRUE;
			    } else if (((String)obj).equalsIgnoreCase("f") || ((String)obj).equalsIgnoreCase("0"))
			    {
				newo = Boolean.FALSE;
			    } else
			    {
				try
				{
				    newo = Boolean.valueOf((String)obj);
				} catch (Exception e)
				{
				    newo = new Boolean(false);
				}
			    }
			}
			else
			{
			    throw new AttributeException("Unable to convert type " + getTypeName(obj_type) + " to " + getTypeName(requested_type));
			}
		    }
		} else if(requested_type == DATE_TYPE)
		{
		    // ISO 8601 text is tried first. The fallback reads the value's text as epoch
		    // milliseconds, so "0" or Long 0 gives 1970-01-01T00:00:00Z.
		    try
		    {
			// try to parse a date object
			newo = ISO8601.toDate((String)obj);
		    } catch(Exception e)
		    {
			// attempt to convert from milliseconds
			try
			{
			    newo = new Date(Long.parseLong(obj.toString()));
			} catch(NumberFormatException other_e)
			{
			    throw new AttributeException("Unable to convert type " + getTypeName(obj_type) + " to " + getTypeName(requested_type), e);
			}
		    }
		} else if(requested_type == URI_TYPE)
		{
		    // attempt to cast first straight to a URI
		    if(obj instanceof String)
		    {
			try
			{
			    newo = new URI(obj.toString());
			} catch(Exception e)
			{
			    try
			    {
				// The retry escapes spaces, so "a b" becomes "a%20b". If both attempts fail, the
				// error carries the first failure.
				newo = new URI(StringUtil.replace(obj.toString(), " ", "%20"));
			    } catch(Exception other_e)
			    {
				throw new AttributeException("Unable to convert type " + getTypeName(obj_type) + " to " + getTypeName(requested_type), e);
			    }
			}
		    } else
		    {
			throw new AttributeException("Unable to convert type " + getTypeName(obj_type) + " to " + getTypeName(requested_type));
		    }
		} else if(requested_type == IP_TYPE)
		{
		    if(obj instanceof String)
		    {
			try
			{
			    // getByName parses a literal address directly, but a host name may need a name
			    // service lookup.
			    newo = InetAddress.getByName(obj.toString());
			} catch(Exception e)
			{
			    throw new AttributeException("Unable to convert type " + getTypeName(obj_type) + " to " + getTypeName(requested_type), e);
			}
		    } else
		    {
			throw new AttributeException("Unable to convert type " + getTypeName(obj_type) + " to " + getTypeName(requested_type));
		    }
		} else if(requested_type == ARRAY_TYPE)
		{
		    // array type is initially a single entry string
		    if(obj instanceof String)
		    {
			try
			{
			    // A string becomes a one-element String array.
			    String[] ara = new String[1];

			    ara[0] = (String)obj;

			    newo = ara;

			} catch(Exception e)
			{
			    throw new AttributeException("Unable to convert type " + getTypeName(obj_type) + " to " + getTypeName(requested_type), e);
			}
		    } else
		    {
			throw new AttributeException("Unable to convert type " + getTypeName(obj_type) + " to " + getTypeName(requested_type));
		    }
		} else if(requested_type == MAP_TYPE)
		{
		    // No source converts to a map. Only a Map value passes, through the same-type check
		    // above.
		    throw new AttributeException("Unable to convert type " + getTypeName(obj_type) + " to " + getTypeName(requested_type));
		} else if (requested_type == BYTE_TYPE)
		{
		    if(obj instanceof String)
		    {
			try
			{
			    // Byte values are read from Base64 text, the same form getStringValue writes.
			    byte[] ara = ByteUtil.fromBase64((String)obj);
			    newo = ara;

			} catch(Exception e)
			{
			    throw new AttributeException("Unable to convert type " + getTypeName(obj_type) + " to " + getTypeName(requested_type), e);
			}
		    } else
		    {
			throw new AttributeException("Unable to convert type " + getTypeName(obj_type) + " to " + getTypeName(requested_type));
		    }
		} else
                {
		    // convert last known object type to double for conversion
		    double d = 0;

		    if (obj_type == BOOLEAN_TYPE)
		    {
			d = (((Boolean)obj).booleanValue() ? 1 : 0);
		    }
		    else
		    {
			// attempt to covert to number vs. Date, String or unknown
			if(obj instanceof Number)
			{
			    d = ((Number)obj).doubleValue();
			} else if (obj_type == DATE_TYPE)
			{
			    d = ((Date)obj).getTime();
			} else if (obj_type == STRING_TYPE)
			{
			    try
			    {
				// try to cast to a double as default
				d = Double.valueOf(((String)obj)).doubleValue();
			    } catch(NumberFormatException e)
			    {
				if(obj == null)
				{
				    throw new AttributeException("Unable to convert null Object to a number");
				} else
				{
				    throw new AttributeException("Unable to convert '" + obj.toString() + "' to a number");
				}
			    }
			}
			else
			{
			    try
			    {
				// try to cast to a double as default
				d = Double.valueOf(obj.toString()).doubleValue();
			    } catch(NumberFormatException e)
			    {
				if(obj == null)
				{
				    throw new AttributeException("Unable to convert null Object to a number");
				} else
				{
				    throw new AttributeException("Unable to convert \"" + obj.toString() + "\" to a number");
				}
			    }
			}
		    }

		    newo = null;

		    // create interim double type
		    dbl = new Double(d);

		    if(requested_type == DOUBLE_TYPE)
		    {
			newo = dbl;
		    } else if(requested_type == FLOAT_TYPE)
		    {
			// Float range is checked on the magnitude, so a value within plus or minus
			// Float.MAX_VALUE is accepted. Precision is still rounded to float.
			if(Math.abs(d) <= Float.MAX_VALUE)
			{
			    newo = new Float(dbl.floatValue());
			}
		    } else if(requested_type == LONG_TYPE)
		    {
			if(Long.MIN_VALUE <= d && d <= Long.MAX_VALUE)
			{
			    newo = new Long(dbl.longValue());
			}
		    } else if(requested_type == INTEGER_TYPE)
		    {
			if(Integer.MIN_VALUE <= d && d <= Integer.MAX_VALUE)
			{
			    newo = new Integer(dbl.intValue());
			}
		    } else if(requested_type == SHORT_TYPE)
		    {
			if(Short.MIN_VALUE <= d && d <= Short.MAX_VALUE)
			{
			    newo = new Short(dbl.shortValue());
			}
		    }

		    // A null here means the double did not fit the requested type, and this branch reports
		    // that. For example, 40000 to SHORT_TYPE and 3e9 to INTEGER_TYPE both end here. NaN
		    // also fails every range test except DOUBLE_TYPE, which has none.
		    if(newo == null)
		    {
			throw new AttributeException("Out of range, unable to convert to number " + d + " to type " + getTypeName(requested_type));
		    }
                }
            }
	}
	else
	{
	    throw new AttributeException("Unable to convert an object to unknown type " + requested_type);
	}

	return newo;
    }

    /**
     * Gets the value of the attribute as an object
     * @return Object appropriate for the class returned by getTypeClass()
     */
    public final Object getValue()
    {
	synchronized(mutex)
	{
	    return this.value;
	}
    }

    /**
     * Gets the value of the attribute as String
     * @return String - never null
     */
    public final String getStringValue()
    {
	synchronized(mutex)
	{
	    if(this.value == null)
	    {
		return "";
	    }
	    else
	    {
		if(type == DATE_TYPE)
		{
		    return ISO8601.toBasic((Date)this.value);
		}
		else if (type == IP_TYPE)
		{
		    return ((InetAddress)this.value).getHostAddress();
		}
		else if (type == ARRAY_TYPE)
		{
		    // Array values are rendered as their entry XML on one line.
		    return getXmlValue(-1);
		}
		else if (type == BYTE_TYPE)
		{
		    return ByteUtil.toBase64((byte[])this.value);
		}
		else
		{
		    return this.value.toString();
		}
	    }
	}
    }

    /**
     * Gets the value of the attribute as a string
     * @param obj Object to get value as string
     * @return String value of attribute
     */
    public static final String getStringValue(Object obj)
    {
	if(obj == null)
	{
	    return "";
	}

	// Locks on the value object itself, not on any attribute's mutex.
	synchronized(obj)
	{
	    int typ = UNKNOWN_TYPE;
	    try
	    {
		typ = determineType(obj);
	    } catch (AttributeException e)
	    {
	    }
	    if(typ == DATE_TYPE)
	    {
		return ISO8601.toBasic((Date)obj);
	    }
	    else if(typ == IP_TYPE)
	    {
		return ((InetAddress)obj).getHostAddress();
	    }
	    else if (obj instanceof byte[])
	    {
		return ByteUtil.toBase64((byte[])obj);
	    }
	    else if (obj instanceof Object[])
	    {
		// Empty arrays and empty maps render as "".
		if (((Object[])obj).length > 0)
		{
		    return getObjectArrayXml(((Object[])obj), -1);
		}
		else
		{
		    return "";
		}
	    }
	    else if (typ == MAP_TYPE)
	    {
		if (((Map)obj).size() > 0)
		{
		    return getMapXml(((Map)obj), -1);
		}
		else
		{
		    return "";
		}
	    }
	    else
	    {
		return obj.toString();
	    }
	}
    }

    /**
     * Gets the value rendered for XML: array and map entries as an XML block,
     * other values as an XML escaped string
     * @param indent starting indent point for xml block
     * @return String containing the XML element list or the escaped value
     */
    public final String getXmlValue(int indent)
    {
	// Arrays are detected by the value's class, and maps by the declared type.
	if (value instanceof Object[])
	{
	    return getObjectArrayXml(((Object[])value), indent);
	}
	else if (type == MAP_TYPE)
	{
	    return getMapXml(((Map)value), indent);
	}
	else
	{
	    return StringUtil.StringToXML(getStringValue());
	}
    }

    /**
     * Gets an the Object[] entries rendered as an XML block
     * @param array to render XML for
     * @param indent starting indent point for xml block
     * @return String containing the XML element list
     */
    public final static String getObjectArrayXml(Object[] array, int indent)
    {
	String padding = null;
	
	// An indent of -1 gives no padding and no line feeds. An indent of 4 pads with 4 spaces and
	// places each entry at 6.
	if (indent > -1)
	{
	    char[] pad = new char[indent];

	    for(int i = 0; i < indent; i++)
	    {
		pad[i] = ' ';
	    }

	    padding = new String(pad);
	}
	else
	{
	    padding = new String("");
	}

	synchronized(array)
	{
	    if(array.length > 0)
	    {
		StringBuffer retval = new StringBuffer();

		for(int i = 0; i < array.length; i++)
		{
		    int typ = UNKNOWN_TYPE;
		    Object obj = array[i];

		    try
		    {
			typ = determineType(obj);
		    } catch (AttributeException ae)
		    {
		    }

		    if (indent > -1)
		    {
			retval.append(StringUtil.LINE_FEED+padding+"  <entry type=\"" + getTypeName(typ) + "\">");
		    } else
		    {
			retval.append("<entry type=\"" + getTypeName(typ) + "\">");
		    }

		    // render the entry; nested arrays and maps are already entry XML, so they stay unescaped
		    if (typ == MAP_TYPE || typ == ARRAY_TYPE)
		    {
			retval.append(getStringValue(obj));
		    }
		    else
		    {
			retval.append(StringUtil.StringToXML(getStringValue(obj)));
		    }

		    // close element
		    retval.append("</entry>");
		}

		if (indent > -1)
		{
		    retval.append(StringUtil.LINE_FEED+padding);
		}

		return retval.toString();
	    }
	    else
	    {
		return "";
	    }
	}
    }

    /**
     * Gets an Map types rendering as an XML block
     * @param map to render XML for
     * @param indent starting indent point for xml block
     * @return String containing the XML element list
     */
    public final static String getMapXml(Map map, int indent)
    {
	String padding = null;
	
	if (indent > -1)
	{
	    char[] pad = new char[indent];

	    for(int i = 0; i < indent; i++)
	    {
		pad[i] = ' ';
	    }

	    padding = new String(pad);
	}
	else
	{
	    padding = new String("");
	}

	synchronized(map)
	{
	    if(map.size() > 0)
	    {
		StringBuffer retval = new StringBuffer();

		Iterator it = map.entrySet().iterator();

		while (it.hasNext())
		{
		    Map.Entry entry = (Map.Entry)it.next();
		    String key = entry.getKey().toString();
		    Object obj = entry.getValue();
		    int typ = UNKNOWN_TYPE;

		    try
		    {
			typ = determineType(obj);
		    } catch (AttributeException ae)
		    {
		    }

		    if (indent > -1)
		    {
			retval.append(StringUtil.LINE_FEED+padding+"  <entry key=\"" + key + "\" type=\"" + getTypeName(typ) + "\">");
		    } else
		    {
			retval.append("<entry key=\"" + key + "\" type=\"" + getTypeName(typ) + "\">");
		    }

		    // render the entry
		    if (typ == MAP_TYPE || typ == ARRAY_TYPE)
		    {
			// Nested map and array values are already entry XML, so they are appended unescaped to
			// be read as child elements. Scalars are escaped.
			retval.append(getStringValue(obj));
		    }
		    else
		    {
			retval.append(StringUtil.StringToXML(getStringValue(obj)));
		    }

		    // close element
		    retval.append("</entry>");
		}

		if (indent > -1)
		{
		    retval.append(StringUtil.LINE_FEED+padding);
		}

		return retval.toString();
	    }
	    else
	    {
		return "";
	    }
	}
    }

    /**
     * Sets the type of the attribute.  If the type is already
     * set, ie. not UNKNOWN_TYPE, or a value exists, the method throws a
     * ClassCastException.
     * @param newtype attribute type code shown by static final int constants
     * @exception ClassCastException if the type is already set or a value exists
     */
    public final void setType(int newtype)
	throws ClassCastException
    {
	// The type can only be set while it is unknown and no value is held. Constructors and parse
	// assign the type field directly instead.
	if(getType() != UNKNOWN_TYPE || getValue() != null)
	{
	    throw new ClassCastException("Cannot recast existing object type");
	}

	synchronized(mutex)
	{
	    this.type = newtype;
	}
    }

    /**
     * Determines the class type code
     * @return int representing the class type
     */
    public final int getType()
    {
	synchronized(mutex)
	{
	    return this.type;
	}
    }

    /**
     * Determines the read/write flag
     * @return boolean true if read/write
     */
    public final boolean isWritable()
    {
	synchronized(mutex)
	{
	    return writable;
	}
    }

    /**
     * Sets the read/write flag
     * @param rw true is read/write
     */
    public final void setWritable(boolean rw)
    {
	synchronized(mutex)
	{
	    writable = rw;
	}
    }

    /**
     * Determines the attribute type code of an object
     * @param obj object to determine type
     * @return int code for class
     * @throws AttributeException on unknown class type
     */
    public static int determineType(Object obj)
	throws AttributeException
    {
	// The order of checks fixes the code: each branch tests one class. A byte[] is a primitive
	// array, not an Object[], so it needs its own branch. Null and classes outside this list throw.
	if(obj instanceof String)
	{
	    return STRING_TYPE;
	} else if(obj instanceof Integer)
	{
	    return INTEGER_TYPE;
	} else if(obj instanceof Double)
	{
	    return DOUBLE_TYPE;
	} else if(obj instanceof Date)
	{
	    return DATE_TYPE;
	} else if(obj instanceof Boolean)
	{
	    return BOOLEAN_TYPE;
	} else if(obj instanceof Float)
	{
	    return FLOAT_TYPE;
	} else if(obj instanceof Long)
	{
	    return LONG_TYPE;
	} else if(obj instanceof Short)
	{
	    return SHORT_TYPE;
	} else if(obj instanceof URI)
	{
	    return URI_TYPE;
	} else if(obj instanceof InetAddress)
	{
	    return IP_TYPE;
	} else if(obj instanceof byte[])
	{
	    return BYTE_TYPE;
	} else if(obj instanceof Object[])
	{
	    return ARRAY_TYPE;
	} else if(obj instanceof Map)
	{
	    return MAP_TYPE;
	} else
	{
	    throw new AttributeException("Cannot support '" + (obj == null ? "null" : obj.getClass().getName()) + "'");
	}
    }

    /**
     * Determines if the modified flag is set for the attribute.
     * @return boolean true if the attribute is flagged as modified via watch
     */
    public boolean isModified()
    {
	synchronized(modified)
	{
	    return modified.booleanValue();
	}
    }

    /**
     * Updates the modified flag to true or false for the attribute.
     * @param flag true to flag the attribute as modified
     */
    public void isModified(boolean flag)
    {
	synchronized(modified)
	{
	    this.modified = new Boolean(flag);
	}
    }

    /**
     * Set flag to track attribute modification
     */
    public void watch()
    {
	synchronized(watch)
	{
	    this.watch = Boolean.TRUE;
	}
    }

    /**
     * Returns a formatted XML representing the Attribute
     * @param indent int value of number of space indents of attribute tree level.  Use -1 to suppress line feeds.
     * @return String attribute XML
     */
    public final String toIndentedXML(int indent)
    {
	String padding = null;
	
	if (indent > -1)
	{
	    char[] pad = new char[indent];

	    for(int i = 0; i < indent; i++)
	    {
		pad[i] = ' ';
	    }

	    padding = new String(pad);
	}
	else
	{
	    padding = new String("");
	}

	StringBuffer xml = new StringBuffer();
			
	synchronized(mutex)
	{
	    // open element name
	    xml.append(padding+"<Attribute name=\"" + this.name + "\"");
			
	    // render unit if set
	    if (this.unit != null)
	    {
		xml.append(" unit=\"" + this.unit + "\"");
	    }
			
	    // not writable, set read-only value
	    if(!this.writable)
	    {
		xml.append(" access=\"RO\"");
	    }
			
	    // If the type name cannot be built, the attribute is written as an empty array type.
	    try
	    {
		xml.append(" type=\"" + getXmlTypeName() + "\"");
	    } catch (RuntimeException e)
	    {
		xml.append(" type=\"" + getTypeName(ARRAY_TYPE) + "[0]\"");
	    }
			
	    // return value if set and not "" (uninitialized)
	    if(this.value == null || ((this.type == UNKNOWN_TYPE || this.type == STRING_TYPE) && this.value.toString().equals("")) ||
	       (this.value instanceof byte[] && ((byte[])this.value).length == 0) ||
	       (this.value instanceof Object[] && ((Object[])this.value).length == 0))
	    {
		xml.append("/>");
	    }
	    else
	    {
		xml.append(">");
				
		xml.append(getXmlValue(indent));

		// close element
		xml.append("</Attribute>");
	    }
	}

	return xml.toString();
    }

    /**
     * Renders the attribute as XML on one line.
     */
    public String toXML()
    {
	// Single-line form, with no padding and no line feeds.
	return toIndentedXML(-1);
    }

    /**
     * Gets the type name of the attribute object
     * @return String type name of attribute value
     */
    public String getTypeName()
    {
	return StringUtil.safeGetStringFromArray(this.type, typeNameMap, UNKNOWN_TYPE);
    }

    /**
     * Gets the Class type of the attribute object
     * @return Class java Class type of attribute value, Object for other types
     */
    public Class getTypeClass()
    {
	// Class objects are looked up once and cached in static fields. A concurrent first call only
	// repeats the lookup, since Class.forName returns the same Class. MAP, BYTE and UNKNOWN types
	// fall to Object.
	switch(this.type)
	{
	    case STRING_TYPE:
	    {
		Class c = stringClass;
		if( c == null ) {
		    try {
			stringClass = c = Class.forName("java.lang.String");
		    } catch( ClassNotFoundException e ) {
			throw new NoClassDefFoundError(e.getMessage());
		    }
		}
		return c;
	    }

	    case INTEGER_TYPE:
	    {
		Class c = integerClass;
		if( c == null ) {
		    try {
			integerClass = c = Class.forName("java.lang.Integer");
		    } catch( ClassNotFoundException e ) {
			throw new NoClassDefFoundError(e.getMessage());
		    }
		}
		return c;
	    }

	    case DOUBLE_TYPE:
	    {
		Class c = doubleClass;
		if( c == null ) {
		    try {
			doubleClass = c = Class.forName("java.lang.Double");
		    } catch( ClassNotFoundException e ) {
			throw new NoClassDefFoundError(e.getMessage());
		    }
		}
		return c;
	    }

	    case DATE_TYPE:
	    {
		Class c = dateClass;
		if( c == null ) {
		    try {
			dateClass = c = Class.forName("java.util.Date");
		    } catch( ClassNotFoundException e ) {
			throw new NoClassDefFoundError(e.getMessage());
		    }
		}
		return c;
	    }

	    case BOOLEAN_TYPE:
	    {
		Class c = booleanClass;
		if( c == null ) {
		    try {
			booleanClass = c = Class.forName("java.lang.Boolean");
		    } catch( ClassNotFoundException e ) {
			throw new NoClassDefFoundError(e.getMessage());
		    }
		}
		return c;
	    }

	    case FLOAT_TYPE:
	    {
		Class c = floatClass;
		if( c == null ) {
		    try {
			floatClass = c = Class.forName("java.lang.Float");
		    } catch( ClassNotFoundException e ) {
			throw new NoClassDefFoundError(e.getMessage());
		    }
		}
		return c;
	    }

	    case LONG_TYPE:
	    {
		Class c = longClass;
		if( c == null ) {
		    try {
			longClass = c = Class.forName("java.lang.Long");
		    } catch( ClassNotFoundException e ) {
			throw new NoClassDefFoundError(e.getMessage());
		    }
		}
		return c;
	    }

	    case SHORT_TYPE:
	    {
		Class c = shortClass;
		if( c == null ) {
		    try {
			shortClass = c = Class.forName("java.lang.Short");
		    } catch( ClassNotFoundException e ) {
			throw new NoClassDefFoundError(e.getMessage());
		    }
		}
		return c;
	    }

	    case URI_TYPE:
	    {
		Class c = uriClass;
		if( c == null ) {
		    try {
			uriClass = c = Class.forName("java.net.URI");
		    } catch( ClassNotFoundException e ) {
			throw new NoClassDefFoundError(e.getMessage());
		    }
		}
		return c;
	    }

	    case IP_TYPE:
	    {
		Class c = inetAddressClass;
		if( c == null ) {
		    try {
			inetAddressClass = c = Class.forName("java.net.InetAddress");
		    } catch( ClassNotFoundException e ) {
			throw new NoClassDefFoundError(e.getMessage());
		    }
		}
		return c;
	    }

	    case ARRAY_TYPE:
	    {
		Class c = objectArrayClass;
		if( c == null ) {
		    try {
			objectArrayClass = c = Class.forName("[Ljava.lang.Object;");
		    } catch( ClassNotFoundException e ) {
			throw new NoClassDefFoundError(e.getMessage());
		    }
		}
		return c;
	    }

	    default:
	    {
		Class c = objectClass;
		if( c == null ) {
		    try {
			objectClass = c = Class.forName("java.lang.Object");
		    } catch( ClassNotFoundException e ) {
			throw new NoClassDefFoundError(e.getMessage());
		    }
		}
		return c;
	    }
	}
    }

    /**
     * Gets the Class type name of the attribute object from the given
     * type value
     * @param typeCode int type value of attribute
     * @return String type name of attribute
     */
    public static String getTypeName(int typeCode)
    {
	return StringUtil.safeGetStringFromArray(typeCode, typeNameMap, UNKNOWN_TYPE);
    }

    /**
     * Gets the XML type name; for arrays the element count is appended as [n]
     * @return String type name, for arrays e.g. Array[0]
     */
    public String getXmlTypeName()
    {
	// determine concatenation for arrays
	if (type==ARRAY_TYPE)
	{
	    if (value==null)
	    {
		return getTypeName(type)+"[0]";
	    }
	    else if (value instanceof Object[])
	    {
		// The element count is appended, so a 3-element array is "Array[3]".
		return getTypeName(type)+"["+((Object[])value).length+"]";
	    }
	    else
	    {
		return getTypeName(type);
	    }
	}
	else
	{
	    return getTypeName(type);
	}
    }

    /**
     * Gets the Class type code of the attribute name
     * @param typeName string version of attribute type value
     * @return int integer type code
     */
    public static int getTypeInt(String typeName)
    {
	return StringUtil.findStringInArray(typeName, typeNameMap, UNKNOWN_TYPE);
    }

    /**
     * Returns the unit of measure name
     * @return unit String or null if not set
     */
    public String getUnit()
    {
	return this.unit;
    }

    /**
     * Sets the unit of measure name
     * @param unit unit name
     */
    public void setUnit(String unit)
    {
	this.unit = unit;
    }
    
    /**
     * Gets the bytes of the attribute object from the given
     * Serializable object type value
     * @throws AttributeException on unsupported conversion
     * @return byte array for object or empty array if value is null
     */
    public byte[] getBytes()
    throws AttributeException
    {
	// Strings use the platform default charset. Dates are written as their epoch milliseconds in
	// long form. A byte array is returned itself. URI, array and map values reach the exception
	// below.
	if ( this.value != null )
	{
	    if ( this.value instanceof byte[] )
	    { return( (byte[])this.value ); }

	    if ( this.value instanceof String )
	    { return( ((String)this.value).getBytes() ); }
	    
	    if ( this.value instanceof Long )
	    { return( ByteUtil.renderLong( ((Long)this.value).longValue() ) ); }

	    if ( this.value instanceof Integer )
	    { return( ByteUtil.renderInt( ((Integer)this.value).intValue() ) ); }

	    if ( this.value instanceof Float )
	    { return( ByteUtil.renderFloat( ((Float)this.value).floatValue() ) ); }

	    if ( this.value instanceof Double )
	    { return( ByteUtil.renderDouble( ((Double)this.value).doubleValue() ) ); }

	    if ( this.value instanceof Boolean )
	    { return( ByteUtil.renderBoolean( ((Boolean)this.value).booleanValue() ) ); }

	    if ( this.value instanceof Short )
	    { return( ByteUtil.renderShort( ((Short)this.value).shortValue() ) ); }

	    if ( this.value instanceof InetAddress )
	    { return( ((InetAddress)this.value).getAddress() ); }

	    if ( this.value instanceof Date )
	    { return( ByteUtil.renderLong( ((Date)this.value).getTime() ) ); }

	    throw new AttributeException( "Cannot convert " + value.getClass().getName() + " to byte array" );
	}
	else
	{ return( ArrayUtil.EMPTY_BYTE_ARRAY ); }
    }
}
