package com.solvilio.dataman.sdk;

/**
 * How the camera scanner reports a decode.
 */
class CameraConnector {
    static boolean vibrateOnDecode = true;
    /** The DATA.RESULT-TYPE bits; bit i is param_resultTypeArray[i]. */
    static int param_resultType = 1;
    static boolean[] param_resultTypeArray = {true, false, false, false, false};
}
