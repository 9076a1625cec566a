/*
 * Holds one node of a tree: header fields (type, name, id, class, namespace, timestamp, sequence),
 * a map of named Attribute values and an ordered list of child capsules, with typed getters that
 * throw DataCapsuleException when the stored type differs. Most writes funnel into putAttribute,
 * which enforces read-only flags, NaN and infinity rules, watch tracking and listener events,
 * while parse and clone fill the map directly. parse turns an XmlFrame into this node, mapping
 * ATTRIBUTE elements to attributes and other elements to children built by createCapsule, which
 * can instantiate a same-named class in the package by reflection; toIndentedXML and the read,
 * load and save helpers carry the tree to and from XML text. update, merge, join and sync copy
 * another capsule into this one using matches and CapsuleComparator, while attribute slots
 * describe required types and defaults for isValid, setDefaults and createCapsule().
 */
package com.minozo.capsule;

import com.minozo.eval.Evaluator;
import com.minozo.util.INamable;
import com.minozo.util.ISO8601;
import com.minozo.util.StreamUtil;
import com.minozo.util.StringUtil;
import com.minozo.util.UriUtil;
import com.minozo.xml.XmlException;
import com.minozo.xml.XmlFrame;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Implements Comparable by type name only, Serializable with the listener list left out, and
 * Cloneable through a clone that builds a new instance rather than calling Object.clone.
 */
