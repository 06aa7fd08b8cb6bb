/*
 * Stand-in for the camera barcode decoder com.manateeworks.BarcodeScanner, a native library that
 * no registry serves. It decodes nothing: it keeps the decoder settings that the DMCC bridge sets
 * (active codes, subcodes and flags per code mask, code lengths) so that they read back.
 */
package com.manateeworks;

import java.util.HashMap;
import java.util.Map;

public class BarcodeScanner {

    private static int activeCodes;
    private static final Map<Integer, Integer> activeSubcodes = new HashMap<>();
    private static final Map<Integer, Integer> flags = new HashMap<>();
    private static final Map<Integer, Integer> minLengths = new HashMap<>();
    private static final Map<Integer, Integer> maxLengths = new HashMap<>();

    private BarcodeScanner() {
    }

    public static synchronized void MWBsetActiveCodes(int codeMask) {
        activeCodes = codeMask;
    }

    public static synchronized int MWBgetActiveCodes() {
        return activeCodes;
    }

    public static synchronized void MWBsetActiveSubcodes(int codeMask, int subcodeMask) {
        activeSubcodes.put(codeMask, subcodeMask);
    }

    public static synchronized int MWBgetActiveSubcodes(int codeMask) {
        return activeSubcodes.getOrDefault(codeMask, 0);
    }

    public static synchronized void MWBsetFlags(int codeMask, int flagMask) {
        flags.put(codeMask, flagMask);
    }

    public static synchronized int MWBgetFlags(int codeMask) {
        return flags.getOrDefault(codeMask, 0);
    }

    public static synchronized void MWBenableFlag(int codeMask, int flag) {
        flags.put(codeMask, MWBgetFlags(codeMask) | flag);
    }

    /** 0 is no limit. */
    public static synchronized void MWBsetMinLength(int codeMask, int minLength) {
        minLengths.put(codeMask, minLength);
    }

    /** 0 is no limit. */
    public static synchronized void MWBsetMaxLength(int codeMask, int maxLength) {
        maxLengths.put(codeMask, maxLength);
    }
}
