package com.minozo.argos;

/**
 * A default monitor used when the owning base is disabled.
 */
class NullMonitor extends MonitorBase {
	//===========================================================================
	// Constructor

	public NullMonitor(MonitorMaster master) {
		super(master);
	}

    public static void main(String[] args) {
    }
}
