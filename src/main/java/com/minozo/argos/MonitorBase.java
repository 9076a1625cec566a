package com.minozo.argos;

/**
 * A base monitor that does no timing of its own.
 */
class MonitorBase implements Monitor {
	//===========================================================================
	// Constants and fields

	protected MonitorMaster _master = null;

	//===========================================================================
	// Constructor

	/**
	 * Sets up the monitor base with something to be able to call back to.
	 * 
	 * @param	master	The master of this object.
	 */
	public MonitorBase(MonitorMaster master) {
		super();
		_master = master;
	}

	//===========================================================================
	// Instance methods

	public String getName() {
		return _master.getName();
	}

	/**
	 * Does nothing in the base class.
	 */
	public void start() {
	}

	/**
	 * Does nothing in the base class.
	 */
	public void stop() {
	}

}
