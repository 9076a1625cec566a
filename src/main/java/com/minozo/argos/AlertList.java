package com.minozo.argos;

import java.util.LinkedList;

/**
 * A list of alerts. Used internally only to manage ring buffers of alerts.
 */
class AlertList {
	//===========================================================================
	// Constants and fields

	/**
	 * The maximum number of alerts to keep per ring buffer.
	 */
	private static int _maxAlerts = 1000;

	/**
	 * The alert list.
	 */
	LinkedList _list = new LinkedList();

	//===========================================================================
	// Constructor

	/**
	 * Default constructor to create an empty alert list.
	 */
	public AlertList() {
		super();
	}

	//===========================================================================
	// Class methods

	/**
	 * Gets the maximum number of alerts this object could host.
	 * 
	 * @returns The maximum number of alerts.
	 */
	static int getMaxAlerts() {
		return _maxAlerts;
	}

	/**
	 * Sets the maximum number of alerts to track.
	 * 
	 * @param	max		The new maximum number of alerts for this list.
	 */
	static void setMaxAlerts(int max) {
		_maxAlerts = max;
	}

	//===========================================================================
	// Instance methods

	/**
	 * Appends a new alert to the list.
	 * 
	 * @param	alert	The alert to add.
	 */
	public synchronized void add(Alert alert) {
		while (!_list.isEmpty() && _list.size() >= _maxAlerts) {
			_list.removeFirst();
		}
		_list.add(alert);
	}

	/**
	 * Gets a particular alert by its sequennce number.
	 * <br>
	 * If the alert is outside the current range of this list, or is within
	 * the range but not found, the method returns null.
	 * 
	 * @param	seq		The alert sequence number.
	 * @return	The alert if it exists or null otherwise.
	 */
	public synchronized Alert get(long seq) {
		Alert retval = null;
		if (_list.isEmpty()) {
			return null;
		}

		// If we are not able to bracket a value, then we're either
		// out of range or the value's coming.

		if (((Alert)_list.getFirst()).getSequence() <= seq) {
			if (((Alert)_list.getLast()).getSequence() >= seq) {
				// Do a binary search for the value. Don't descend into
				// the recursive version to avoid unwinding overhead.
				int low = 0;
				int high = _list.size() - 1;
				int i;
			
				while (low <= high) {
					i = (low + high) >> 1;
					retval = (Alert)_list.get(i);
					final long value = retval.getSequence();
					if (value < seq) {
						low = i + 1;
					} else if (value > seq) {
						high = i - 1;
					} else {
						return (Alert)_list.get(i);
					}
				}
			} else {
				// The value hasn't entered the list yet.
				System.out.println("Not created yet");
			}
		} else {
			System.out.println("Expired");
		}

		// If we get here, the value isn't present.
		return null;
	}

	/**
	 * Gets the first alert in the list.
	 * 
	 * @returns The first alert in the list.
	 */
	public synchronized Alert getFirst() {
		return _list.isEmpty() ? null : (Alert)_list.getFirst();
	}

	/**
	 * Gets the last alert in the list.
	 * 
	 * @returns The last alert in the list.
	 */
	public synchronized Alert getLast() {
		return _list.isEmpty() ? null : (Alert)_list.getLast();
	}

	/**
	 * Creates and adds a new alert to the ring buffer.
	 * 
	 * @param	severity	The severity for the new alert.
	 */
	public synchronized Alert createAlert(
			String msg, int severity, int major, int minor, 
			String cat, boolean err) 
	{
		final Alert retval = new Alert(msg, severity, major, minor, cat, err);
		while (!_list.isEmpty() && _list.size() >= _maxAlerts) {
			_list.removeFirst();
		}
		_list.add(retval);
		return retval;
	}

	/**
	 * Creates and adds a new alert with a given message.
	 * <br>
	 * The severity is 0, the major and minor codes are 0, the category 
	 * is <b>null</b>, and the type is "condition".
	 * 
	 * @param	msg		The message.
	 */
	public Alert createAlert(String msg) {
		return createAlert(msg, 0, 0, 0, null, false);
	}

	/**
	 * Gets the size of this ring buffer.
	 * 
	 * @returns	The number of messages in this ring buffer.
	 */
	public int getSize() {
		return _list.size();
	}
}
