package com.minozo.monitor;

/**
 * The monitored component a monitor information base belongs to.
 */
public interface Monitor {
	//===========================================================================
	// Interface methods

	/**
	 * Gets the name of this monitor. The information base of the monitor
	 * carries the same name.
	 * 
	 * @return	The monitor name.
	 */
	public String getName();
}
