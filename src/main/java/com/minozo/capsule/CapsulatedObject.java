package com.minozo.capsule;

import com.minozo.util.INamable;
import com.minozo.xml.XmlFrame;

import java.net.InetAddress;
import java.net.URI;
import java.util.Date;
import java.util.Iterator;

/**
 * An object that has encapsulated a DataCapsule to provide additional
 * mechanisms for saving and retrieving data attributes from an internal
 * data capsule. Every call on the capsule is synchronized on it.
 */
public abstract class CapsulatedObject implements ICapsulated, INamable {

	/**
	 * The capsule assigned to this CapsulatedObject
	 */
	protected DataCapsule capsule;

	/**
	 * Builds a new object with an empty capsule.
	 *
	 */
	public CapsulatedObject() {
		// Every delegate below checks for a null capsule, because setCapsule can replace this one
		// with null. Then getters return their fallback value and most setters do nothing.
		capsule = new DataCapsule();
	}

	/**
	 * Utility method that sets the specified attribute to the specified string value. Any exception
	 * raised while setting the value is ignored.
	 *
	 */
	public void set(String name, String value) {
		// A null or empty name is ignored, and any exception from the capsule is swallowed, so a
		// failed set leaves no trace. setAttribute is the variant that lets the AttributeException
		// through.
		if (name != null && (name.length() > 0) && (capsule != null)) {
			try {
				// Every delegate locks the capsule object itself rather than this object. Code
				// holding getCapsule() can therefore synchronize on the same monitor and exclude
				// these calls.
				synchronized (capsule) {
					capsule.setAttribute(name, value);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Utility method that retrieves the specified attribute as a string value. However, if the attribute does not
	 * exist, it does not raise am exception. It simply returns a null value.
	 *
	 */
	public String get(String name) {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.getString(name);
			}
		}
		return null;
	}

	/**
	 * Utility method that retrieves the specified attribute as a string value. However, if the attribute does not
	 * exist, it does not raise am exception. It simply returns the default string specified by dflt.
	 *
	 */
	public String get(String name, String dflt) {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.getString(name, dflt);
			}
		}
		// With no capsule the default is returned, the same as for a missing attribute.
		return dflt;
	}


	/**
	 * Puts an attribute value with the specified name and value into the underlying capsule. Furthermore, the
	 * writable flag and the units are set.
	 *
	 */
	public void putAttribute(String name, Object value, boolean writable, String units)
			throws AttributeException {
		if (capsule != null) {
			synchronized (capsule) {
				// Without a capsule the put is skipped and no AttributeException is raised. The
				// same holds for every putAttribute and setAttribute overload.
				capsule.putAttribute(name, value, writable, units);
			}
		}
	}

	/**
	 * Puts an attribute value with the specified name and value into the underlying capsule.
	 *
	 */
	public void putAttribute(String name, Object value)
			throws AttributeException {
		if (capsule != null) {
			synchronized (capsule) {
				capsule.putAttribute(name, value);
			}
		}
	}

	/**
	 * Puts an attribute value with the specified name and value into the underlying capsule. Furthermore, the
	 * writable flag is set.
	 *
	 */
	public void putAttribute(String name, Object value, boolean writable)
			throws AttributeException {
		if (capsule != null) {
			synchronized (capsule) {
				capsule.putAttribute(name, value, writable);
			}
		}
	}

	/**
	 * Puts an attribute value with the specified name and value into the underlying capsule. Furthermore, the
	 * units are set.
	 *
	 */
	public void putAttribute(String name, Object value, String units)
			throws AttributeException {
		if (capsule != null) {
			synchronized (capsule) {
				capsule.putAttribute(name, value, units);
			}
		}
	}

	/**
	 * Puts the specified Attribute into the underlying capsule.
	 *
	 */
	public void putAttribute(Attribute attr)
			throws AttributeException {
		if (capsule != null) {
			synchronized (capsule) {
				capsule.putAttribute(attr);
			}
		}
	}

	/**
	 * Sets an attribute value with the specified name and value in the underlying capsule.
	 *
	 */
	public void setAttribute(String name, Object value)
			throws AttributeException {
		if (capsule != null) {
			synchronized (capsule) {
				capsule.setAttribute(name, value);
			}
		}
	}

	/**
	 * Sets an attribute value with the specified name and value in the underlying capsule. With this method,
	 * the writable flag can be explicitly set.
	 *
	 */
	public void setAttribute(String name, Object value, boolean writable)
			throws AttributeException {
		if (capsule != null) {
			synchronized (capsule) {
				capsule.setAttribute(name, value, writable);
			}
		}
	}

