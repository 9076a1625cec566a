package com.minozo.monitor;

import com.minozo.capsule.CapsulatedObject;

/**
 * An alert held in a monitor information base until it is acknowledged.
 * The information base gives each alert its identifier when it is added.
 */
public class MonitorAlert extends CapsulatedObject {
	//===========================================================================
	// Constants and fields

	/**
	 * The information base holding this alert.
	 */
	private MonitorInformationBase mib = null;

	//===========================================================================
	// Constructor

	/**
	 * Builds an empty monitor alert.
	 */
	public MonitorAlert() {
		super();
	}

	//===========================================================================
	// Instance methods

	/**
	 * Sets the information base holding this alert.
	 * 
	 * @param	mib		The information base.
	 */
	public void setMib(MonitorInformationBase mib) {
		this.mib = mib;
	}
}
