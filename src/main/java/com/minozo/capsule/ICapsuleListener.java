/*
 * Callback interface through which a DataCapsule reports attribute changes, clears, structural
 * changes and resets to listeners.
 */
package com.minozo.capsule;

/**
 * @see DataCapsule
 */

public interface ICapsuleListener
{
	/**
	 * Receives the changed attribute's name with its old and new values.
	 */
	public void dataCapsuleAttributeModified(DataCapsule target, String attributeName, Object oldValue, Object newValue);
	public void dataCapsuleAttributesCleared(DataCapsule target);
	public void dataCapsuleStructureModified(DataCapsule target);
	public void dataCapsuleModified(DataCapsule target, String attributeName, Object oldValue, Object newValue);
	public void dataCapsuleReset(DataCapsule target);
}