public class DataCapsule
   implements Cloneable,
              Serializable,
              Comparable,
              INamable,
              ICapsulated {
    static final long serialVersionUID = 117L;

    /**
     * Free text that is only stored and returned by its accessors; it is not written to XML, not
     * copied by clone or the copy constructor, and not compared by equals.
     */
    private String templateDescription = null;
    /**
     * Header fields written as the id, name, stamp and class XML attributes, with namespace as the
     * element prefix; a null value means that XML attribute or prefix is left out.
     */
    protected String identifier = null;
    protected String capsuleName = null;
    protected Date timestamp = null;
    protected String namespace = null;
    /**
     * Element name and capsule type; setType and parse replace null with "DataCapsule". The header
     * setters synchronize on whatever String this field holds, so the monitor changes each time
     * setType or parse reassigns it.
     */
    protected String nodename = "DataCapsule";
    protected String classname = null;
    /**
     * Set by add, setParent and parse; read by inherited attribute lookups, getDepth, getRoot,
     * getPath, getSiblings and by structure events, which bubble up through it. Clearing it in
     * reset does not take this capsule out of the former parent's children.
     */
    protected DataCapsule parent = null;
    /**
     * Attribute name to Attribute. HashMap order is arbitrary, which is why toIndentedXML sorts
     * the names before writing.
     */
    protected HashMap attribute = new HashMap();
    /**
     * Child capsules in insertion order, which is also the order they are written to XML; add does
     * not check for duplicates, so the same child can appear more than once.
     */
    protected Vector children = new Vector(5);
    /**
     * Set by watch() and not cleared anywhere in this class; while set, updating an existing
     * attribute through putAttribute calls its watch and marks the capsule modified.
     */
    private Boolean watch = Boolean.FALSE;
    /**
     * Sticky change flag: set by putAttribute while watching or cached by isModified, and reset
     * only by clearModified.
     */
    private Boolean modified = Boolean.FALSE;
    /**
     * Created lazily by addCapsuleListener. Every fire method and its callers check for null, so a
     * capsule without listeners, including a freshly deserialized one since the field is
     * transient, sends no events of its own.
     */
    private transient Vector listeners = null;
    /**
     * Attribute slots keyed by slot name, created lazily by addAttributeSlot; they supply required
     * flags, expected types and default values to isValid, setDefaults and createCapsule().
     */
    private Hashtable slots = null;
    /**
     * Message from the last isValid call that failed; isValid sets it back to null when it passes.
     */
    private String validationError = null;
    /**
     * Long.MIN_VALUE marks "no sequence": toIndentedXML then omits the seq attribute and update
     * does not copy it.
     */
    private long sequence = Long.MIN_VALUE;
    /**
     * When true, getAttribute(name) and every getter built on it fall back to the parent chain;
     * contains and getAttributeCount still look only at this capsule.
     */
    private boolean inheriting = false;
    
    /**
     * XML attribute names shared by parse and toIndentedXML, so reading and writing use the same
     * keys.
     */
    public final static String Q_NAME = "name";
    public final static String Q_CLASS = "class";
    public final static String Q_SEQ = "seq";
    public final static String Q_ID = "id";
    public final static String Q_STAMP = "stamp";

    public DataCapsule() {
        nodename = "DataCapsule";
    }
    
    /**
     * Builds a capsule of type "Properties" whose nested Properties values become child capsules;
     * populate does the mapping.
     */
    public DataCapsule(Properties props) {
        nodename = "Properties";
        populate(props);
    }

    /**
     * Creates a copy of a DataCapsule
     *
     */
     public DataCapsule(DataCapsule capsule) {
         // Copies the header fields but not parent, listeners, watch state, inheriting flag,
         // validation error or template description; the timestamp Date object is shared with the
         // source rather than copied.
         this.namespace = capsule.namespace;
         this.nodename = capsule.nodename;
         this.capsuleName = capsule.capsuleName;
         this.timestamp = capsule.timestamp;
         this.classname = capsule.classname;
         this.sequence = capsule.sequence;
         this.identifier = capsule.identifier;

        // Any exception in the deep copy stops copying at that point and is only printed, so the
        // new capsule can end up partly filled.
        try {
            // clone children
            Enumeration e = capsule.children.elements();
            while (e.hasMoreElements()) {
                DataCapsule child = (DataCapsule) e.nextElement();
                // Each child is copied recursively, and add sets the copy's parent to this new
                // capsule.
                this.add(new DataCapsule(child));
            }

            // clone attributes
            java.util.Iterator keys = capsule.attribute.keySet().iterator();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                Attribute attr = (Attribute) capsule.attribute.get(key);
                // Goes through putAttribute(Attribute), which rejects a null value and stores the
                // name, value, writability and unit into a new Attribute here.
                this.putAttribute(new Attribute(attr));
            }

            // clone attribute slots
            Iterator it = capsule.attributeSlotIterator();
            while (it.hasNext()) {
                // Each slot is copied with the AttributeSlot copy constructor, so the two capsules
                // do not share slot objects.
                this.addAttributeSlot(new
                                      AttributeSlot((AttributeSlot) it.next()));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
     }
    /**
     * Creates a DataCapsule by parsing the given XML string
     *
     * @param xml String:  the XML to parse, may be null
     */
    public DataCapsule(String xml) {
        this();
        // A null string leaves an empty capsule of type "DataCapsule"; malformed XML surfaces from
        // parse as IllegalArgumentException.
        if (xml != null) {
            parse(null, xml);
        }
    }

    public DataCapsule(XmlFrame xml) {
        this();
        // parse rejects a null or incomplete frame with IllegalArgumentException, so this
        // constructor does too.
        parse(xml);
    }
    
    public Object clone() {
         // Deep copy on a fresh instance: headers are copied and children and attributes are
         // cloned, while parent, listeners, watch state, inheriting flag and template description
         // start at their defaults.
         DataCapsule retval = new DataCapsule();
         retval.namespace = this.namespace;
         retval.nodename = this.nodename;
         retval.capsuleName = this.capsuleName;
         retval.classname = this.classname;
         retval.sequence = this.sequence;
         retval.identifier = this.identifier;

         // Date is mutable, so the clone gets its own instance.
         if (this.timestamp != null)
             retval.timestamp = new Date(timestamp.getTime());

         for (Enumeration e = this.children.elements(); e.hasMoreElements(); ) {
             // Cloned children go straight into the vector instead of through add, so their parent
             // field stays null and no structure event fires.
             retval.children.add(((DataCapsule)e.nextElement()).clone());
         }

         for (Iterator it = this.attribute.values().iterator(); it.hasNext(); ) {
             Attribute attr = (Attribute)((Attribute)it.next()).clone();
             // Each Attribute clone is keyed by its own name field.
             retval.attribute.put(attr.name, attr);
         }

         for (Iterator it = this.attributeSlotIterator(); it.hasNext(); ) {
             // Slots are added as they are, so unlike the copy constructor the clone and the
             // original share the same AttributeSlot objects.
             retval.addAttributeSlot((AttributeSlot)it.next());
         }

         return retval;
    }


    /**
     * Orders by type name only, so two capsules of the same type compare as 0 whatever their
     * contents. A null argument gives 1, a null type on this side gives -1, and a non-DataCapsule
     * argument throws ClassCastException; type "Alpha" against "Beta" gives a negative result.
     */
    public int compareTo (Object o) {
        return  (o == null) ? 1 : (nodename == null) ?
                                  - 1 : nodename.compareTo(((DataCapsule) o)
                                  .nodename);
    }

    public boolean equals (Object obj) {
        // Equality covers the timestamp in milliseconds, the id, name, namespace and type strings,
        // the attribute and child counts, the children and the attribute values; the class name,
        // sequence, slots and parent of this capsule are not compared.
        if (obj == null || !(obj instanceof DataCapsule))
            return false;

        DataCapsule data = (DataCapsule) obj;
        
        // Timestamps must be both null or hold the same millisecond value.
        if (timestamp != null) {
            if (data.getTimestamp() == null)
                return false;
            
            if (timestamp.getTime() != data.getTimestamp().getTime())
                return false;
        }
        else if (data.getTimestamp() != null)
            return false;

        // StringUtil.stringsEqual decides header equality; the attribute counts must match exactly
        // before the value checks below.
        if (!(StringUtil.stringsEqual(identifier, data.identifier) && 
              StringUtil.stringsEqual(capsuleName, data.capsuleName) 
              && StringUtil.stringsEqual(namespace, data.namespace) 
              && StringUtil.stringsEqual(nodename, data.nodename)
              && attribute.size() == data.attribute.size()))
            return false;

        // Child order does not matter: children are paired by header below, not by position.
        if (data.getChildCount() != children.size())
            return false;

        // every child has to equal each child of obj with the same type, name, id, class and namespace
        for (Iterator pi = children.iterator(); pi.hasNext(); ) {
            DataCapsule child = (DataCapsule) pi.next();
            for (Iterator si = data.getChildIterator();
                 si.hasNext(); ) {
                DataCapsule cousin = (DataCapsule) si.next();
                // Children are paired on type, name, id, class and namespace, with nulls passed
                // through StringUtil.notNull; every pair that agrees on all five must also be
                // equal. A child with no such counterpart in obj does not by itself make the
                // capsules unequal.
                if (StringUtil.notNull(child.getType()).equals(
                                                               StringUtil.notNull(cousin.getType())) 
                    && StringUtil.notNull(child.getName()).equals(
                                                                  StringUtil.notNull(cousin.getName()))
                    && StringUtil.notNull(child.getIdentifier()).equals(
                                                                        StringUtil.notNull(cousin.getIdentifier()))
                    && StringUtil.notNull(child.getClassName()).equals(
                                                                       StringUtil.notNull(cousin.getClassName()))
                    && StringUtil.notNull(child.getNamespace()).equals(
                                                                       StringUtil.notNull(cousin.getNamespace()))
                    && !child.equals(cousin))
                    return false;
            }
        }

        // Counts attributes here that obj lacks but that getString reports as null, such as an
        // empty string; those are tolerated, while any other attribute missing from obj makes the
        // capsules unequal.
        int num_empty = 0;
        for (java.util.Iterator keys = attribute.keySet().iterator(); keys.hasNext();) {
            String key = (String) keys.next();
    
            if (data.contains(key)) {
                // Attribute.equals decides value equality; both sides are looked up with
                // getAttribute, so each capsule's inheriting flag applies.
                if (!data.getAttribute(key).equals(getAttribute(key)))
                    return false;
            }
            else if (getString(key) != null)
                return false;
            else
                ++num_empty;
        }

        // Since the counts already match, this reverse pass runs only when some attribute was
        // tolerated as empty: with 3 attributes each and one empty one missing from obj, 3 differs
        // from 3 - 1 and obj's names are checked against this capsule.
        if (data.getAttributeCount() != attribute.size() - num_empty) {
            for (Iterator keys = data.getAttributeNameIterator();  
                 keys.hasNext(); ) {
                String key = (String) keys.next();
        
                if (contains(key))
                    {
                        if (!data.getAttribute(key).equals(getAttribute(key)))
                            return false;
                    }
                else if (data.getString(key) != null)
                    return false;
            }  
        }
        return true;
    }

    public void putAttribute (String key, Object value, boolean writable, String units)
         throws AttributeException
    {
        // A null key throws. For an existing key a read-only attribute throws whatever the value,
        // a null or NaN value removes it and an infinite Float or Double throws; for a new key a
        // null value stores nothing.
        if (key == null)
            throw new AttributeException("Attribute name was null");

        Object oldvalue = null;

        // The old value is captured first so listeners can receive it; it stays null for a new
        // key.
        if (attribute.containsKey(key)) {
            oldvalue = ((Attribute) attribute.get(key))
                .getValue();
            // The read-only check comes before the null test, so a read-only attribute cannot be
            // removed through putAttribute either; removeAttribute does not check the flag.
            if (!((Attribute) attribute.get(key)).isWritable())
                throw new AttributeException("Attribute \"" + key +
                                             "\" is read-only");
            if (value == null) {
                attribute.remove(key);
            }
            else
                {
                    // A NaN removes the attribute instead of storing it, and the containsKey test
                    // below then skips the update; an infinite value throws before anything
                    // changes.
                    if (value instanceof Float) {
                        if (((Float) value).isNaN()) {
                            attribute.remove(key);
                        }
                        else if (((Float) value).isInfinite()) {
                            throw new AttributeException("Infinite Float values are not supported; name='"
                                                         + key + "'");
                        }
                    }
	  
                    if (value instanceof Double) {
                        if (((Double) value).isNaN()) {
                            attribute.remove(key);
                        }
                        else if (((Double) value).isInfinite()) {
                            throw new AttributeException("Infinite Double values are not supported; name='"
                                                         + key + "'");
                        }
                    }

                    // a NaN value has removed the attribute
                    if (attribute.containsKey(key)) {
                        ((Attribute) attribute.get(key)).setValue(value);
                        // Only updates to an existing attribute flag the capsule as modified;
                        // adding a new attribute does not set the flag.
                        if (watch) {
                            ((Attribute) attribute.get(key)).watch();
                            modified = Boolean.TRUE;
                        }
                    }
                }
        }
        else if (value != null) {
            // A new attribute takes the caller's writable flag and units; for an existing key
            // these two arguments are ignored, so its writability and unit stay as they were.
            Attribute attr = new Attribute (key, value, writable, units);
            attribute.put(key, attr);
        }

        // Listeners hear about every call that gets this far, including a removal by null or NaN
        // and a null value for a key that never existed, where both old and new values are null.
        if (listeners != null)
            fireAttributeModified(key, oldvalue, value);
    }

    //-------------------------------------------------------------------------
    // putAttribute 
    //
    /**
     * Creates or updates a Value object containing the supplied value convert to an attibute object
     *                      based on the type of the supplied object.
     *
     * @param key String - name of the attribute to create
     * @param value Object - object representing the value to use for the new attribute
     * @see                     Attribute
     */
    public void putAttribute (String key, Object value)
         throws AttributeException
    {
        // Defaults to a writable attribute with no units when the key is new.
        putAttribute(key, value, true, null);
    }

    public void putAttribute (String key, Object value, boolean writable)
         throws AttributeException
    {
        putAttribute(key, value, writable, null);
    }

    public void putAttribute(String key, Object value, String units)
         throws AttributeException
    {
        putAttribute(key, value, true, units);
    }

    public void putAttribute (Attribute value)
         throws AttributeException
    {
        // Refuses a null value, so this overload cannot remove an attribute; the given Attribute
        // object is not stored itself, only its name, value, writability and unit are passed on.
        if (value == null)
            throw new AttributeException("Attribute was null");

        if (value.getName() == null)
            throw new AttributeException("Attribute name was null");

        if (value.getValue() == null)
            throw new AttributeException("Attribute value was null");

        putAttribute(value.getName(), value.getValue(), value.isWritable(),
                     value.getUnit());
    }
    
    /**
     * A syntactic sugar call for setting attributes.
     */
    public void set(String name, Object value) {
        // A null or empty name is ignored silently; any AttributeException, such as a read-only or
        // infinite value, is rethrown as an unchecked IllegalArgumentException carrying only its
        // message.
        if (name == null || name.length() <= 0)
            return;

        try {
            setAttribute(name, value);
        }
        catch (Exception ex) {
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    public void set(String name, short value) {
        set(name, new Short(value));
    }

    public void set(String name, int value) {
        set(name, new Integer(value));
    }

    public void set(String name, long value) {
        set(name, new Long(value));
    }

    /**
     * A NaN double removes an existing attribute of that name instead of storing NaN; the float
     * overload behaves the same way.
     */
    public void set(String name, double value) {
        set(name, new Double(value));
    }

    public void set(String name, float value) {
        set(name, new Float(value));
    }
    
    public void set(String name, boolean value) {
        set(name, new Boolean(value));
    }
    
    /**
     * If an attribute does not exist, then it is created.
     * If the attribute does exist, the old value becomes an array and the new
     * value is added at the end. If the value is an array, it becomes a collection within
     * a collection.
     */
    public void insert(String name, Object value) {
        // Null or empty names and null values are ignored; a value whose type Attribute cannot
        // classify is refused before anything changes.
        if (name == null || name.length() <= 0 || value == null)
            return;

        try {
            // 0 is the unsupported data type
            if (Attribute.determineType(value) == Attribute.UNKNOWN_TYPE) {
                throw new IllegalArgumentException("Can not support data type of value");
            }
        }
        catch (AttributeException ae) {
            throw new IllegalArgumentException("Can not determine data type of value");
        }


        // Looks only at this capsule's own map, ignoring the inheriting flag, so an inherited
        // attribute is not extended here; a new local one is created instead.
        Attribute attr = (Attribute) attribute.get(name);
	
        if (attr != null) {
            try {
                // if the existing type is an array,
                if (attr.getType() == Attribute.ARRAY_TYPE) 
                    {
                        // Grows the existing array by one element with reflection, keeping its
                        // component type: String[] {a, b} plus c becomes String[] {a, b, c}.
                        // Array.set throws IllegalArgumentException when the value does not fit
                        // the component type.
                        Object array = attr.getValue();
                        int length = Array.getLength(array);

                        Object newarray = Array.newInstance(array.getClass().getComponentType(),
                                                            length + 1);

                        System.arraycopy(array, 0, newarray, 
                                         0, length);

                        Array.set(newarray, length, value);

                        // Stores the grown array through putAttribute, so a read-only attribute
                        // throws and the catch below turns that into IllegalArgumentException.
                        putAttribute(attr.getName(), newarray, attr.isWritable(),
                                     attr.getUnit());
                    }
                else {
                    // A scalar becomes Object[]{old, value}. An array value is stored as a single
                    // element, which nests it. A read-only attribute keeps its type, so the put
                    // below refuses it and leaves it unchanged.
                    if (attr.isWritable())
                        attr.type = Attribute.ARRAY_TYPE;

                    Object[] newarray = new Object[2];
                    newarray[0] = attr.getValue();
                    newarray[1] = value;

                    putAttribute(attr.getName(), newarray, attr.isWritable(),
                                 attr.getUnit());
                }
            }
            catch (AttributeException ae) {
                throw new IllegalArgumentException("Can not set new value: " +
                                                   ae.getMessage());
            }
        }
        else {
            try {
                // With no existing attribute the value is stored as given; it becomes an array
                // only on the second insert.
                setAttribute(name, value);
            }
            catch (Exception ex) {
                throw new IllegalArgumentException(ex.getMessage());
            }
        }
    }
    
    /**
     * A syntactic sugar call for getting attributes
     */
    public String get(String name) {
        // Both a missing attribute and an empty string come back as null, since this delegates to
        // getString.
        return getString(name);
    }

    public String get(String name, String dflt) {
        return getString(name, dflt);
    }
    
    /**
     * Sets the value of the named attribute to the given value guessing the type to set.
     */
    public void setAttribute (String name, Object value)
         throws AttributeException {
        // New attributes created here are writable with no units; for an existing key putAttribute
        // keeps the old writability and unit.
        putAttribute(name, value, true, null);
    }

    public void setAttribute (String name, Object value, boolean writable)
         throws AttributeException
    {
        putAttribute(name, value, writable, null);
    }

    public Attribute getAttribute (String name) {
        // The capsule's inheriting flag decides whether parents are searched.
        return getAttribute(name, inheriting);
    }
  
    public Attribute getAttribute (String name, boolean inherit) {
        // Search order is this capsule first, then each ancestor nearest first; a match on an
        // ancestor returns that ancestor's own Attribute object, so changing it changes the
        // ancestor. A child without "color" whose parent has "color" gets the parent's attribute.
        Attribute retval = (Attribute) attribute.get(name);
        if (inherit && retval == null && parent != null) {
            return parent.getAttribute(name, inherit);
        }
        return (Attribute) attribute.get(name);
    }

    /**
     * Gets a read-only attribute slot
     */
    public AttributeSlot getAttributeSlot(String name) 
    {
        AttributeSlot slot = null;
        if (slots != null) {
            // Reads under the slots lock; null when no slots exist or none has this name.
            synchronized (slots) {
                slot = (AttributeSlot) slots.get(name);
            }
        }

        return slot;
    }

    /**
     * Returns the value of named attribute as a String object.
     *
     * @param name  String - the name of the attribute containing the desired object
     * @return                      String - null if the attribute does not exist or is an empty string
     * @see                     Attribute
     */
    public String getString(String name) {
        return getString(name, null);
    }

    /**
     * Returns the value of named attribute as a String object.  This is
     * an error safe method and will return the default if the attribute does not
     * exist or if it is an empty string.
     *
     * @param name  String - the name of the attribute containing the desired object
     * @return                      String - the default if the attribute does not exist or is a zero length string
     * @see                     Attribute
     */
    public String getString(String name, String deflt) {
        // A null name, a missing attribute and an empty STRING_TYPE value all yield the default;
        // any other value goes through Attribute.getStringValue. With default "x", a stored ""
        // gives "x" while a stored "0" gives "0".
        if (name == null)
            return deflt;

        Attribute attr = getAttribute(name);
        if (attr != null) {
            if (attr.getType() == Attribute.STRING_TYPE
                &&  ((String) attr.getValue()).length() == 0)
                return deflt;
            else
                return attr.getStringValue();
        }

        return deflt;
    }

    /**
     * Returns the value of named attribute as a long object.
     *
     * @param name  String - name of the attribute to return
     * @exception DataCapsuleException.
     *                      
     * @return                          long value
     * @see                             Long
     */
    public long getLong(String name)
         throws DataCapsuleException
    {
        // Only LONG_TYPE is accepted; an INTEGER_TYPE or SHORT_TYPE attribute is not widened and
        // throws, as do a null name and a missing attribute.
        if (name == null)
            throw new DataCapsuleException("Attribute name was null");

        Attribute attr = getAttribute(name);

        if (attr != null) {
            if (attr.getType() == Attribute.LONG_TYPE) {
                try {
                    return ((Long) attr.getValue()).longValue();
                }
                catch (Exception e) {
                    throw new DataCapsuleException(e);
                }
            }
            else
                throw new DataCapsuleException("Attribute '" + name +
                                               "' is not a Long data type");
        }
        else
            throw new DataCapsuleException("Attribute '" + name +
                                           "' does not exist");
    }

    /**
     * Returns the value of named attribute as a URI object.
     */
    public URI getURI(String name)
         throws DataCapsuleException {
        // Unlike getLong, a null name or missing attribute returns null; only a wrong type throws.
        if (name != null) {
            Attribute attr = getAttribute(name);

            if (attr != null) {
                if (attr.getType() == Attribute.URI_TYPE) {
                    try {
                        return (URI) attr.getValue();
                    }
                    catch (Exception e) {
                        throw new DataCapsuleException(e);
                    }
                }
                else
                    throw new DataCapsuleException("Attribute '" + name +
                                                   "' is not a URI data type");
            }
        }

        return null;
    }


    /**
     * Return the internal byte array of the named element.  This will
     * raise an exception if the element does not contain byte information
     *
     * @param name  String - the name of the named element
     * @exception DataCapsuleException  
     * @return   byte[]
     */
    public byte[] getBytes(String name)
         throws DataCapsuleException {
        if (name == null) {
            throw new DataCapsuleException("Attribute name was null");
        }

        Attribute attr = getAttribute(name);

        if (attr != null) {
            // Conversion to bytes is left to Attribute.getBytes, whose AttributeException is
            // rewrapped with its message and cause.
            try {
                return attr.getBytes();
            }
            catch (AttributeException e) {
                throw new DataCapsuleException(e.getMessage(), e);
            }
        }
        else
            throw new DataCapsuleException("No attribute with the name of '" +
                                           name + "' exists");
    }

    /**
     * Returns the value of named attribute as an int object.
     *
     * @param name  String - the name of the named element
     * @exception DataCapsuleException  
     * @return   int
     */
    public int getInt(String name)
         throws DataCapsuleException {
        // A null name, missing attribute or other type throws rather than returning a default.
        if (name == null)
            throw new DataCapsuleException("Attribute name was null");

        Attribute attr = getAttribute(name);

        if (attr != null) {
            if (attr.getType() == Attribute.INTEGER_TYPE) {
                try {
                    return ((Integer) attr.getValue()).intValue();
                }
                catch (Exception e) {
                    throw new DataCapsuleException(e);
                }
            }
            else if (attr.getType() == Attribute.LONG_TYPE) {
                try {
                    long val = ((Long) attr.getValue()).longValue();

                    // LONG_TYPE values are narrowed only when they fit: 42L returns 42, while
                    // 3000000000L throws. That range exception is thrown inside the try, so the
                    // catch below wraps it in a second DataCapsuleException.
                    if (val <= Integer.MAX_VALUE && val >= Integer.MIN_VALUE)
                        return (int) val;
                    else
                        throw new
                                DataCapsuleException("Attribute '" + name +
                                                     "' is not an Integer data type nor in the range of an integer");
                }
                catch (Exception e) {
                    throw new DataCapsuleException(e);
                }
            }
            else
                throw new DataCapsuleException("Attribute '" + name +
                                               "' is not an Integer data type");
        }
        else
            throw new DataCapsuleException("Attribute '" + name +
                                           "' does not exist");
    }

    public short getShort (String name)
         throws DataCapsuleException
    {
        if (name == null)
            throw new DataCapsuleException("Attribute name was null");

        Attribute attr = getAttribute(name);

        if (attr != null) {
            // Accepts SHORT, INTEGER or LONG types and narrows the wider two only within
            // Short.MIN_VALUE to Short.MAX_VALUE: an Integer 40000 exceeds 32767 and throws, while
            // 300 returns 300. Range errors are rewrapped by the surrounding catch as in getInt.
            if (attr.getType() == Attribute.SHORT_TYPE) {
                try {
                    return ((Short) attr.getValue()).shortValue();
                }
                catch (Exception e) {
                    throw new DataCapsuleException(e);
                }
            }
            else if (attr.getType() == Attribute.INTEGER_TYPE) {
                try {
                    int val = ((Integer) attr.getValue()).intValue();

                    if (val <= Short.MAX_VALUE && val >= Short.MIN_VALUE)
                        return (short) val;
                    else
                        throw new
                                DataCapsuleException("Attribute '" + name +
                                                     "' is not a Short data type nor in the range of a short");
                }
                catch (Exception e) {
                    throw new DataCapsuleException(e);
                }
            }
            else if (attr.getType() == Attribute.LONG_TYPE) {
                try {
                    long val = ((Long) attr.getValue()).longValue();

                    if (val <= Short.MAX_VALUE && val >= Short.MIN_VALUE)
                        return (short) val;
                    else
                        throw new
                                DataCapsuleException("Attribute '" + name +
                                                     "' is not a Short data type nor in the range of a short");
                }
                catch (Exception e) {
                    throw new DataCapsuleException(e);
                }
            }
            else
                throw new DataCapsuleException("Attribute '" + name +
                                               "' is not an short data type");
        }
        else
            throw new DataCapsuleException("Attribute '" + name +
                                           "' does not exist");
    }

    /**
     * Get a TCP/IP style IP Address
     */
    public InetAddress getIP(String name)
         throws DataCapsuleException {
        if (name == null)
            throw new DataCapsuleException("Attribute name was null");

        Attribute attr = getAttribute(name);

        if (attr != null) {
            // Only IP_TYPE is accepted; no conversion from a string form happens here.
            if (attr.getType() == Attribute.IP_TYPE) {
                try {
                    return (InetAddress) attr.getValue();
                }
                catch (Exception e) {
                    throw new DataCapsuleException(e);
                }
            }
            else
                throw new DataCapsuleException("Attribute '" + name +
                                               "' is not an InetAddress data type");
        }
        else
            throw new DataCapsuleException("Attribute '" + name +
                                           "' does not exist");
    }

    /**
     * Returns the value of named attribute as a boolean object.
     *
     * @param name  String - the name of the named element
     * @exception DataCapsuleException  
     * @return   boolean
     */
    public boolean getBoolean(String name)
         throws DataCapsuleException {
        // A null name or missing attribute returns false, so callers cannot tell absence from a
        // stored false; only a non-Boolean type throws.
        if (name != null) {
            Attribute attr = getAttribute(name);

            if (attr != null) {
                if (attr.getType() == Attribute.BOOLEAN_TYPE) {
                    try {
                        return ((Boolean) attr.getValue()).booleanValue();
                    }
                    catch (Exception e) {
                        throw new DataCapsuleException(e);
                    }
                }
                else
                    throw new DataCapsuleException("Attribute '" + name +
                                                   "' is not a Boolean data type");
            }
        }

        return false;
    }

    //-------------------------------------------------------------------------
    // getArray 
    //
    /**
     * Returns the value of named attribute as a array object or null if
     * the attribute does not exist. If the attribute is not of type array,
     * but exists, then an array with the attribute appear as the only
     * member of the array.
     *
     * @param name  String - the name of the attribute
     * @return                      Object[]
     * @see                     Array
     */
    public Object[] getArray (String name)
         throws DataCapsuleException
    {
        if (name == null)
            throw new DataCapsuleException("Attribute name was null");

        Attribute attr = getAttribute(name);

        if (attr == null) {           
            return null;
        }

        // An ARRAY_TYPE value is cast to Object[]; an array of primitives such as int[] fails that
        // cast, which is rewrapped as DataCapsuleException.
        if (attr.getType() == Attribute.ARRAY_TYPE) {
            try {
                return (Object[]) attr.getValue();
            }
            catch (Exception e) {
                throw new DataCapsuleException(e);
            }
        }

        // Any other single value is wrapped as a one-element array, so an Integer 5 comes back as
        // {5}.
        if (attr.getValue() != null) {
            Object retval[] = 
            {
                attr.getValue()
            }
            ;
            return retval;
        }
        else {
            return null;
        }
    }

    //-------------------------------------------------------------------------
    // getMap 
    //
    /**
     * Returns the value of named attribute as a map of attributes.
     *
     * @param name  String - the name of the attribute
     * @return                      Map
     * @see     Map
     */
    public Map getMap(String name)
         throws DataCapsuleException {
        // A null name or wrong type throws, but a missing attribute returns null.
        if (name == null)
            throw new DataCapsuleException("Attribute name was null");

        Attribute attr = getAttribute(name);

        if (attr != null) {
            if (attr.getType() == Attribute.MAP_TYPE) {
                try {
                    return (Map) attr.getValue();
                }
                catch (Exception e) {
                    throw new DataCapsuleException(e);
                }
            }
            else
                throw new DataCapsuleException("Attribute '" + name +
                                               "' is not a Map data type");
        }

        return null;
    }

    //-------------------------------------------------------------------------
    // getDate 
    //
    /**
     * Returns the value of named attribute as a Date.
     *
     * @param name  String - the name of the attribute
     * @return                      Date
     * @see     Date
     */
    public java.util.Date getDate(String name)
         throws DataCapsuleException
    {
        // A null name or missing attribute returns null; only a non-Date type throws.
        if (name != null) {
            Attribute attr = getAttribute(name);

            if (attr != null) {
                if (attr.getType() == Attribute.DATE_TYPE) {
                    try {
                        return (java.util.Date) attr.getValue();
                    }
                    catch (Exception e) {
                        throw new DataCapsuleException(e);
                    }
                }
                else
                    throw new DataCapsuleException("Attribute '" + name +
                                                   "' is not a Date data type");
            }
        }

        return null;
    }

    public Object getAttributeValue(String name) {
        // Returns the raw stored object or null, following the inheriting flag; no type check is
        // made.
        Attribute attr = getAttribute(name);
        if (attr != null) {
            return attr.getValue();
        }
        return null;
    }

    public int getAttributeCount() {
        // Counts only this capsule's own attributes, not inherited ones.
        return attribute.size();
    }

    public int getChildCount() {
        return children.size();
    }

    //-------------------------------------------------------------------------
    // getAttributeIterator 
    //
    /**
     * Returns an iterator to iterate over all attribute objects
     *
     * @return                      Iterator
     * @see                     Iterator
     */
    public java.util.Iterator getAttributeIterator() {
        // Iterates the live map values, so putting or removing attributes during the loop causes
        // ConcurrentModificationException; the order is not defined.
        return attribute.values().iterator();
    }

    //-------------------------------------------------------------------------
    // getAttributeNameIterator 
    //
    /**
     * Returns an iterator to iterate over all attribute names
     *
     * @return                      Iterator
     * @see                     Iterator
     */
    public java.util.Iterator getAttributeNameIterator() {
        return attribute.keySet().iterator();
    }

    /** 
     * Returns a name list the attribute names
     * @return an array of attribute names
     */
    public String[] getAttributeNames() {
        // Names come from each Attribute and follow HashMap order; toIndentedXML sorts them before
        // writing.
        String names[] = new String[attribute.size()];
        int index = 0;
        for (Iterator ai = attribute.values().iterator(); ai.hasNext(); ) {
            names[index++] = ((Attribute) ai.next()).getName();
        }
        return names;
    }

    //-------------------------------------------------------------------------
    // getChildIterator 
    //
    /**
     * Returns an iterator to iterate over all children of this DataCapsule
     *
     * @return                      Iterator
     * @see                         Iterator
     */
    public java.util.Iterator getChildIterator() {
        // Iterator over the live child vector, so removing through it removes children from this
        // capsule.
        return children.iterator();
    }

    //-------------------------------------------------------------------------
    // getChildIterator 
    //
    /**
     * Returns an iterator to iterate over all children that match the given type
     *
     * @param type String - the desired type to include in the iteration
     * @return                      Iterator
     * @see                     Iterator
     */
    public java.util.Iterator getChildIterator(String type) {
        // "*" returns the live iterator; any other type is matched exactly against each direct
        // child's type and the matches are copied into a new vector, so the result does not change
        // when children change afterwards.
        if ("*".equals(type))
            return getChildIterator();

        Vector retval = new Vector();

        for (Enumeration e = children.elements(); e.hasMoreElements(); ) {
            DataCapsule capsule = (DataCapsule) e.nextElement();

            if (capsule.getType().equals(type) || type.equals("*")) {
                retval.add(capsule);
            }
        }

        return retval.iterator();
    }

    public DataCapsule getChild(String type) {
        // Returns the first direct child whose type equals the argument, in insertion order, or
        // null; grandchildren are not searched. addChildAtPath uses this to find each path step.
        for (Enumeration e = children.elements(); e.hasMoreElements(); ) {
            DataCapsule capsule = (DataCapsule) e.nextElement();
            if (capsule.getType().equals(type))
                return capsule;
        }
        return null;
    }

    public java.util.Iterator getNamedChildIterator(String name) {
        Vector retval = new Vector();
        for (Enumeration e = children.elements(); e.hasMoreElements(); ) {
            DataCapsule capsule = (DataCapsule) e.nextElement();

            // A null argument selects children whose type is null, not children without a name;
            // otherwise only children whose name equals the argument are returned, copied into a
            // new vector.
            if (name == null && capsule.getType() == null) {
                retval.add(capsule);
            }
            else if (capsule.getName() != null && capsule.getName()
                                                  .equals(name)) {
                retval.add(capsule);
            }
        }
        return retval.iterator();
    }

    //-------------------------------------------------------------------------
    // watch 
    //
    /**
     * sets all attibutes to turn on the watch flag
     *
     * @return                      void
     * @see                     Attribute
     */
    public synchronized void watch () {
        // Turns on watching for the attributes present now; attributes added later are not watched
        // until an update through putAttribute calls watch on them.
        watch = Boolean.TRUE;
        java.util.Iterator keys = attribute.keySet().iterator();

        while (keys.hasNext()) {
            String key = (String) keys.next();

            ((Attribute) attribute.get(key)).watch();
        }
    }

    //-------------------------------------------------------------------------
    // contains 
    //
    /**
     * Returns true if this DataCapsule contains the given name
     *
     * @param name String - the attribute name
     * @return                      boolean
     * @see                     Attribute
     */
    public boolean contains (String name) {
        // Checks only this capsule's own map, whatever the inheriting flag says.
        return attribute.containsKey(name);
    }

    public boolean contains (DataCapsule cap) {
        // Vector.contains uses equals, so this finds a child that is structurally equal to cap,
        // not only the same instance.
        return children.contains(cap);
    }

    public int getAttributeType (String name) {
        Attribute attr = getAttribute(name);
        if (attr != null)
            return attr.getType();
        // -1 stands for a missing attribute.
        return -1;
    }

    //-------------------------------------------------------------------------
    // clearAttributes 
    //
    /**
     * removes all attributes from the DataCapsule
     *
     * @return                      void
     * @see                     Attribute
     */
    public void clearAttributes () {
        // Clears only attributes: children, slots, headers and the modified flag are left as they
        // are.
        attribute.clear();

        if (listeners != null)
            fireAttributesCleared();
    }

    //-------------------------------------------------------------------------
    // setIdentifier 
    //
    /**
     * Set the identifier of the data capsule if one exists
     *
     * @param id String - identifying string
     * @return                      void
     * @see                     Attribute
     */
    public void setIdentifier (String id) {
        // Each header setter changes its field while holding the nodename lock and then tells
        // listeners, passing the old and new values under a key such as "id", "name", "type",
        // "classname" or "namespace".
        synchronized (nodename) {
            Object oldvalue = identifier;

            identifier = id;

            if (listeners != null)
                fireCapsuleModified("id", oldvalue, id);
        }
    }

    //-------------------------------------------------------------------------
    // getIdentifier 
    //
    /**
     * Get the identifier
     *
     * @return                      String - identifying string or null
     * @see                     Attribute
     */
    public String getIdentifier()
    { return identifier; }

    //-------------------------------------------------------------------------
    // setName 
    //
    /**
     * Set the name of the data capsule
     *
     * @param name String - name of the capsule without the path.
     * @return                      void
     * @see                     Attribute
     */
    public void setName (String name) {
        synchronized (nodename) {
            Object oldvalue = capsuleName;

            capsuleName = name;

            if (listeners != null)
                fireCapsuleModified("name", oldvalue, name);
        }
    }

    //-------------------------------------------------------------------------
    // getName 
    //
    /**
     * Returns the current name of the capsule
     *
     * @return                      String - name or null if not nammed
     * @see                     Attribute
     */
    public String getName()
    { return capsuleName; }

    //-------------------------------------------------------------------------
    // setTimestamp 
    //
    /**
     * Sets the time the capsule was created or last modified to the current time
     *
     * @return                      void
     * @see                     Attribute
     */
    public void setTimestamp()
    { setTimestamp(new Date()); }

    //-------------------------------------------------------------------------
    // setTimestamp 
    //
    /**
     * Sets the time the capsule was created or last modified to the supplied Date.
     * If the time is set to null, the capsule will not persist the time in XML.
     *
     * @return                      void
     * @see                     Date
     */
    public void setTimestamp (Date date) {
        // Stores its own copy so later changes to the caller's Date do not alter the capsule; null
        // means no stamp attribute is written.
        if (date != null)
            timestamp = new Date(date.getTime());
        else
            timestamp = null;
    }

    //-------------------------------------------------------------------------
    // getTimestamp 
    //
    /**
     * Return the internal timestamp of the capsule or null if the timestamp does not exist
     *
     * @return Date date of the creation or last modification time.  Will be null if the time is not set.
     * @see                     Date
     */
    public Date getTimestamp() {
        // Returns a copy, so callers cannot change the stored timestamp through it.
        if (timestamp != null)
            return new Date(timestamp.getTime());

        return timestamp;
    }

    //-------------------------------------------------------------------------
    // getISOTimestamp 
    //
    /**
     * Returns the internal timestamp of the capsule in ISO8601 format
     *
     * @return                      String - in ISO8601 format
     *
     */
    public String getISOTimestamp() {
        // Same ISO8601 basic form that toIndentedXML writes in the stamp attribute.
        if (timestamp != null)
            return ISO8601.toBasic(timestamp);

        return null;
    }

    //-------------------------------------------------------------------------
    // hasName 
    //
    /**
     * Returns true if the instance has been named
     *
     * @return                      boolean
     *
     */
    public boolean hasName() {
        if (capsuleName != null)
            return true;

        return false;
    }

    //-------------------------------------------------------------------------
    // setNodename 
    //
    /**
     * Set the type of the capsule <node>....</node> or <name node>....</name>
     *
     * @param name String - node type
     * @return                      void
     * @see                     Attribute
     */
    public void setNodename(String name) { setType(name); }

    //-------------------------------------------------------------------------
    // setType 
    //
    /**
     * Set the type of the capsule <node>....</node> or <name node>....</name>
     *
     * @param name String - node type
     * @return                      void
     * @see                     Attribute
     */
    public void setType(String name) {
        // Locks on the String being replaced; a null type becomes "DataCapsule", and listeners
        // receive the type actually stored.
        synchronized (nodename) {
            Object oldvalue = nodename;

            nodename = name;

            if (nodename == null) {
                nodename = "DataCapsule";
            }

            if (listeners != null)
                fireCapsuleModified("type", oldvalue, nodename);
        }
    }

    //-------------------------------------------------------------------------
    // getNodename 
    //
    /**
     * Returns the current type of the capsule
     *
     * @return                      String - name
     * @see                     Attribute
     */
    public String getNodename()
    { return getType(); }

    public String getType()
    { return nodename; }

    //-------------------------------------------------------------------------
    // setClassName 
    //
    /**
     * Sets the name of the class that created this object so it can
     * be recreated later if needed.
     *
     * @param name String - class name
     * @return                      void
     * @see                     Attribute
     */
    public void setClassName (String name) {
        synchronized (nodename) {
            Object oldvalue = classname;

            classname = name;

            if (listeners != null)
                fireCapsuleModified("classname", oldvalue, classname);
        }
    }

    //-------------------------------------------------------------------------
    // getClassName 
    //
    /**
     * Get the name of the class that created this object
     *
     * @return                      String - class name
     * @see                     Class
     */
    public String getClassName()
    { return classname; }

    //-------------------------------------------------------------------------
    // setNamespace 
    //
    /**
     * Set the namespace for the object.  Namespaces are only used in XML files
     *
     * @param name String - the namespace name
     * @return                      void
     * @see                     Attribute
     */
    public void setNamespace(String name) {
        synchronized (nodename) {
            Object oldvalue = namespace;

            namespace = name;

            if (listeners != null)
                fireCapsuleModified("namespace", oldvalue, namespace);
        }
    }

    //-------------------------------------------------------------------------
    // getNamespace 
    //
    /**
     * Get the namespace for the object.  Namespaces are only used in XML files
     *
     * @return                      String - namespace
     * @see                     Attribute
     */
    public String getNamespace()
    { return namespace; }

    //-------------------------------------------------------------------------
    // reset 
    /**
     * Reset the capsule to its orignial construction state
     */
    public void reset () {
        // Clears id, sequence, class, name, parent, timestamp, attributes and children but keeps
        // the type, namespace, slots, listeners, watch state and inheriting flag. Detached
        // children keep their parent pointer to this capsule.
        identifier = null;
        sequence = Long.MIN_VALUE;
        classname = null;
        capsuleName = null;
        parent = null;
        timestamp = null;
        attribute.clear();
        children.clear();

        // A single reset event is sent instead of per-field events.
        if (listeners != null)
            fireCapsuleReset();
    }

    //-------------------------------------------------------------------------
    // isModified 
    //
    /**
     * Returns true if any attribute in this capsule has changed
     *
     * @return                      boolean
     * @see                     Attribute
     */
    public synchronized boolean isModified() {
        // Reports changes only while watching; a true result is cached in the modified flag until
        // clearModified.
        if (watch) {
            if (modified)
                return true;

            java.util.Iterator keys = attribute.keySet().iterator();

            while (keys.hasNext()) {
                String key = (String) keys.next();

                if (((Attribute) attribute.get(key)).isModified()) {
                    modified = Boolean.TRUE;
                    return true;
                }
            }
        }

        return false;
    }

    public boolean matches(DataCapsule primary) {
        if (primary == null)
            return false;

        // Matching needs equal types. A name here must equal the other's name, while an unnamed
        // capsule here accepts any name; likewise an id here must equal the other's id, while no
        // id here accepts any id. So {item, no name, no id} matches {item, "a", "7"}, but {item,
        // "a"} does not match {item, "b"}.
        if (nodename.equals(primary.getType())) {
            if (capsuleName != null) {
                if (primary.getName() != null && capsuleName.equals(primary.getName())) {
                    if (identifier != null) {
                        if (primary.getIdentifier() != null && identifier.equals(primary.getIdentifier()))
                            return true;
                        return false;
                    }
                    else
                        return true;
                }
                return false;
            }
            else if (primary.getName() == null) {
                if (identifier != null) {
                    if (primary.getIdentifier() != null) {
                        if (identifier.equals(primary.getIdentifier()))
                            return true;
                        return false;
                    }
                    return false;
                }
                else
                    return true;
            }
            else if (identifier != null) {
                if (primary.getIdentifier() != null) {
                    return (identifier.equals(primary.getIdentifier()));
                }
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Update sets the values contained in the DataCapsule into this instance.
     * If a key exists in this instance, but not in the DataCapsule, then it is
     * not removed. If the key exists in this instance and in the DataCapsule,
     * then this instance's attribute value is replaced by DataCapsule's, unless it is read-only.
     * Children are updated from the children of the DataCapsule with the same 'type'.
     */
    public boolean update(DataCapsule primary) {
        // Copies from primary only when matches passes. A non-null name, id, timestamp and class
        // and a set sequence are copied, but type and namespace are not; only attributes already
        // present here are refreshed, and children are refreshed from primary's children of the
        // same type. Nothing is added or removed here; join and sync do that.
        if (primary == null)
            return false;

        if (!this.matches(primary))
            return false;

        if (primary.getName() != null)
            setName(primary.getName());

        if (primary.getIdentifier() != null)
            setIdentifier(primary.getIdentifier());

        if (primary.sequence != Long.MIN_VALUE)
            setSequence(primary.getSequence());

        if (primary.getTimestamp() != null)
            setTimestamp(primary.getTimestamp());

        if (primary.getClassName() != null)
            setClassName(primary.getClassName());

        // The name list is a snapshot taken before any puts, so only attributes that existed here
        // at the start are considered.
        String names[] = getAttributeNames();

        for (int i = 0; i < names.length; i++) {
            try {
                // The lookup follows primary's inheriting flag, so a value may come from one of
                // primary's ancestors.
                Attribute attr = primary.getAttribute(names[i]);

                if (attr != null)
                    {
                        Attribute pattr = primary.getAttribute(attr
                                           .getName());

                        // For an existing key putAttribute ignores the writability and unit passed
                        // here, so this side keeps its own.
                        if (pattr != null)
                            putAttribute(pattr.getName(),
                                         pattr.getValue(),
                                         pattr.isWritable(),
                                         pattr.getUnit());
                    }
            }
            catch (AttributeException e) {
                // A read-only attribute keeps its value; the others are still updated.
            }
        }

        // Each child here looks through primary's children of the same type and stops at the first
        // one that it matches and updates from; several children here may update from the same
        // primary child.
        for (Iterator ci = this.getChildIterator(); ci.hasNext(); ) {
            DataCapsule child = (DataCapsule) ci.next();

            if (child != null) {
                Iterator pi = primary.getChildIterator(child.getType());

                while (pi.hasNext()) {
                    DataCapsule pchild = (DataCapsule) pi.next();

                    if (pchild != null) {
                        if (child.update(pchild)) {
                            break;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Similar to the update method, DataCapsule.merge(DataCapsule) changes this instance so it
     * matches the instance of the DataCapsule. Children of this instance that do not exist
     * in the DataCapsule are NOT deleted.
     *
     * @see         CapsuleComparator
     */
    public boolean merge(DataCapsule primary) {
        // join runs only after update succeeds, so a non-matching primary leaves this capsule
        // untouched.
        if (this.update(primary)) {
            this.join(primary);
            return true;
        }
        return false;
    }

    /**
     * Similar to the merge method, DataCapsule.join(DataCapsule) changes this instance so it
     * matches the instance of the DataCapsule. The assumption is made that the left hand DataCapsule
     * matches up exactly with this instance.
     */
    public boolean join(DataCapsule primary) {
        // A CapsuleComparator between this capsule and primary supplies attributes and children to
        // add, and changed children to merge into the first child here that accepts them. Any
        // exception is printed and gives false, possibly after some changes were already made.
        CapsuleComparator comparator = getCapsuleComparator(primary);
        try

        {
            if (comparator != null) {
                for (Iterator pa = comparator.getAddedAttributeIterator();
                     pa.hasNext();
                     ) {
                    Attribute pattr = (Attribute) pa.next();

                    putAttribute(pattr.getName(), pattr.getValue(),
                                 pattr.isWritable(), pattr.getUnit());
                }

                for (Iterator pi = comparator.getAddedChildrenIterator();
                     pi.hasNext(); ) {
                    // add re-points the added child's parent to this capsule; add does not copy
                    // the object.
                    DataCapsule addedChild = (DataCapsule) pi.next();
                    add(addedChild);
                }

                for (Iterator pi = comparator.getChangedChildrenIterator();
                     pi.hasNext(); ) {
                    DataCapsule changedChild = (DataCapsule) pi.next();

                    for (Iterator ci = getChildIterator(); ci.hasNext(); ) {
                        DataCapsule childNode = (DataCapsule) ci.next();

                        // merge already requires a match, so the first child here that matches the
                        // changed child takes its changes and the search stops.
                        if (childNode.merge(changedChild)) {
                            childNode.join(changedChild);
                            break;
                        }
                    }
                }
                return true;
            }
        }
        catch (Exception ex)

        {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Similar to the merge method, DataCapsule.sync(DataCapsule) changes this instance so it
     * matches the instance of the DataCapsule. However, Children of this instance that do not exist
     * in the DataCapsule are deleted.
     * @see         CapsuleComparator
     */
    public boolean sync(DataCapsule primary) {
        // Runs merge first; if that fails nothing is deleted.
        if (this.merge(primary)) {
            // A fresh comparator is built after merging, so deletions are computed against the
            // merged state; attributes and children it reports as deleted are removed here.
            CapsuleComparator comparator = getCapsuleComparator(primary);

            if (comparator != null) {
                for (Iterator da = comparator.getDeletedAttributeIterator();
                     da.hasNext();
                     ) {
                    Attribute dattr = (Attribute) da.next();

                    if (dattr != null)
                        removeAttribute(dattr.getName());
                }

                for (Iterator dc = comparator.getDeletedChildrenIterator();
                     dc.hasNext();
                     ) {
                    DataCapsule dchild = (DataCapsule) dc.next();

                    // remove finds the child by equals, so a structurally equal child here is the
                    // one removed.
                    if (dchild != null)
                        remove(dchild);
                }
            }
            return true;
        }
        return false;
    }

    //-------------------------------------------------------------------------
    // clearModified 
    //
    /**
     * resets the status of all watched attributes
     *
     * @return                      void
     * @see                     Attribute
     */
    public synchronized void clearModified () {
        // Clears the flag on each attribute and on the capsule but leaves watching on, so later
        // updates are tracked again.
        java.util.Iterator keys = attribute.keySet().iterator();

        while (keys.hasNext())
            ((Attribute) attribute.get(keys.next()))
            .isModified(false);

        modified = Boolean.FALSE;
    }

    /**
     * Parse an XMLFrame into this generic DataCapsule
     *
     * @param xmlhandler XMLFrame
     * @exception IllegalArgumentException if the XML is bad in some way.
     */
    public void parse (XmlFrame xmlhandler, String data) {
       
        try {
            // A null frame is built from data; an existing one is refilled with replace and
            // reused.
            if (xmlhandler == null) {
                xmlhandler = new XmlFrame(data);
            }
            else {
                xmlhandler.replace(data);
            }
            parse(xmlhandler);
        }
        catch (XmlException xe) {
            throw new IllegalArgumentException("XML parsing error: " +
                                               xe.getMessage());
        }
    }

    public void parse (XmlFrame xmlhandler) {
        // Reads the frame into this capsule without clearing it first: header attributes present
        // in the XML overwrite the fields, absent ones keep their values, attributes of the same
        // name are replaced and children are appended. load calls reset first for a clean read.
        try {
            if (xmlhandler == null)
                throw new IllegalArgumentException ("Unable to parse a null XML handler");

            if (!xmlhandler.isComplete())
                throw new IllegalArgumentException ("Unable to parse an incomplete XML handler:-->'" +
                                                    xmlhandler.getBuffer() + "'<--");

            // Skips leading nodes whose names start with ? or !, such as declarations, until a
            // real element is reached.
            while (xmlhandler.getName().startsWith("?") ||
                   xmlhandler.getName().startsWith("!"))
                xmlhandler.step();

            String new_id;
            // id, name and class are unescaped with StringUtil.XMLToString, the counterpart of
            // StringToXML used when writing.
            if ((new_id = xmlhandler.getAttribute(Q_ID)) != null)
                identifier = StringUtil.XMLToString(new_id);
          
            String new_seq;
            if ((new_seq = xmlhandler.getAttribute(Q_SEQ)) != null)
                try {
                    // A non-numeric seq attribute aborts the parse with an
                    // IllegalArgumentException that includes the buffer.
                    sequence = Long.parseLong(new_seq);
                }
                catch (Exception nfe) {
                    throw new IllegalArgumentException("Unable to parse sequence '" +
                                                       new_seq + "' into a number:-->'" 
                                                       + xmlhandler.getBuffer() + "'<--");
                }

            String new_name;
            if ((new_name = xmlhandler.getAttribute(Q_NAME)) != null)
                capsuleName = StringUtil.XMLToString(new_name);

            String new_stamp;
            // Parsed with ISO8601.toDate, matching the toBasic form written out.
            if ((new_stamp = xmlhandler.getAttribute(Q_STAMP)) != null)
                this.timestamp = ISO8601.toDate(new_stamp);

            String new_class;
            if ((new_class = xmlhandler.getAttribute(Q_CLASS)) != null)
                this.classname = StringUtil.XMLToString(new_class);

            // The element name becomes the type, with a missing name falling back to
            // "DataCapsule".
            if ((this.nodename = xmlhandler.getName()) == null)
                this.nodename = "DataCapsule";

            xmlhandler.step();

            // Each following element is handled in turn: names equal to ATTRIBUTE, ignoring case,
            // become attributes, and anything else becomes a child.
            if(xmlhandler.isComplete())
                {
                    do {
                        Attribute attrib = null;
                        try {
                            if (xmlhandler.getName().equalsIgnoreCase("ATTRIBUTE")) {
                                attrib = new Attribute(xmlhandler);
                                // Stored straight into the map, so read-only flags, NaN handling
                                // and listeners are bypassed; a repeated attribute name keeps the
                                // last one read.
                                attribute.put(attrib.getName(), attrib);
                            } else {
                                // XML comments are skipped
                                if (!xmlhandler.getName().equalsIgnoreCase("!--")) {
                                    // The child is rebuilt from the element's text through
                                    // createCapsule, so a class in this package named after the
                                    // element can construct it; setParent links it to this capsule
                                    // before it is appended.
                                    DataCapsule child = createCapsule(xmlhandler.toString());
                                    child.setParent(this);
                                    children.addElement(child);
                                }
                            }
                        }
                        catch (AttributeException ae) {
                            // Attribute and child errors both become IllegalArgumentException
                            // naming this node's type.
                            String nam = "";
                            if (attrib != null)
                                nam = "'" + attrib.getName() + "' ";
                            throw new IllegalArgumentException("Could not add attribute " + nam + "to this node(\"" 
                                     + this.getType() + "\"): " + ae.getMessage());
                        }
                        catch (DataCapsuleException dce) {
                            throw new IllegalArgumentException("Could not add Node \"" + xmlhandler.getName() +
                                                               "\" to this node(\"" + this.getType() + "\"): " + dce.getMessage());
                        }
                    }
                    while (xmlhandler.nextNode());
                }
        }
        catch (XmlException xe) {
            // XML errors carry the context reported by XmlException.
            throw new IllegalArgumentException("XML parsing error: " + xe.getMessage() + " context ===>" + xe.getErrorContext() + "<===");
        }
    }

    public void add (DataCapsule capsule)
         throws DataCapsuleException
    { if (capsule == null)
        return;
        // A null child is ignored and a capsule cannot be added to itself; the child is appended
        // without a duplicate check, and a child held by another capsule stays in that capsule's
        // vector while its parent pointer moves here.
        capsule.setParent(this);
        children.add(capsule); }

  /**
   * Remove a child from this capsule.
   */
  public boolean remove(DataCapsule capsule) {
    if (capsule != null) {
      // Vector.remove uses equals, so the first structurally equal child is removed, which may not
      // be the same instance; the removed child's parent pointer is left as it was.
      boolean retval = children.remove(capsule);

      if (retval && listeners != null)
        fireStructureModified();

      return retval;
    }

    return false;
  }

  //-------------------------------------------------------------------------
  // removeAttribute 
  //
  /**
   * Removes the named attribute from the collection.
   *
   * @param name String - name
   * @return                      Object - the value of the removed attribute or null
   */
  public Object removeAttribute (String name) {
    if (name == null || name.length() <= 0)
        return null;
    
    // Removes regardless of the read-only flag, unlike putAttribute with a null value; listeners
    // get the old value and null.
    Attribute retval = (Attribute) attribute.remove(name);

    if (retval != null && listeners != null)
      fireAttributeModified(name, retval.getValue(), null);

    if (retval != null)
        return retval.getValue();
    
    return null;
  }

    protected void setParent (DataCapsule capsule)
         throws DataCapsuleException
  {
        // Only adding a capsule to itself is checked here.
        if (capsule == this) {
            throw new DataCapsuleException("Elements cannot be added to themselves");
        }

        // The structure event is sent only when this capsule has listeners of its own;
        // fireStructureModified then walks up through the new parent chain.
        synchronized (nodename) {
            parent = capsule;
            if (listeners != null)
                fireStructureModified();
        }
    }

    public String toIndentedXML()
    { return toIndentedXML(0); }

    public String toIndentedXML (int indent) {
        // indent -1 gives single-line output with no padding or line feeds at any level; indent 0
        // or more pads this element by that many spaces and nests children and attributes two
        // spaces deeper. With indent 0 the element is flush left, its children get 2 spaces and
        // theirs 4.
        String padding = null;
        int nextindent = -1;
    
        if(indent > -1)
            {
                // Create a string of blank characters length 'indent'
                char []pad = new char[indent];
                int i = 0;
            
                while(i < indent)
                    pad[i++] = ' ';
      
                padding = new String(pad);
                nextindent = indent + 2;
            }
        else
            padding = new String("");
            
        StringBuffer xml = new StringBuffer(padding + "<");

        if (this.namespace != null)
            xml.append(this.namespace + ":");
    
        if (this.nodename != null)
            xml.append(this.nodename);
        else 
            xml.append("DataCapsule");

        // Header attributes are written in a fixed order: name, stamp, class, seq, id; nulls and
        // the unset sequence are left out.
        if (this.capsuleName != null) 
            xml.append(" " + Q_NAME + "=\"" + StringUtil.StringToXML(this.capsuleName) + "\"");
        
        if (this.timestamp != null) 
            xml.append(" " + Q_STAMP + "=\"" + ISO8601.toBasic(this.timestamp) + "\"");
    
        if (this.classname != null)
            xml.append(" " + Q_CLASS + "=\"" + StringUtil.StringToXML(classname) + "\"");
        if (this.sequence != Long.MIN_VALUE)
            xml.append(" " + Q_SEQ + "=\"" + this.sequence + "\"");
        if (identifier != null)
            xml.append(" " + Q_ID +"=\"" + StringUtil.StringToXML(this.identifier) + "\"");
    
        // A capsule with no attributes and no children is written as a self-closing element.
        if (attribute.size() > 0 || children.size() > 0) {
            xml.append(">");
            if (indent >= 0)
                xml.append(StringUtil.LINE_FEED);
            {
                DataCapsule capsule = null;
        
                // Children are written before attributes, each on its own line when indenting.
                for (Enumeration e = children.elements(); e.hasMoreElements(); ) {
                    capsule = (DataCapsule) e.nextElement();
                    xml.append(capsule.toIndentedXML(nextindent));
                    if (indent >= 0)
                        xml.append(StringUtil.LINE_FEED);
                }

                String[] anames = getAttributeNames();

                // Sorting the names makes the output independent of HashMap order, so equal
                // content gives the same attribute order.
                Arrays.sort(anames);
                for (int x = 0; x < anames.length; x++) {
                    xml.append(((Attribute)attribute.get(anames[x])).toIndentedXML(nextindent));
                    if (indent >= 0)
                        xml.append(StringUtil.LINE_FEED);
                }
            }

            // The closing tag repeats the namespace prefix and type used in the opening tag.
            if (nodename != null)
                xml.append(padding + "</" + (namespace != null ? namespace + ":" : "") + nodename + ">");
            else
                xml.append(padding + "</" + (namespace != null ? namespace + ":" : "") + "DataCapsule>");
        }
        else
            xml.append("/>");

        return xml.toString();
    }

    /**
     * Compact form with indent -1; save writes this form.
     */
    public String toXML ()
    { return toIndentedXML(-1); }

    /**
     * Identity-based Object.toString, with the id appended when set.
     */
    public String toString()
    { return (identifier != null) ? super.toString() + ":" + identifier :
             super.toString(); }

    public static DataCapsule createCapsule (String xmlString) {
        // Both a null string and XML that XmlFrame cannot read end up as IllegalArgumentException.
        if (xmlString == null)
            throw new IllegalArgumentException ("Can not create a data capsule with a null string.");

        try {
            return createCapsule (new XmlFrame (xmlString));
        }
        catch (XmlException e) {
            throw new IllegalArgumentException ("Bad XML, unable to create a DataCapsule: " + e.getMessage());
        }
    }

    /**
     * Maps the element name to a class in com.minozo.capsule. Example: <Job> looks for
     * com.minozo.capsule.Job and tries its XmlFrame constructor, then its String constructor. With
     * no such class or constructor, a generic DataCapsule with that type is built. A class found
     * here must extend DataCapsule, or the cast fails with ClassCastException, which is not
     * wrapped.
     */
    public static DataCapsule createCapsule (XmlFrame xmlHandler) {
        if (xmlHandler == null)
            throw new IllegalArgumentException ("Can not create a data capsule with a null XML handler."); 

        if (!xmlHandler.isComplete())
            throw new IllegalArgumentException ("Can not create a data capsule with an incomplete XML hanlder.");

        Constructor constructor_for_name = null;
        try

        {   // Look for a class based on the given name. For instance, if 'Job'
            // is handed in as a type of 'root', then it dynamically creates
            // a Job if Job is in the class path. 
            String type_name;
            // A frame without a name looks up com.minozo.capsule.DataCapsule, which is this class,
            // so its XmlFrame constructor builds a plain capsule.
            if ((type_name = xmlHandler.getName()) == null)
                type_name = "DataCapsule";

            DataCapsule data = null;

            Class classForName = null;

            try

            {
                // Class.forName loads and initializes the class it finds; when none exists a
                // generic capsule typed with the element name is returned.
                classForName = Class.forName ("com.minozo.capsule." + type_name);
            }
            catch (java.lang.ClassNotFoundException e) {
                // With a ClassNotFound, just create a generic DataCapsule
                data = new DataCapsule();

                data.parse(xmlHandler);

                data.setType(type_name);

                return data;
            }

            Class con_param_class = Class.forName ("com.minozo.xml.XmlFrame");

            try

            {
                // The XmlFrame constructor is tried first; getConstructor finds only public
                // constructors.
                constructor_for_name = classForName.getConstructor (new Class[] {
                                                                         con_param_class });

                data = (DataCapsule) constructor_for_name.newInstance (new Object[] {
                                                                           xmlHandler });
            }
            catch (NoSuchMethodException e) {
                // try the string
                con_param_class = Class.forName ("java.lang.String");

                try

                {
                    // The String constructor receives the element's text as produced by
                    // XmlFrame.toString.
                    constructor_for_name = classForName.getConstructor (new Class[] {
                                                                            con_param_class });

                    data = (DataCapsule) constructor_for_name.newInstance (new Object[] {
                                                                               xmlHandler.toString() });
                }
                catch (NoSuchMethodException e1) {
                    // Without a usable constructor, just create a generic DataCapsule
                    data = new DataCapsule();

                    data.parse(xmlHandler);

                    data.setType(type_name);

                    return data;
                }
            }

            if (data != null)
                return data;

            throw new IllegalArgumentException ("Unsupported data type " +
                                                type_name);
        }
        catch (ClassNotFoundException e) {
            // The first lookup handles its own ClassNotFoundException, so this catch sees only
            // failures from the later forName calls.
            throw new IllegalArgumentException ("Unable to find Class: " +
                                                e.getMessage());
        }
        catch (InstantiationException e) {
            throw new IllegalArgumentException ("Bad XML: " + e.getMessage());
        }
        catch (IllegalAccessException e) {
            throw new IllegalArgumentException ("Bad XML: " + e.getMessage());
        }
        catch (InvocationTargetException ite) {
            // Errors thrown inside the constructor arrive wrapped; the cause is printed and both
            // the constructor and the cause go into the message.
            ite.getTargetException()
                    .printStackTrace();
            throw new IllegalArgumentException ("Invocation Target Exception: could not create an instance with '" +
                                                constructor_for_name + "' " +
                                                ite.getTargetException());
        }
    }

    public void addAttributes (DataCapsule data, 
                               boolean dataTakesPrecedence)
         throws AttributeException
     {
        // With dataTakesPrecedence a clashing attribute here is removed directly, bypassing
        // read-only flags and listeners, and replaced from data; otherwise only missing names are
        // added. Here {a:1} with data {a:2, b:3} gives {a:1, b:3}, or {a:2, b:3} when data takes
        // precedence.
        if (data != null) {
            java.util.Iterator keys = data.getAttributeNameIterator();
    
            while (keys.hasNext()) {
                String key = (String) keys.next();
    
                if (contains(key) && dataTakesPrecedence)
                    attribute.remove(key);
    
                if (!contains(key)) {
                    putAttribute(data.getAttribute(key));
                }
            }
        }
    }


    /**
     * Adds an array of key/value pairs to the data object
     *
     */
    public void addAttributes (String keys[], Object values[]) {
        if (keys != null) {
            // Pairs keys with values up to the shorter array; keys are trimmed, blank keys and
            // null values are skipped, and any AttributeException, such as a read-only or infinite
            // value, drops that pair silently.
            for (int i = 0; i < keys.length && i < values.length; i++) {
                String key = keys[i].trim();
                if (key.length() > 0 && values[i] != null)
                    {
                        try {
                            setAttribute(key, values[i]);
                        }
                        catch (AttributeException e) {
                        }
                    }
            }
        }
    }
    /**
     * addCapsuleListener
     *
     * @param listener ICapsuleListener
     */
    public synchronized void addCapsuleListener(ICapsuleListener listener)
    {
      // The list is created on first use; a listener already present, by equals, is not added
      // twice.
      if (listeners == null) {
        listeners = new Vector(3);
      }

      if (listeners.contains(listener))
        return;

      listeners.addElement(listener);
    }

    /**
     * removeCapsuleListener
     *
     * @param listener ICapsuleListener
     */
    public synchronized void removeCapsuleListener(ICapsuleListener listener)
    {
      if (listeners == null) {
        return;
      }

      // Removing an unknown listener does nothing; the list stays allocated even when empty.
      listeners.removeElement(listener);
    }
    
    /**
     * getCapsuleComparator
     *
     * @return CapsuleComparator
     */
    public CapsuleComparator getCapsuleComparator (DataCapsule capsule)
    { return new CapsuleComparator (this, capsule); }

    private void fireAttributeModified (String name, Object oldvalue, 
                                        Object newvalue)
    {
        if (listeners != null) {
            // Listeners are called in registration order on the caller's thread; the size is read
            // once before the loop.
            int size = listeners.size();

            for (int i = 0; i < size; i++) {
                ICapsuleListener target = (ICapsuleListener) listeners.elementAt(i);
                target.dataCapsuleAttributeModified(this, name, oldvalue,
                                                    newvalue);
            }
        }
    }

    private void fireCapsuleModified (String name, Object oldvalue, 
                                      Object newvalue)
    {
        if (listeners != null) {
            int size = listeners.size();

            for (int i = 0; i < size; i++) {
                ICapsuleListener target = (ICapsuleListener) listeners.elementAt(i);
                target.dataCapsuleModified(this, name, oldvalue, newvalue);
            }
        }
    }

    private void fireAttributesCleared () {
        if (listeners != null) {
            int size = listeners.size();

            for (int i = 0; i < size; i++) {
                ICapsuleListener target = (ICapsuleListener) listeners.elementAt(i);
                target.dataCapsuleAttributesCleared(this);
            }
        }
    }

    private void fireStructureModified () {
        // Walks up to the root first, so listeners on the root hear the event before those on
        // nearer ancestors and on this capsule; an ancestor without listeners is passed through.
        if (parent != null)
            parent.fireStructureModified();

        if (listeners != null) {
            int size = listeners.size();

            for (int i = 0; i < size; i++) {
                ICapsuleListener target = (ICapsuleListener) listeners.elementAt(i);
                target.dataCapsuleStructureModified(this);
            }
        }
    }

    private void fireCapsuleReset () {
        if (listeners != null) {
            int size = listeners.size();

            for (int i = 0; i < size; i++) {
                ICapsuleListener target = (ICapsuleListener) listeners.elementAt(i);
                target.dataCapsuleReset(this);
            }
        }
    }

    public void addAttributeSlot (AttributeSlot slot) {
        // The table is created even for a null slot; a slot whose name is already present replaces
        // the old one.
        if (slots == null)
            slots = new Hashtable();

        if (slot != null)
            slots.put(slot.getName(), slot);
    }

    public void removeAttributeSlot (AttributeSlot slot) {
        if (slots == null)
            return;

        synchronized (slots) {
            // Removes by the slot's name, so any slot with that name goes, not only this instance;
            // the slot argument must not be null.
            slots.remove(slot.getName());
        }
    }

    public void removeAttributeSlot (String name) {
        if (slots == null)
            return;

        if (name != null) {
            synchronized (slots) {
                // Scans the values and removes each slot whose name equals the argument through
                // the iterator.
                for (Iterator it = slots.values().iterator(); it.hasNext(); ) {
                    AttributeSlot slot = (AttributeSlot) it.next();

                    if (slot.getName().equals(name)) {
                        try

                        {
                            it.remove();
                        }
                        catch (Exception ex)
                             { slots.remove(slot); }
                    }
                }
            }
        }
    }

    public Iterator attributeSlotIterator() {
        // An empty iterator when no slots exist, so callers need no null check.
        if (slots != null)
            return slots.values().iterator();
        else
            return (new Vector()).iterator();
    }

    /**
     * isValid - returns true if the required slots are filled and the attributes types are consistant
     * with the slots and the validation error message will be set.
     *
     * @return boolean
     */
    public boolean isValid() {
        // Checks every slot under the slots lock: a required slot needs an attribute, found with
        // the inheriting flag, and any present attribute must have exactly the slot's type, so an
        // INTEGER_TYPE value fails a LONG_TYPE slot. The first failure sets the message and
        // returns false; Hashtable order decides which failure is reported when several exist.
        if (slots != null) {
            synchronized (slots) {
                for (Iterator it = slots.values().iterator(); it.hasNext(); ) {
                    AttributeSlot slot = (AttributeSlot) it.next();

                    Attribute attribute = getAttribute(slot.getName());

                    if (slot.isRequired() && attribute == null) {
                        setValidationError("Required attribute '" +
                                           slot.getName() + "' is missing");
                        return false;
                    }

                    if (attribute != null &&
                        slot.getType() != attribute.getType()) {
                        setValidationError("Attribute '" +
                                           attribute.getName() +
                                           "' is not of type '" +
                                           slot.getTypeName() + "'");
                        return false;
                    }
                }
            }
        }

        // A pass clears any earlier message.
        setValidationError(null);
        return true;
    }

    public DataCapsule createCapsule() {
        // Builds a fresh capsule from this one as a template: namespace, type, class and name
        // carry over, while id, timestamp, sequence, attributes, children and the slots themselves
        // do not.
        DataCapsule retval = new DataCapsule();

        retval.setNamespace(this.namespace);
        retval.setType(this.nodename);
        retval.setClassName(this.classname);
        retval.setName(this.capsuleName);

        if (slots != null) {
            synchronized (slots) {
                for (Iterator it = slots.values().iterator(); it.hasNext(); ) {
                    AttributeSlot slot = (AttributeSlot) it.next();

                    // Each slot default becomes a writable attribute with the slot's unit; a
                    // default the Attribute constructor rejects is skipped.
                    if (slot != null && slot.defaultValue != null) {
                        try {
                            retval.putAttribute(new Attribute(slot.name,
                                                slot.defaultValue, true,
                                                slot.unit));
                        }
                        catch (AttributeException e) {
                        }
                    }
                }
            }
        }

        return retval;
    }

    public String getValidationError()
    { return validationError; }

    public void setValidationError (String err)
    { validationError = err; }

    public String getTemplateDescription() {
        return templateDescription;
    }

    public void setTemplateDescription(String templateDescription) {
        this.templateDescription = templateDescription;
    }

    public Object evaluate(String equation)
         throws DataCapsuleException {
        try {
            // Evaluator receives this capsule as its context; every failure, checked or not, is
            // rewrapped as DataCapsuleException.
            return Evaluator.evaluateToObject(equation, this);
        }
        catch (Exception ex) {
            throw new DataCapsuleException(ex);
        }
    }

    /**
     * Setting Long.MIN_VALUE has the same effect as removeSequence.
     */
    public void setSequence (long seq)
    { this.sequence = seq; }

    public long getSequence()
    { return this.sequence; }

    /**
     * Remove explicit sequence.
     */
    public void removeSequence()
    { this.sequence = Long.MIN_VALUE; }

    public void setDefaults() {
        // Writes each slot's default over any current value; read-only attributes refuse it and
        // keep their value. A slot with default 10 sets 10 even when the attribute held 5.
        for (Iterator it = attributeSlotIterator(); it.hasNext(); ) {
            AttributeSlot slot = (AttributeSlot) it.next();

            if (slot != null) {
                Object defaultValue = slot.getDefaultValue();

                if (defaultValue != null) {
                    try

                    {
                        setAttribute(slot.getName(), defaultValue);
                    }
                    catch (AttributeException e) {
                    }
                }
            }
        }
    }

    public DataCapsule getCapsule() {
        // Returns this capsule itself, whereas toCapsule returns a deep clone.
        return this;
    }

    public DataCapsule toCapsule() {
        return (DataCapsule) this.clone();
    }

    public boolean isInheriting()
    { return inheriting; }

    public void setInheriting (boolean flag)
    { inheriting = flag; }

    /**
     * save
     *
     * @param file File
     * @throws DataCapsuleException
     */
    public void save(File file)
        throws DataCapsuleException
    {
        // Writes the compact XML as UTF-8; any failure is rewrapped with its cause.
        if(file == null)
            throw new DataCapsuleException("Could not save capsule to a null file handle");

        Writer writer = null;

        try {
            writer = StreamUtil.getWriter(file, "UTF-8");

            writer.write(toXML());
            writer.flush();
            writer.close();
        } catch(Exception e) {
            throw new DataCapsuleException("Could not save capsule", e);
        } finally {
            if(writer != null) {
                try {
                    writer.close();
                } catch(Exception e) {
                }
            }
        }
    }

    public void load (File file)
         throws DataCapsuleException
    {
        // A missing or unreadable file is reported on standard error and the capsule is left
        // unchanged; no exception is thrown in that case.
        if (file.exists() && file.canRead()) {
            InputStream configStream = null;

            try

            {
                configStream = new FileInputStream (file);

                // The whole file is buffered and decoded as UTF-8 before any parsing.
                java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
                XmlFrame xmlhandler = new XmlFrame();

                byte []buff = new byte[1024];
                int bytesRead;

                try {
                    while ((bytesRead = configStream.read (buff)) != -1) {
                        buffer.write (buff, 0, bytesRead);
                    }
                }
                catch (IOException ioe) {
                    throw new DataCapsuleException ("IO error on \"" +
                                                    configStream.toString() +
                                                    "\"", ioe);
                }

                try {
                    xmlhandler.replace (buffer.toString(java.nio.charset.StandardCharsets.UTF_8));

                    // An empty document is rejected before reset, so this capsule keeps its
                    // content.
                    if (xmlhandler.getName() == null)
                        throw new DataCapsuleException ("No valid XML data found");
                }
                catch (XmlException xe) {
                    throw new DataCapsuleException ("XML error parsing configuration file within the context of ===>" +
                                                    xe.getErrorContext() +
                                                    "<===", xe);
                }

                try

                {
                    // reset comes first because parse appends to existing content; the type,
                    // namespace, slots and listeners survive it.
                    reset();
                    parse (xmlhandler);
                }
                catch (Exception e) {
                    e.printStackTrace (System.err);
                    System.err.flush();

                    throw new DataCapsuleException ("Error parsing XML file",
                                                    e);
                }
            }
            catch (FileNotFoundException e) {
                // A file that disappears between the exists check and opening is only printed, and
                // load returns normally.
                e.printStackTrace();
            }
            finally {
                if (configStream != null) {
                    try {
                        configStream.close();
                    }
                    catch (IOException ioe) { }
                }
            }
        }
        else {
            System.err.println ("Config file " + file.getAbsolutePath() +
                                " does not exist");
        }
    }
    
    public static DataCapsule getCapsule (File dir, String file) {
        File directory = dir;

        // When dir names a file its parent directory is used, so a sibling can be named: dir
        // /conf/app.xml with file db.xml reads /conf/db.xml.
        if (directory.isFile())
            directory = dir.getParentFile();

        File cfgFile = new File (directory, file);

        // A missing file gives null with a note on standard error; a read failure becomes
        // IllegalArgumentException with the original message.
        if (cfgFile.exists() && cfgFile.canRead()) {
            try {
                return DataCapsule.read (cfgFile);
            }
            catch (Exception ex) {
                throw new IllegalArgumentException (ex.getMessage());
            }
        }

        System.err.println ("Config file " + cfgFile.getAbsolutePath() +
                            " does not exist");
        return null;
    }

    /**
    * Read and XML file and instantiate a DataCapsule
    * 
    *
    * @param configFileURL URL - resource URL of the configuration file to read
    * @return DataCapsule represented by the data at the config URL
    * @exception DataCapsuleException if the config capsule could not be read for some reason
    */
    public static DataCapsule read (URL configFileURL)
         throws DataCapsuleException
    {
        // stream if we can
        InputStream configstream = null;
        try

        {
            try {
                // All failures, including a DataCapsuleException from read(InputStream), are
                // rewrapped below with only their message and the URL.
                configstream = configFileURL.openStream();
                return DataCapsule.read (configstream);
            }
            finally {
                try

                {
                    configstream.close();
                }
                catch (Exception ex) {
                }
            }
        }
        catch (Exception ioe) {
            throw new DataCapsuleException ("IO error on \"" +
                                            configFileURL.toString() + "\" - " +
                                            ioe.getMessage());
        }
    }

    public static DataCapsule read (File file)
         throws DataCapsuleException
    {
        // A null file throws IllegalArgumentException, unlike the DataCapsuleException used for
        // I/O problems.
        if (file == null)
            throw new IllegalArgumentException ("File reference passed to config(File) was null");

        InputStream configstream = null;

        try

        {
            configstream = new FileInputStream (file);
            return DataCapsule.read (configstream);
        }
        catch (FileNotFoundException fnfe) {
            // A missing file keeps its cause; other failures below carry only their message.
            throw new DataCapsuleException ("\"" +
                                            file.getAbsolutePath() + "\"" +
                                            " could not be found ", fnfe);
        }
        catch (Exception ioe) {
            throw new DataCapsuleException
                    ("an IO error occured reading '" +
                     file.getAbsolutePath() + "' - " + ioe.getMessage());
        }
        finally {
            if (configstream != null) {
                try {
                    configstream.close();
                }
                catch (IOException ioe) { }
            }
        }
    }

    public static DataCapsule read (URI uri)
         throws DataCapsuleException
    {
        // A null URI returns null rather than throwing.
        if (uri == null)
            return null;

        // stream if we can
        InputStream configstream = null;
        
        try

        {
            try {
                // Potential stream types
                if (uri.getScheme().equalsIgnoreCase("FILE")) {
                    // The file scheme, in any letter case, is opened as a local file through
                    // UriUtil; any other scheme is opened as a URL stream.
                    File file = UriUtil.getFile(uri);
                    configstream = new FileInputStream (file);
                }
                else {
                    URL url = null;

                    try {
                        url = new URL (uri.toString());
                        configstream = url.openStream();
                    }
                    catch (MalformedURLException mue) {
                        throw new DataCapsuleException ("URI '" +
                                                        uri.toString() +
                                                        "'" + "did not represent a valid URL syntax:" +
                                                        mue.getMessage(), mue);
                    }
                    catch (IOException ioe) {
                        throw new DataCapsuleException
                                ("Could not open a connection stream to '" +
                                 url + "':" + ioe.getMessage(), ioe);
                    }
                    catch (Throwable t) {
                        throw new DataCapsuleException ("Could not read capsule from '" +
                                                        uri + "':" +
                                                        t.getMessage(), t);
                    }           
                }

                return DataCapsule.read (configstream);
            }
            finally {
                try {
                    configstream.close();
                }
                catch (Exception ex) {
                }
            }
        }
        catch (Exception ioe) {
            // Every failure, including the DataCapsuleExceptions thrown above, ends here and is
            // rewrapped with the URI and its file path but without the cause.
            throw new DataCapsuleException ("IO error on '" +
                                            uri.toString() + "' (" +
                                            UriUtil.getFilePath(uri) + ")- " + ioe.getMessage());
        }
    }

    public static DataCapsule read (InputStream configStream)
         throws DataCapsuleException
    {
        // Reads the stream to its end without closing it; the other read overloads close the
        // streams they open.
        java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
        XmlFrame xmlhandler = new XmlFrame();

        byte []buff = new byte[1024];
        int bytesRead;

        try

        {
            while ((bytesRead = configStream.read (buff)) != -1) {
                buffer.write (buff, 0, bytesRead);
            }
        }
        catch (IOException ioe) {
            throw new DataCapsuleException ("IO error on \"" +
                                            configStream.toString() + "\"",
                                            ioe);
        }

        try {
            // Decoded as UTF-8 whatever encoding the XML declaration names.
            xmlhandler.replace (buffer.toString(java.nio.charset.StandardCharsets.UTF_8));

            if (xmlhandler.getName() == null)
                throw new DataCapsuleException ("No valid XML data found");

            // Skips nodes named exactly ? or !, whereas parse skips any name starting with those
            // characters.
            while (xmlhandler.getName().equals("?") ||
                   xmlhandler.getName().equals("!"))
                xmlhandler.nextNode();
        }
        catch (XmlException xe) {
            throw new DataCapsuleException ("XML error parsing configuration file within the context of ===>" +
                                            xe.getErrorContext() + "<===", xe);
        }

        // The root is a plain DataCapsule, not a class found by createCapsule; only nested
        // elements go through createCapsule.
        DataCapsule confignode = new DataCapsule();

        try

        {
            confignode.parse (xmlhandler);
        }
        catch (Exception e) {
            // Parse errors are printed and rewrapped with their cause.
            confignode = null;

            e.printStackTrace (System.err);
            System.err.flush();

            throw new DataCapsuleException ("Configuration error parsing configuration file",
                                            e);
        }

        return confignode;
    }
    
    public DataCapsule getParent()
    { return parent; }

    public List getSiblings() {
        // Other children of the parent, compared by identity; a root gets an empty list. The list
        // is new, so changing it does not change the parent.
        List retval = new ArrayList();

        if (parent != null) {
            for (Iterator it = parent.getChildIterator(); it.hasNext(); ) {
                DataCapsule sib = (DataCapsule) it.next();

                if (this != sib) {
                    retval.add(sib);
                }
            }

            return retval;
        }

        return retval;
    }
    public Properties toTypedProperties() {
        // Raw attribute values go into the table, so non-String values keep their types;
        // Properties.getProperty returns null for those.
        Properties props = new Properties();

        for (Iterator ai = attribute.values().iterator(); ai.hasNext(); ) {
            Attribute attr = (Attribute) ai.next();
            props.put(attr.getName(), attr.getValue());
        }
        return props;
    }

    public Properties toProperties() {
        // String forms from Attribute.getStringValue, suited to getProperty and store.
        Properties props = new Properties();

        for (Iterator ai = attribute.values().iterator(); ai.hasNext(); ) {
            Attribute attr = (Attribute) ai.next();
            props.setProperty(attr.getName(), attr.getStringValue());
        }
        return props;
    }

    public void populate(Properties props) {
        // Walks only the table's own keys, so defaults behind props are not copied. Nested
        // Properties become child capsules of type "Properties" named after the key; other values
        // go through putAttribute and failures are only printed. {db: {host: x}, port: 5432} gives
        // a port attribute and a child named db holding host.
        if (props != null) {
            for (Enumeration e = props.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                Object value = props.get(key);
                if (value != null) {
                    if(value instanceof Properties) {
                        try {
                            DataCapsule child = new DataCapsule((Properties) value);
                            child.setName(key.toString());
                            add(child);
                        }
                        catch(DataCapsuleException e1) {
                            e1.printStackTrace();
                        }
                    } else {
                        try {
                            putAttribute(key.toString(), value);
                        }
                        catch(AttributeException e1) {

                            e1.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds an object to an existing attribute of this capsule. If the value does
     * not exist and it is valid to add this value, then a new attribute is
     * created from this value.
     *
     * @param name the name of the attribute to add this object to.
     * @param value the value to add to the attribute
     */
    public void addToAttribute(String name, Object value)
        throws AttributeException
    {
        // An existing attribute is extended in place by Attribute.addValue and written back
        // through putAttribute, which applies the read-only check, watch marking and listener
        // events; a new name is created as a writable attribute.
        if (contains(name)) {
            Attribute attr = getAttribute(name);
            attr.addValue(value);
            putAttribute(attr.getName(), attr.getValue(), attr.isWritable(), attr.getUnit());
        } else {
            putAttribute(name, value, true, null);
        }
    }

    public int getDepth() {
        // Counts ancestors: a root is 0 and a grandchild is 2.
        if (parent != null)
            return 1 + parent.getDepth();
        return 0;
    }

    public DataCapsule getRoot () {
        // Follows parent links to the top; a capsule with no parent is its own root.
        if (parent != null)
            return parent.getRoot();
        return this;
    }

    public String getPath () {
        // Joins types, not names, from the root down, such as /config/db; siblings of the same
        // type share a path.
        if (parent != null)
            return parent.getPath() + "/" + getType();
        return "/" + getType();
    }
    /**
     * addChildAtPath - adds a child at a path
     *
     * @param child DataCapsule - the child to add
     * @param path String - a particualr location for the child
     * @throws DataCapsuleException - if the child already has a parent or the path is empty
     */
    public void addChildAtPath (DataCapsule child, String path)
         throws DataCapsuleException
    {
        // Rejects a child that already has a parent, naming its path when that parent is this
        // capsule.
        if (child != null && child.parent != null) {
            if (child.parent != this)
                throw new DataCapsuleException("Child capsule is already posted in another capsule");
            else
                throw new DataCapsuleException("Child capsule is already posted at '" +
                                               child.getPath() + "'"); 
        }

        if (path == null || path.length() <= 0)
            throw new DataCapsuleException("Empty or null path");

        // CapsulePath splits the path into tokens; each token is looked up as a direct child type,
        // one level per token.
        CapsulePath capsulePath = new CapsulePath(path);

        String[] tokens = capsulePath.getTokens();

        DataCapsule cap = this;
        for (int x = 0; x < tokens.length; x++) {
            // getChild takes the first child of that type; when none exists a generic capsule with
            // only that type is created and added, so tokens a and b on an empty capsule create a,
            // then b inside it.
            DataCapsule capsule = cap.getChild(tokens[x]);

            if (capsule == null) {
                capsule = new DataCapsule();
                capsule.setType(tokens[x]);
                cap.add(capsule);
            }
            cap = capsule;
        }
        // The child is appended under the last step; add sets its parent.
        cap.add(child);
    }
}
