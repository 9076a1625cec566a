package com.minozo.monitor;

import com.minozo.capsule.CapsulatedObject;

/**
 * An event queued in a monitor information base. The information base
 * gives each event its sequence number when it is added.
 */
public class MonitorEvent extends CapsulatedObject {
	//===========================================================================
	// Constructor

	/**
	 * Builds an empty monitor event.
	 */
	public MonitorEvent() {
		super();
	}
}
