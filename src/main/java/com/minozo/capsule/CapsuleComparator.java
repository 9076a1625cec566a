/*
 * Compares two capsules one level deep and sorts the differences into six lists: children added,
 * changed and deleted, and attributes added, changed and deleted. The constructor runs build(),
 * which fills each list with its own pass and then sets the equivalent flag; the getters and
 * dump() only read the lists afterwards. Children are paired by a key of type, name, identifier,
 * class name and namespace, while attributes are paired by name alone. Added and changed entries
 * are objects taken from the second capsule, and deleted entries are objects taken from the first.
 */
package com.minozo.capsule;

import com.minozo.util.StringUtil;

public final class CapsuleComparator
{
  /**
   * The capsule whose children and attributes are reported as deleted when the second capsule
   * lacks them.
   */
  private DataCapsule primary = null;
  /**
   * The capsule whose children and attributes are reported as added, or as changed against a
   * partner in the first capsule.
   */
  private DataCapsule secondary = null;
  /**
   * Read by isEquivalent() and dump(); true only when all six lists are empty after build().
   */
  private boolean equivalent = false;

  /**
   * Child lists hold DataCapsule objects in raw Vectors, so readers such as dump() cast each entry
   * on the way out.
   */
  private java.util.Vector addedchild = new java.util.Vector();
  private java.util.Vector changedchild = new java.util.Vector();
  private java.util.Vector deletedchild = new java.util.Vector();

  /**
   * Attribute lists hold Attribute objects: from the second capsule for added and changed, from
   * the first for deleted.
   */
  private java.util.Vector addedattribute = new java.util.Vector();
  private java.util.Vector changedattribute = new java.util.Vector();
  private java.util.Vector deletedattribute = new java.util.Vector();

  /**
   * A null argument throws NullPointerException. build() always runs, because equals() does not
   * compare children that have no partner of the same key.
   */
  public CapsuleComparator(DataCapsule first, DataCapsule second)
  {
    this.primary = first;
    this.secondary = second;
    build();
  }

  private void build()
  {
    // Reset first so the flag can only become true through the emptiness check after all six
    // passes.
    equivalent = false;
    buildAddedChild();
    buildChangedChild();
    buildDeletedChild();
    buildAddedAttribute();
    buildChangedAttribute();
    buildDeletedAttribute();

    // The capsules are reported equivalent when none of the six lists received an entry.
    if((addedchild.size() == 0) &&
      (changedchild.size() == 0) &&
      (deletedchild.size() == 0) &&
      (addedattribute.size() == 0) &&
      (changedattribute.size() == 0) &&
      (deletedattribute.size() == 0))
    {
      equivalent = true;
    }
  }

  /**
   * Puts into addedchild each child of the second capsule that has no child in the first with the
   * same five-part key. Timestamp is not part of the key, so a child that differs only in its
   * stamp is not added. Every pair is scanned, so the cost grows with the product of the two child
   * counts.
   */
  private void buildAddedChild()
  {
    for(java.util.Iterator si = secondary.getChildIterator(); si.hasNext(); )
    {
      DataCapsule second_child = (DataCapsule)si.next();
      boolean found = false;
      for(java.util.Iterator pi = primary.getChildIterator(); pi.hasNext(); )
      {
        DataCapsule first_child = (DataCapsule)pi.next();
        // All five fields must match; a mismatch in any one, for example the same type and name
        // under another namespace, makes the pair count as different children.
        if((StringUtil.notNull(first_child.getType()).equals(StringUtil.notNull(second_child.getType()))) &&
          (StringUtil.notNull(first_child.getName()).equals(StringUtil.notNull(second_child.getName()))) &&
          (StringUtil.notNull(first_child.getIdentifier()).equals(StringUtil.notNull(second_child.getIdentifier()))) &&
          (StringUtil.notNull(first_child.getClassName()).equals(StringUtil.notNull(second_child.getClassName()))) &&
          (StringUtil.notNull(first_child.getNamespace()).equals(StringUtil.notNull(second_child.getNamespace()))))
        {
          found = true;
          break;
        }
      }
      if(!found) { addedchild.add(second_child); }
    }
  }

