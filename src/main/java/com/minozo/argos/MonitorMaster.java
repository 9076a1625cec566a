package com.minozo.argos;

import java.util.ArrayList;

/**
 * A named source of monitors that tracks the monitors it creates
 * while enabled.
 */
class MonitorMaster{
	//===========================================================================
	// Constants and fields

	String _name = null;

	private final ArrayList monitors = new ArrayList();

	private volatile boolean _enabled = true;

	//===========================================================================
	// Constructor

	/**
	 * Defines the base monitor with a name.
	 * 
	 * @param	name	The name of the monitor.
	 */
	public MonitorMaster(String name) {
		super();
		_name = name;
	}

	//===========================================================================
	// Instance methods

	/**
	 * Gets the name for this monitor.
	 * 
	 * @returns The monitor name.
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Returns the enabled state for this monitor.
	 * 
	 * @returns	The enabled state of this monitor.
	 */
	public synchronized boolean isEnabled() {
		return _enabled;
	}

	/**
	 * Sets the enabled flag for this monitor.
	 * 
	 * @param	flag	The new value for the monitor's enabled flag.
	 */
	public synchronized void setEnabled(boolean flag) {
		_enabled = flag;
	}

	/**
	 * Creates a monitor from this base.
	 * <br>
	 * If this base is disabled, this method will return a <i>NullMonitor</i>
	 * which is not tracked.
	 * 
	 * @returns	A TimingMonitor if this base is enabled.
	 */
	public Monitor createMonitor() {
		Monitor retval;
		if (_enabled) {
			retval = new TimingMonitor(this);
			synchronized (monitors) {
				monitors.add(retval);
			}
		} else {
			retval = new NullMonitor(this);
		}
		return retval;
	}

}
