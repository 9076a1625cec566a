package com.minozo.argos;

/**
 * Encapsulates a discrete alert, either an error or a condition.
 */
public class Alert {
	//===========================================================================
	// Constants and fields

	/**
	 * The textual message for the alert.
	 */
	private String _msg = null;

	/**
	 * The time when the alert was raised.
	 */
	private long _time = 0;

	/**
	 * This flag is <b>true</b> if the alert is an error.
	 * If this flag is <b>false</b> the alert is a condition.
	 */
	private boolean _err = false;

	/**
	 * The alert sequence number.
	 */
	private long _seq = 0;

	/**
	 * The alert's severity.
	 */
	private int _sev = 0;

	/**
	 * The alert's major code.
	 */
	private int _maj = 0;

	/**
	 * The alert's minor code.
	 */
	private int _min = 0;

	/**
	 * The alert's category.
	 */
	private String _cat = null;

	/**
	 * A lock object for the next sequence number.
	 */
	private static final Object lock = new Object();

	/**
	 * The next sequence number to allocate.
	 */
	private static volatile long _nextSeq = 0; 

	//===========================================================================
	// Constructor

	/**
	 * Constructs the new alert.
	 * 
	 * @param	msg		The alert message.
	 * @param	severity	The alert's severity.
	 * @param	major	The alert's major code.
	 * @param	minor	The alert's minor code.
	 * @param	cat		The alert's category.
	 * @param	err		A flag that is <b>true</b> if the alert represents
	 * 					an error.
	 */
	public Alert(final String msg, int severity, 
				 int major, int minor, String cat, boolean err)
	{
		super();
		this._msg = msg;
		this._time = System.currentTimeMillis();
		this._seq = nextSequence();
		this._sev = severity;
		this._maj = major;
		this._min = minor;
		this._cat = cat;
		this._err = err;
	}

	//===========================================================================
	// Instance methods

	/**
	 * A safe method to acquire the sequence numbers.
	 * <br>
	 * If this class is instantiated in different classloaders, this method will 
	 * still be thread-safe on a JVM basis. Inter-JVM alerts will require some
	 * global sequence
	 * 
	 * @returns A new sequence number.
	 */
	private static long nextSequence() {
		long seq;
		synchronized (lock) {
			seq = _nextSeq++;
		}
		return seq;
	}

	/**
	 * Gets the error state of the alert.
	 * <br>
	 * Alerts are for errors if this method returns <b>true</b>, otherwise
	 * they're conditions.
	 * 
	 * @returns The error state of this alert.
	 */
	public boolean isError() {
		return this._err;
	}

	/**
	 * Resets the error state of the alert.
	 * 
	 * @param	flag	The new error state.
	 */
	void setError(boolean flag) {
		this._err = flag;
	}

	/**
	 * Gets the message associated with the alert.
	 * 
	 * @returns	The alert's message.
	 */
	public String getMessage() {
		return this._msg;
	}

	/**
	 * Resets the message associated with the alert.
	 * 
	 * @param	msg		The new message.
	 */
	void setMessage(String msg) {
		this._msg = msg;
	}

	/**
	 * Gets the time when this alert was created or modified.
	 * 
	 * @returns The time for the alert.
	 */
	public long getTime() {
		return this._time;
	}

	/**
	 * Resets the time when the alert was created or modified.
	 * <br>
	 * This does not necessarily reset the time field to "now".
	 * 
	 * @param	millis	The new time for the alert.
	 */
	public void setTime(long millis) {
		this._time = millis;
	}

	/**
	 * Gets the sequence number of this alert.
	 * <br>
	 * This is a system-wide unique sequence number (within one JVM).
	 * 
	 * @returns	The sequence number for this alert.
	 */
	public long getSequence() {
		return this._seq;
	}

	/**
	 * Resets the sequence number for this alert.
	 * <br>
	 * <b>Do not use this method unless you really know what you're doing!</b>
	 * It doesn't change the global sequence counter.
	 * 
	 * @param	seq		The new sequence number for this alert.
	 */
	public void setSequence(long seq) {
		this._seq = seq;
	}

	/**
	 * Gets the severity for this alert.
	 * 
	 * @returns The alert's severity.
	 */
	public int getSeverity() {
		return this._sev;
	}

	/**
	 * Resets the severity for this alert.
	 * <br>
	 * This severity value is stored only in the alert.
	 * 
	 * @param	sev		The new severity for this alert.
	 */
	public void setSeverity(int sev) {
		this._sev = sev;
	}

	/**
	 * Gets the alert category.
	 * 
	 * @returns	The alert category.
	 */
	public String getCategory() {
		return this._cat;
	}

	/**
	 * Gets the major code for this alert.
	 * <br>
	 * This added to the minor code and severity provides for further 
	 * alert categorization.
	 * 
	 * @returns The major code for this alert.
	 */
	public int getMajorCode() {
		return this._maj;
	}

	/**
	 * Gets the minor code for this alert.
	 * <br>
	 * This added to the major code and severity provides for further 
	 * alert categorization.
	 * 
	 * @returns The minor code for this alert.
	 */
	public int getMinorCode() {
		return this._min;
	}

	/**
	 * Creates a toString() representation of the alert.
	 * 
	 * @returns A diagnostics string for the alert.
	 */
	public String toString() {
		return new StringBuffer()
			.append("Alert:").append(this._seq)
			.append(":").append(this._maj)
			.append(":").append(this._min)
			.append(":").append(this._sev)
			.append(":").append(this._time)
			.append(":").append(this._msg)
			.toString();
	}
}
