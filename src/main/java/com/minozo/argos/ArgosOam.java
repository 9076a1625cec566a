package com.minozo.argos;

import com.minozo.capsule.DataCapsule;

/**
 * Something that knows about OAM messages.
 */
class ArgosOam {
	private ArgosOam() {
		super();
	}

	/**
	 * Creates an empty capsule of type "OAM" for a system start.
	 */
	public static DataCapsule createSystemStart() {
		DataCapsule retval = new DataCapsule();
		retval.setType("OAM");
		return retval;
	}


}