  /**
   * A second-capsule child goes into changedchild when some first-capsule child has the same key
   * but is not equal under DataCapsule.equals; with several same-key partners, one unequal partner
   * is enough. A child with no key partner never lands here, only in addedchild.
   */
  private void buildChangedChild()
  {
    for(java.util.Iterator si = secondary.getChildIterator(); si.hasNext(); )
    {
      DataCapsule second_child = (DataCapsule)si.next();
      boolean changed = false;
      for(java.util.Iterator pi = primary.getChildIterator(); pi.hasNext(); )
      {
        DataCapsule first_child = (DataCapsule)pi.next();
        if((StringUtil.notNull(first_child.getType()).equals(StringUtil.notNull(second_child.getType()))) &&
          (StringUtil.notNull(first_child.getName()).equals(StringUtil.notNull(second_child.getName()))) &&
          (StringUtil.notNull(first_child.getIdentifier()).equals(StringUtil.notNull(second_child.getIdentifier()))) &&
          (StringUtil.notNull(first_child.getClassName()).equals(StringUtil.notNull(second_child.getClassName()))) &&
          (StringUtil.notNull(first_child.getNamespace()).equals(StringUtil.notNull(second_child.getNamespace()))) &&
          (!first_child.equals(second_child)))
        {
          changed = true;
          break;
        }
      }
      if(changed) { changedchild.add(second_child); }
    }
  }

  /**
   * Mirror of buildAddedChild: each first-capsule child with no key partner among the second
   * capsule's children is listed as deleted.
   */
  private void buildDeletedChild()
  {
    for(java.util.Iterator pi = primary.getChildIterator(); pi.hasNext(); )
    {
      DataCapsule first_child = (DataCapsule)pi.next();
      boolean deleted = true;
      for(java.util.Iterator si = secondary.getChildIterator(); si.hasNext(); )
      {
        DataCapsule second_child = (DataCapsule)si.next();
        if((StringUtil.notNull(first_child.getType()).equals(StringUtil.notNull(second_child.getType()))) &&
          (StringUtil.notNull(first_child.getName()).equals(StringUtil.notNull(second_child.getName()))) &&
          (StringUtil.notNull(first_child.getIdentifier()).equals(StringUtil.notNull(second_child.getIdentifier()))) &&
          (StringUtil.notNull(first_child.getClassName()).equals(StringUtil.notNull(second_child.getClassName()))) &&
          (StringUtil.notNull(first_child.getNamespace()).equals(StringUtil.notNull(second_child.getNamespace()))))
        {
          deleted = false;
          break;
        }
      }
      if(deleted) { deletedchild.add(first_child); }
    }
  }

  /**
   * Attributes are matched by name only; an attribute of the second capsule whose name the first
   * does not contain counts as added.
   */
  private void buildAddedAttribute()
  {
    for(java.util.Iterator i = secondary.getAttributeIterator(); i.hasNext(); )
    {
      Attribute attr = (Attribute)i.next();
      if(!primary.contains(attr.getName()))
      {
        addedattribute.add(attr);
      }
    }
  }

  private void buildChangedAttribute()
  {
    for(java.util.Iterator i = secondary.getAttributeIterator(); i.hasNext(); )
    {
      Attribute attr = (Attribute)i.next();
      if(primary.contains(attr.getName()))
      {
        // Compares the first capsule's attribute of the same name with this one through
        // Attribute.equals; an unequal one is listed with the second capsule's object.
        if(!primary.getAttribute(attr.getName()).equals(attr))
        {
          changedattribute.add(attr);
        }
      }
    }
  }

  /**
   * An attribute of the first capsule whose name the second capsule lacks counts as deleted.
   */
  private void buildDeletedAttribute()
  {
    for(java.util.Iterator i = primary.getAttributeIterator(); i.hasNext(); )
    {
      Attribute attr = (Attribute)i.next();
      if(!secondary.contains(attr.getName()))
      {
        deletedattribute.add(attr);
      }
    }
  }

  public boolean isEquivalent()
  {
    return equivalent;
  }

  public java.util.Iterator getAddedChildrenIterator()
  {
    return addedchild.iterator();
  }

  public int getAddedChildCount()
  {
    return addedchild.size();
  }

  public java.util.Iterator getChangedChildrenIterator()
  {
    return changedchild.iterator();
  }

  public int getChangedChildCount()
  {
    return changedchild.size();
  }

  public java.util.Iterator getDeletedChildrenIterator()
  {
    return deletedchild.iterator();
  }

  public int getDeletedChildCount()
  {
    return deletedchild.size();
  }