	/**
	 * Gets the specified Attribute from the underlying capsule. If
	 * there is no capsule, a null value is returned.
	 *
	 */
	public Attribute getAttribute(String attrname) {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.getAttribute(attrname);
			}
		}
		return null;
	}

	/**
	 * Gets the specified value as a string from the underlying capsule. The attribute name is specified
	 * with the attrname argument. If there is no capsule, a null value is returned.
	 *
	 */
	public String getString(String attrname) {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.getString(attrname);
			}
		}
		return null;
	}

	/**
	 * Gets the specified value as a string from the underlying capsule, falling back to the
	 * given default. If there is no capsule, a null value is returned.
	 *
	 */
	public String getString(String key, String def) {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.getString(key, def);
			}
		}
		// This returns null, not def, when there is no capsule. get(name, dflt) is the variant
		// that falls back to the default in that case.
		return null;
	}


	/**
	 * Gets the specified value as a long from the underlying capsule. If there is no capsule,
	 * 0 is returned.
	 *
	 */
	public long getLong(String attrname)
			throws DataCapsuleException {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.getLong(attrname);
			}
		}
		// A stored zero also yields 0, so the result alone cannot tell a missing capsule from a
		// zero value. getInt and getAttributeType behave the same way.
		return 0;
	}

	/**
	 * Gets the specified value as a URI from the underlying capsule. If there is no capsule,
	 * a null value is returned.
	 */
	public URI getURI(String attrname) throws DataCapsuleException {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.getURI(attrname);
			}
		}
		return null;
	}

	/**
	 * Gets the specified value as an integer from the underlying capsule. If there is no capsule,
	 * 0 is returned.
	 *
	 */
	public int getInt(String attrname) throws DataCapsuleException {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.getInt(attrname);
			}
		}
		return 0;
	}

	/**
	 * Gets the specified value as an IP Address from the underlying DataCapsule.
	 *
	 */
	public InetAddress getIP(String attrname) throws DataCapsuleException {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.getIP(attrname);
			}
		}
		return null;
	}

	/**
	 * Gets the specified value as a boolean from the underlying DataCapsule. If there is no capsule,
	 * false is returned.
	 *
	 */
	public boolean getBoolean(String attrname) throws DataCapsuleException {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.getBoolean(attrname);
			}
		}
		// A missing capsule reads as false, which cannot be told apart from a stored false.
		return false;
	}

	/**
	 * Gets the specified value as an array of objects from the underlying DataCapsule.
	 *
	 */
	public Object[] getArray(String attrname) throws DataCapsuleException {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.getArray(attrname);
			}
		}
		return null;
	}

	/**
	 * Gets the specified value as a Date object from the underlying DataCapsule.
	 *
	 */
	public Date getDate(String attrname) throws DataCapsuleException {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.getDate(attrname);
			}
		}
		return null;
	}

	/**
	 * Retrieves the specified Object from the underlying capsule.
	 *
	 */
	public Object getAttributeValue(String attrname) {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.getAttributeValue(attrname);
			}
		}
		return null;
	}

	/**
	 * Gets the number of attributes within this CapsulatedObject.
	 *
	 */
	public int getAttributeCount() {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.getAttributeCount();
			}
		}
		return 0;
	}

	/**
	 * Returns the number of nested data capsules within this data capsule.
	 *
	 */
	public int getChildCount() {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.getChildCount();
			}
		}
		return 0;
	}

	/**
	 * Gets an attribute iterator. An iterator object
	 * can be used to navigate the attributes within this data capsule, or encapsulated
	 * object.
	 *
	 */
	public Iterator getAttributeIterator() {
		if (capsule != null) {
			synchronized (capsule) {
				// The lock covers only obtaining the iterator, and iterating it afterwards runs
				// unlocked. Callers needing a stable view synchronize on getCapsule() around the
				// loop. The same applies to every iterator returned by this class.
				return capsule.getAttributeIterator();
			}
		}
		return null;
	}

	/**
	 * Gets all attribute names in this data capsule.
	 *
	 */
	public String[] getAttributeNames() {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.getAttributeNames();
			}
		}
		return null;
	}

	/**
	 * Gets an attribute name iterator. An iterator object
	 * can be used to navigate attribute names, one by one, within this data capsule, or encapsulated
	 * object.
	 *
	 */
	public Iterator getAttributeNameIterator() {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.getAttributeNameIterator();
			}
		}
		return null;
	}

	/**
	 * Gets an iterator over the data capsule children.
	 *
	 */
	public Iterator getChildIterator() {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.getChildIterator();
			}
		}
		return null;
	}

	/**
	 * Gets an iterator of child DataCapsules of the given type.
	 *
	 */
	public Iterator getChildIterator(String type) {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.getChildIterator(type);
			}
		}
		return null;
	}

	/**
	 * Gets a child DataCapsule of the given type.
	 *
	 */
	public DataCapsule getChild(String type) {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.getChild(type);
			}
		}
		return null;
	}

	/**
	 * Returns an iterator of nested data capsule objects that have the given name.
	 *
	 */
	public Iterator getNamedChildIterator(String name) {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.getNamedChildIterator(name);
			}
		}
		return null;
	}

	/**
	 * Forces a watch event for this capsule.
	 *
	 */
	public void watch() {
		// Without a capsule no watch event is raised.
		if (capsule != null) {
			synchronized (capsule) {
				capsule.watch();
			}
		}
	}

	/**
	 * Determines if the capsule contains an attribute with the specified name.
	 *
	 */
	public boolean contains(String name) {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.contains(name);
			}
		}
		return false;
	}

	/**
	 * Determines if the cap indicated is contained in this capsule.
	 *
	 */
	public boolean contains(DataCapsule cap) {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.contains(cap);
			}
		}
		return false;
	}

	/**
	 * Returns the type of attribute.
	 *
	 */
	public int getAttributeType(String name) {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.getAttributeType(name);
			}
		}
		return Attribute.UNKNOWN_TYPE;
	}

	/**
	 * Removes all of the attributes from this data capsule.
	 *
	 */
	public void clearAttributes() {
		if (capsule != null) {
			synchronized (capsule) {
				capsule.clearAttributes();
			}
		}
	}

	/**
	 * Sets the identifier for this object.
	 *
	 */
	public void setIdentifier(String id) {
		if (capsule != null) {
			synchronized (capsule) {
				capsule.setIdentifier(id);
			}
		}
	}

	/**
	 * Gets the identifier for this object.
	 *
	 */
	public String getIdentifier() {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.getIdentifier();
			}
		}
		return null;
	}

	/**
	 * Sets the name of this object.
	 *
	 */
	public void setName(String name) {
		if (capsule != null) {
			synchronized (capsule) {
				capsule.setName(name);
			}
		}
	}

	/**
	 * Gets the name of this object.
	 *
	 */
	public String getName() {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.getName();
			}
		}
		return null;
	}

	/**
	 * Sets the timestamp for this data capsule to the current date and time.
	 *
	 */
	public void setTimestamp() {
		if (capsule != null) {
			synchronized (capsule) {
				// Does nothing without a capsule, so getTimestamp keeps returning null.
				capsule.setTimestamp();
			}
		}
	}

	/**
	 * Sets the timestamp for this data capsule to the date and time specified by the Date value provided.
	 *
	 */
	public void setTimestamp(Date dateval) {
		if (capsule != null) {
			synchronized (capsule) {
				capsule.setTimestamp(dateval);
			}
		}
	}

	/**
	 * Gets the timestamp for this object.
	 *
	 */
	public Date getTimestamp() {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.getTimestamp();
			}
		}
		return null;
	}

	/**
	 * Returns true if this object has a name assigned to
	 * it and false if not.
	 *
	 */
	public boolean hasName() {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.hasName();
			}
		}
		return false;
	}

	/**
	 * Sets the type for this object. The type indicates the type of
	 * data contained within this object.
	 *
	 */
	public void setType(String type) {
		if (capsule != null) {
			synchronized (capsule) {
				capsule.setType(type);
			}
		}
	}

	/**
	 * Gets the type for this object.
	 *
	 */
	public String getType() {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.getType();
			}
		}
		return null;
	}

	/**
	 * Sets the class name for this encapsulation.
	 *
	 */
	public void setClassName(String className) {
		if (capsule != null) {
			synchronized (capsule) {
				capsule.setClassName(className);
			}
		}
	}

	/**
	 * Gets the class name of this encapsulation.
	 *
	 */
	public String getClassName() {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.getClassName();
			}
		}
		return null;
	}

	/**
	 * Sets the namespace for this encapsulation.
	 *
	 */
	public void setNamespace(String namespace) {
		if (capsule != null) {
			synchronized (capsule) {
				capsule.setNamespace(namespace);
			}
		}
	}

	/**
	 * Gets the namespace, if any, of the encapsulated object.
	 *
	 */
	public String getNamespace() {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.getNamespace();
			}
		}
		return null;
	}

	/**
	 * Resets the underlying capsule.
	 */
	public void reset() {
		if (capsule != null) {
			synchronized (capsule) {
				capsule.reset();
			}
		}
	}

	/**
	 * Returns true if the capsule has been modified.
	 *
	 */
	public boolean isModified() {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.isModified();
			}
		}
		return false;
	}

	/**
	 * Merges the primary capsule into the underlying capsule. If there is no capsule,
	 * a copy of the primary capsule becomes the capsule.
	 *
	 */
	public boolean merge(DataCapsule primary)
			throws AttributeException, DataCapsuleException {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.merge(primary);
			}
		} else {
			// With no capsule there is nothing to lock. A new capsule built from primary is
			// installed, not primary itself, and true is returned. update, join and sync follow
			// the same rule.
			capsule = new DataCapsule(primary);
			return true;
		}
	}

	/**
	 * Updates this data capsule with the specified capsule. If there is no capsule,
	 * a copy of the specified capsule becomes the capsule.
	 *
	 */
	public boolean update(DataCapsule primary)
			throws AttributeException, DataCapsuleException {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.update(primary);
			}
		} else {
			capsule = new DataCapsule(primary);
			return true;
		}
	}

	/**
	 * Joins the specified capsule into this capsule. If there is no capsule,
	 * a copy of the specified capsule becomes the capsule.
	 *
	 */
	public boolean join(DataCapsule primary)
			throws AttributeException, DataCapsuleException {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.join(primary);
			}
		} else {
			capsule = new DataCapsule(primary);
			return true;
		}
	}


	/**
	 * Synchronizes this data capsule with the primary capsule. If there is no capsule,
	 * a copy of primary becomes the capsule.
	 *
	 */
	public boolean sync(DataCapsule primary)
			throws AttributeException, DataCapsuleException {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.sync(primary);
			}
		} else {
			capsule = new DataCapsule(primary);
			return true;
		}
	}

	/**
	 * Clears the modified flag of the capsule.
	 *
	 */
	public void clearModified() {
		if (capsule != null) {
			synchronized (capsule) {
				capsule.clearModified();
			}
		}
	}

	/**
	 * Parses capsule data from the string passed in the method into the underlying capsule.
	 *
	 */
	public void parse(XmlFrame capsxml, String str) {
		if (capsule != null) {
			synchronized (capsule) {
				capsule.parse(capsxml, str);
			}
		}
	}

	/**
	 * Restores the capsule by parsing the contents of the specified xml frame.
	 *
	 */
	public void parse(XmlFrame capsxml) {
		if (capsule != null) {
			synchronized (capsule) {
				capsule.parse(capsxml);
			}
		}
	}

	/**
	 * Adds the specified capsule to this capsule.
	 *
	 */
	public void add(DataCapsule child)
			throws DataCapsuleException {
		if (capsule != null) {
			synchronized (capsule) {
				// With no capsule the child is dropped, and no DataCapsuleException is raised.
				capsule.add(child);
			}
		}
	}

	/**
	 * Removes the specified capsule from this capsule.
	 *
	 */
	public boolean remove(DataCapsule child) {
		// A null child returns false without reaching the capsule.
		if ((capsule != null) && (child != null)) {
			synchronized (capsule) {
				return capsule.remove(child);
			}
		}
		return false;
	}

	/**
	 * Removes the named attribute from the capsule.
	 *
	 */
	public Object removeAttribute(String name) {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.removeAttribute(name);
			}
		}
		return null;
	}

	/**
	 * Converts the data capsule into indented xml markup.
	 *
	 */
	public String toIndentedXML(int indent) {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.toIndentedXML(indent);
			}
		}
		return null;
	}

	/**
	 * Converts the data capsule into indented xml markup, starting at indent 0.
	 *
	 */
	public String toIndentedXML() {
		return toIndentedXML(0);
	}

	/**
	 * Converts the data capsule into an XML representation of a string.
	 *
	 */
	public String toXML() {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.toXML();
			}
		}
		return null;
	}

	/**
	 * Returns the string form of the underlying capsule.
	 *
	 */
	public String toString() {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.toString();
			}
		}
		// When this returns null, string concatenation with this object yields the text "null".
		return null;
	}

	/**
	 * Adds the specified data capsule attributes to this data capsule. The overwrite flag
	 * tells whether the added attributes take precedence.
	 *
	 */
	public void addAttributes(DataCapsule cap, boolean overwrite)
			throws AttributeException {
		if (capsule != null) {
			synchronized (capsule) {
				// With no capsule the attributes are dropped. merge, update, join and sync are the
				// calls that install a capsule in that case.
				capsule.addAttributes(cap, overwrite);
			}
		}
	}

	/**
	 * Adds a capsule listener to this data capsule, creating the capsule if there is none.
	 *
	 */
	public void addCapsuleListener(ICapsuleListener listener) {
		if (capsule != null) {
			synchronized (capsule) {
				capsule.addCapsuleListener(listener);
			}
		} else {
			// Unlike the other setters, this one creates a capsule when none exists, so the
			// listener is not lost. The new capsule is not yet shared, so no lock is taken.
			capsule = new DataCapsule();
			capsule.addCapsuleListener(listener);
		}
	}

	/**
	 * Removes the capsule listener from this data capsule.
	 *
	 */
	public void removeCapsuleListener(ICapsuleListener listener) {
		if (capsule != null) {
			synchronized (capsule) {
				capsule.removeCapsuleListener(listener);
			}
		}
	}

	/**
	 * Returns a CapsuleComparator that can be used to compare with other capsules.
	 *
	 */
	public CapsuleComparator getCapsuleComparator(DataCapsule cap) {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.getCapsuleComparator(cap);
			}
		}
		return null;
	}

	/**
	 * Sets the capsule to a different capsule.
	 *
	 */
	public void setCapsule(DataCapsule cap) {
		// This is not synchronized. A call already locked on the old capsule finishes on it, while
		// later calls lock the new one. Passing null switches every delegate to its fallback.
		capsule = cap;
	}

	/**
	 * Adds an attribute slot to this data capsule.
	 *
	 */
	public void addAttributeSlot(AttributeSlot sl) {
		if (capsule != null) {
			// A null slot is ignored rather than passed on.
			if (sl != null) {
				synchronized (capsule) {
					capsule.addAttributeSlot(sl);
				}
			}
		}
	}

	/**
	 * Removes the attribute slot from this data capsule.
	 *
	 */
	public void removeAttributeSlot(AttributeSlot sl) {
		if (capsule != null) {
			if (sl != null) {
				synchronized (capsule) {
					capsule.removeAttributeSlot(sl);
				}
			}
		}
	}


	/**
	 * Removes the named attribute slot from this data capsule.
	 *
	 */
	public void removeAttributeSlot(String attrname) {
		if (capsule != null) {
			if (attrname != null) {
				synchronized (capsule) {
					capsule.removeAttributeSlot(attrname);
				}
			}
		}
	}

	/**
	 * Gets the iterator of mapped slots.
	 *
	 */
	public Iterator attributeSlotIterator() {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.attributeSlotIterator();
			}
		}
		return null;
	}

	/**
	 * Returns true if the object is currently in a valid state. Without a capsule it is valid.
	 *
	 */
	public boolean isValid() {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.isValid();
			}
		}
		return true;
	}

	/**
	 * Returns a copy of the underlying capsule, or null if there is none or the copy fails.
	 *
	 */
	public DataCapsule toCapsule() {
		if (capsule != null) {
			synchronized (capsule) {
				try {
					// Any failure while building the copy is swallowed and reported as null. That
					// is the same result as having no capsule.
					return new DataCapsule(capsule);
				} catch (Exception e) {
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Gets the capsule internally contained in this object. Modifications made
	 * to the returned capsule will be visible in the CapsulatedObject, and vice versa.
	 *
	 */
	public DataCapsule getCapsule() {
		// Returns the live capsule, not a copy. toCapsule returns a separate object instead.
		return capsule;
	}

	/**
	 * Returns the sequence number of the capsule, or Long.MIN_VALUE if there is no capsule.
	 *
	 */
	public long getSequence() {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.getSequence();
			}
		}
		// Long.MIN_VALUE rather than 0 marks the absent capsule, so a stored sequence of 0 is not
		// mistaken for it.
		return Long.MIN_VALUE;
	}

	/**
	 * Removes the sequence information from the capsule.
	 *
	 */
	public void removeSequence() {
		if (capsule != null) {
			synchronized (capsule) {
				capsule.removeSequence();
			}
		}
	}

	/**
	 * Sets the sequence number for this capsule.
	 *
	 */
	public void setSequence(long value) {
		if (capsule != null) {
			synchronized (capsule) {
				// Ignored when there is no capsule, so getSequence then still reports
				// Long.MIN_VALUE.
				capsule.setSequence(value);
			}
		}
	}

	/**
	 * Returns the timestamp of the capsule in ISO form.
	 *
	 */
	public String getISOTimestamp() {
		if (capsule != null) {
			synchronized (capsule) {
				return capsule.getISOTimestamp();
			}
		}
		return null;
	}


}
