package com.minozo.argos;

/**
 * A utility monitor that allows the user to test and track time 
 * elapsed in one or more critical regions.
 */
public interface Monitor {
	//===========================================================================
	// Interface methods

	/**
	 * Begins timing the critical region.
	 */
	public void start();

	/**
	 * Stops timing the critical region.
	 */
	public void stop();

}
