package com.minozo.argos;

/**
 * A monitor that times a critical region each time it is started and
 * stopped, keeping the number of timed regions and their total time.
 */
class TimingMonitor extends MonitorBase {
	//===========================================================================
	// Constants and fields

	/**
	 * The instant the current region started, in nanoseconds.
	 */
	private long _started = 0;

	/**
	 * This flag is <b>true</b> between a start and its stop.
	 */
	private boolean _running = false;

	/**
	 * The number of regions timed so far.
	 */
	private long _count = 0;

	/**
	 * The total time spent in the timed regions, in nanoseconds.
	 */
	private long _total = 0;

	//===========================================================================
	// Constructor

	/**
	 * Sets up the timing monitor for its master.
	 * 
	 * @param	master	The master of this object.
	 */
	public TimingMonitor(MonitorMaster master) {
		super(master);
	}

	//===========================================================================
	// Instance methods

	/**
	 * Begins timing the critical region. Starting again before a stop
	 * restarts the region.
	 */
	public synchronized void start() {
		_started = System.nanoTime();
		_running = true;
	}

	/**
	 * Stops timing the critical region and adds its time to the total.
	 * A stop without a start is ignored.
	 */
	public synchronized void stop() {
		if (_running) {
			_total += System.nanoTime() - _started;
			_count++;
			_running = false;
		}
	}

	/**
	 * Gets the number of regions timed so far.
	 * 
	 * @returns	The number of completed regions.
	 */
	public synchronized long getCount() {
		return _count;
	}

	/**
	 * Gets the total time spent in the timed regions.
	 * 
	 * @returns	The total elapsed time in milliseconds.
	 */
	public synchronized long getTotal() {
		return _total / 1000000L;
	}
}