  public java.util.Iterator getAddedAttributeIterator()
  {
    return addedattribute.iterator();
  }

  public int getAddedAttributeCount()
  {
    return addedattribute.size();
  }

  public java.util.Iterator getChangedAttributeIterator()
  {
    return changedattribute.iterator();
  }

  public int getChangedAttributeCount()
  {
    return changedattribute.size();
  }

  public java.util.Iterator getDeletedAttributeIterator()
  {
    return deletedattribute.iterator();
  }

  public int getDeletedAttributeCount()
  {
    return deletedattribute.size();
  }

  /**
   * Renders the lists as text, one CRLF-terminated line per entry, in the order added, changed and
   * deleted children, then added, changed and deleted attributes. An equivalent pair gets a fixed
   * sentence instead.
   */
  public String dump()
  {
    StringBuffer retval = new StringBuffer();
    if(!isEquivalent())
    {
      for(java.util.Iterator it = getAddedChildrenIterator(); it.hasNext(); )
      {
        DataCapsule child = (DataCapsule)it.next();
        if(child != null)
        {
          // Example: an added child of type Cat named Bob with no class, stamp or id prints
          // "Capsule 'Cat' name='Bob' has been added" and a CRLF. Namespace is not printed, so two
          // entries differing only in namespace produce identical lines.
          retval.append("Capsule '" + child.getType() + "'");
          if(child.getName() != null) { retval.append(" name='" + child.getName() + "'"); }
          if(child.getClassName() != null) { retval.append(" class='" + child.getClassName() + "'"); }
          if(child.getTimestamp() != null) { retval.append(" stamp='" + child.getTimestamp() + "'"); }
          if(child.getIdentifier() != null) { retval.append(" id='" + child.getIdentifier() + "'"); }
          retval.append(" has been added" + "\r\n");
        }
      }
      for(java.util.Iterator it = getChangedChildrenIterator(); it.hasNext(); )
      {
        DataCapsule child = (DataCapsule)it.next();
        if(child != null)
        {
          retval.append("Capsule '" + child.getType() + "'");
          if(child.getName() != null) { retval.append(" name='" + child.getName() + "'"); }
          if(child.getClassName() != null) { retval.append(" class='" + child.getClassName() + "'"); }
          if(child.getTimestamp() != null) { retval.append(" stamp='" + child.getTimestamp() + "'"); }
          if(child.getIdentifier() != null) { retval.append(" id='" + child.getIdentifier() + "'"); }
          retval.append(" has changed" + "\r\n");
        }
      }
      for(java.util.Iterator it = getDeletedChildrenIterator(); it.hasNext(); )
      {
        DataCapsule child = (DataCapsule)it.next();
        if(child != null)
        {
          retval.append("Capsule '" + child.getType() + "'");
          if(child.getName() != null) { retval.append(" name='" + child.getName() + "'"); }
          if(child.getClassName() != null) { retval.append(" class='" + child.getClassName() + "'"); }
          if(child.getTimestamp() != null) { retval.append(" stamp='" + child.getTimestamp() + "'"); }
          if(child.getIdentifier() != null) { retval.append(" id='" + child.getIdentifier() + "'"); }
          retval.append(" has been deleted" + "\r\n");
        }
      }
      for(java.util.Iterator it = getAddedAttributeIterator(); it.hasNext(); )
      {
        Attribute attr = (Attribute)it.next();
        if(attr != null)
        {
          // Attribute lines give only the name and type name, not values, so a changed line does
          // not show what changed.
          retval.append("Attribute '" + attr.getName() + "' type='" + attr.getTypeName() + "' has been added" + "\r\n");
        }
      }
      for(java.util.Iterator it = getChangedAttributeIterator(); it.hasNext(); )
      {
        Attribute attr = (Attribute)it.next();
        if(attr != null)
        {
          retval.append("Attribute '" + attr.getName() + "' type='" + attr.getTypeName() + "' has been changed" + "\r\n");
        }
      }
      for(java.util.Iterator it = getDeletedAttributeIterator(); it.hasNext(); )
      {
        Attribute attr = (Attribute)it.next();
        if(attr != null)
        {
          retval.append("Attribute '" + attr.getName() + "' type='" + attr.getTypeName() + "' has been deleted" + "\r\n");
        }
      }
      return retval.toString();
    }
    else { return "Capsules are equivalent"; }
  }
}
