package com.minozo.argos;

/**
 * Encapsulates a discrete metric value.
 */
public class Metric {
	//===========================================================================
	// Constants and fields

	/**
	 * The name of this metric.
	 */
	protected String _name = null;

	/**
	 * The update count for this metric.
	 */
	protected long _updateCount = 0;

	//===========================================================================
	// Constructor

	/**
	 * Constructs the new metric by its name.
	 * 
	 * @param	name	The metric name.
	 */
	public Metric(final String name) {
		super();
		_name = name;
	}

	//===========================================================================
	// Instance methods

	/**
	 * Gets the name for this metric.
	 * 
	 * @returns The metric name.
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Resets the metric name.
	 * 
	 * @param	name	The new name for the metric.
	 */
	void setName(String name) {
		_name = name;
	}

	/**
	 * Gets the update count for this metric.
	 * <br>
	 * Note that currently this is not exposed as a writable property.
	 * 
	 * @returns The update count.
	 */
	public long getUpdateCount() {
		return _updateCount;
	}

}
