package com.minozo.capsule;

import com.minozo.xml.XmlFrame;

import java.net.InetAddress;
import java.net.URI;
import java.util.Date;
import java.util.Iterator;

/**
 * <p>This interface defines the public methods of a data capsule.</p>
 * 
 * @see		DataCapsule
 */

public interface ICapsulated
{
	// Attribute methods for modifying objects
	public void putAttribute(String name, Object value, boolean writable, String units) throws AttributeException;
	/**
	 * Shorter forms of the four-argument putAttribute, leaving out the flag, the units or
	 * both.
	 */
	public void putAttribute(String name, Object value) throws AttributeException;
	public void putAttribute(String name, Object value, boolean writable) throws AttributeException;
	public void putAttribute(String name, Object value, String units) throws AttributeException;
	public void putAttribute(Attribute attr) throws AttributeException;

	/**
	 * Same as putAttribute without units.
	 */
	public void setAttribute(String name, Object value) throws AttributeException;
	public void setAttribute(String name, Object value, boolean writable) throws AttributeException;

	//	Attribute methods for retrieving information
	public Attribute getAttribute(String name);
	/**
	 * getString and getAttributeValue declare no checked exception. The typed getters below
	 * declare DataCapsuleException, which callers must catch.
	 */
	public String getString(String name);
	public String getString(String name, String defaultString);
	public long getLong(String name) throws DataCapsuleException;
	public URI getURI(String name) throws DataCapsuleException;
	public int getInt(String name) throws DataCapsuleException;
	public InetAddress getIP(String name) throws DataCapsuleException;
	public boolean getBoolean(String name) throws DataCapsuleException;
	public Object[] getArray(String name) throws DataCapsuleException;
	public java.util.Date getDate(String name) throws DataCapsuleException;
	public Object getAttributeValue(String name);
	public int getAttributeCount();

	public int getChildCount();

	public Iterator getAttributeIterator();
	public Iterator getAttributeNameIterator();
	public String[] getAttributeNames();
	public Iterator getChildIterator();
	public Iterator getChildIterator(String type);
	/**
	 * Returns the first child of the given type, or null.
	 */
	public DataCapsule getChild(String type);
	public Iterator getNamedChildIterator(String name);
	public void watch();

	// Misc.
	public boolean contains(String attributeName);
	/**
	 * contains is overloaded: a String argument checks attributes, a DataCapsule argument checks
	 * children.
	 */
	public boolean contains(DataCapsule child);
	
	public int getAttributeType(String name);

	// Destructive update methods
	public void clearAttributes();

	// Various identities
	public void setIdentifier(String id);
	public String getIdentifier();
	public void setName(String a_name);
	public String getName();
	public void setTimestamp();
	public void setTimestamp(java.util.Date date);
	public java.util.Date getTimestamp();
	public String getISOTimestamp();
	public boolean hasName();
	public void setType(String a_type);
	public String getType();
	public void setClassName(String className);
	public String getClassName();
	public void setNamespace(final String namespace);
	public String getNamespace();
	public void reset();
	public boolean isModified();

	// Merge routines
	public boolean merge(DataCapsule source) throws AttributeException, DataCapsuleException;
	public boolean update(DataCapsule source) throws AttributeException, DataCapsuleException;
	public boolean join(DataCapsule source) throws AttributeException, DataCapsuleException;
	public boolean sync(DataCapsule source) throws AttributeException, DataCapsuleException;
	public void clearModified();

	// Methods for generation & parsing XML
	public void parse(XmlFrame xmlFrame, String query);
	public void parse(XmlFrame xmlFrame);
	/**
	 * Adds a child capsule; remove returns whether the child was found and removed.
	 */
	public void add(DataCapsule childCapsule) throws DataCapsuleException;
	public boolean remove(DataCapsule childCapsule);
	/**
	 * Removes the named attribute and returns its value, or null when there was none.
	 */
	public Object removeAttribute(String attributeName);
	public String toIndentedXML(int indent);
	public String toIndentedXML();
	public String toXML();
	public String toString();

	public void addAttributes(DataCapsule c, boolean overwrite) throws AttributeException;

	// Listener methods
	public void addCapsuleListener(ICapsuleListener l);
	public void removeCapsuleListener(ICapsuleListener l);
	
	/**
	 * Returns a comparator of this capsule against the given one.
	 */
	public CapsuleComparator getCapsuleComparator(DataCapsule c);

	//	Methods for manipulating slots
	public void addAttributeSlot(AttributeSlot slot);
	public void removeAttributeSlot(AttributeSlot slot);
	public void removeAttributeSlot(String attributeName);
	public Iterator attributeSlotIterator();

	// Validation methods
	public boolean isValid();

	// Access to the underlying capsule
	public DataCapsule toCapsule();
	/**
	 * Returns the underlying capsule itself; toCapsule returns a copy.
	 */
	public DataCapsule getCapsule();

	// Sequencing methods
	public long getSequence();
	/**
	 * Sets the sequence number; removeSequence clears it.
	 */
	public void setSequence(long sequence);
	public void removeSequence();
}
