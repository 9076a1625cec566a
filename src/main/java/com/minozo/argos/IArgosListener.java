package com.minozo.argos;

/**
 * A callback listener for notification of alert traffic.
 */
public interface IArgosListener {
    //===========================================================================
    // Interface methods

    /**
     * Receives an alert.
     * 
     * @param	alert	The alert.
     */
    void onAlert(Alert alert);
}
