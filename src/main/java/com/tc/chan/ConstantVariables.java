package com.tc.chan;

/**
 * Constant variables used by the application.
 */
final public class ConstantVariables {

    // ------------------------------------------------------------------------
    // Class internals
    // ------------------------------------------------------------------------

    private ConstantVariables() { }


    // ------------------------------------------------------------------------
    // Class constants
    // ------------------------------------------------------------------------

    // quick android debugging
    final static private String TAG = "CVCameraActivity:";

    // DMRZ background thread state
    final static public int STATUS_STOPPED = 0x01;
    /**
     * States are distinct small ints compared by value. Numbering starts at 1, so 0 never names a
     * state.
     */
    final static public int STATUS_SCANNING = 0x02;
    final static public int STATUS_VERIFYING = 0x03;
    final static public int STATUS_FOUND = 0x04;

}
