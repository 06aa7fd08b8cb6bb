package com.solvilio.dataman.sdk;

import com.manateeworks.BarcodeScanner;
import com.solvilio.dataman.sdk.CommonData.DMCC_COMMANDS;
import com.solvilio.dataman.sdk.CommonData.Operation;

/**
 * One DMCC command and what it drives. What it drives follows from its place in the table: a
 * symbology (code mask, subcodes), a subcode of a code mask, a flag of a code mask, a code size
 * of a code mask (on, min, max) or a setting.
 */
class CameraCommands {

    private static final int FIRST_SUBCODE = 14;
    private static final int FIRST_FLAG = 34;
    private static final int FIRST_CODE_SIZE = 41;
    private static final int FIRST_SETTING = 48;
    private static final int LAST_SETTING = 72;

    final DMCC_COMMANDS command;
    final int mw_command_arg1;
    final int mw_command_arg2;
    final boolean gets;
    final boolean sets;
    final boolean defaults;
    final boolean resets;
    final int default1;
    final int default2;
    final int default3;
    /** The current values of a code size or setting, one for each default given. */
    private final int[] values;

    CameraCommands(DMCC_COMMANDS command, int mw_command_arg1, int mw_command_arg2, boolean gets, boolean sets,
                   boolean defaults, boolean resets, int default1) {
        this(command, mw_command_arg1, mw_command_arg2, gets, sets, defaults, resets, new int[]{default1});
    }

    CameraCommands(DMCC_COMMANDS command, int mw_command_arg1, int mw_command_arg2, boolean gets, boolean sets,
                   boolean defaults, boolean resets, int default1, int default2) {
        this(command, mw_command_arg1, mw_command_arg2, gets, sets, defaults, resets, new int[]{default1, default2});
    }

    CameraCommands(DMCC_COMMANDS command, int mw_command_arg1, int mw_command_arg2, boolean gets, boolean sets,
                   boolean defaults, boolean resets, int default1, int default2, int default3) {
        this(command, mw_command_arg1, mw_command_arg2, gets, sets, defaults, resets, new int[]{default1, default2, default3});
    }

    private CameraCommands(DMCC_COMMANDS command, int mw_command_arg1, int mw_command_arg2, boolean gets, boolean sets,
                           boolean defaults, boolean resets, int[] defaultValues) {
        this.command = command;
        this.mw_command_arg1 = mw_command_arg1;
        this.mw_command_arg2 = mw_command_arg2;
        this.gets = gets;
        this.sets = sets;
        this.defaults = defaults;
        this.resets = resets;
        // -1 marks a default that is not given, as it marks an argument that is not given.
        this.default1 = defaultValues[0];
        this.default2 = defaultValues.length > 1 ? defaultValues[1] : -1;
        this.default3 = defaultValues.length > 2 ? defaultValues[2] : -1;
        // A command that can't be set keeps the value it is built with.
        this.values = sets ? defaultValues.clone() : new int[]{mw_command_arg2};
    }

    /**
     * GET gives the current value as text; SET applies the arguments (-1 where not given) and
     * gives "", or "102" for a value out of range. Anything else is "101".
     */
    String run(Operation operation, int arg1, int arg2, int arg3) {
        if (operation == Operation.GET && gets) {
            return get();
        }
        if (operation == Operation.SET && sets) {
            return set(arg1, arg2, arg3);
        }
        return "101";
    }

    private boolean isSymbology() {
        return command.ordinal() < FIRST_SUBCODE || command.ordinal() > LAST_SETTING;
    }

    private String get() {
        final int index = command.ordinal();
        if (isSymbology()) {
            return onOff((BarcodeScanner.MWBgetActiveCodes() & mw_command_arg1) != 0);
        } else if (index < FIRST_FLAG) {
            return onOff((BarcodeScanner.MWBgetActiveSubcodes(mw_command_arg1) & mw_command_arg2) != 0);
        } else if (index < FIRST_CODE_SIZE) {
            return onOff((BarcodeScanner.MWBgetFlags(mw_command_arg1) & mw_command_arg2) != 0);
        } else if (index < FIRST_SETTING) {
            return onOff(values[0] == 1) + " " + values[1] + " " + values[2];
        } else if (command == DMCC_COMMANDS.DEVICE_NAME) {
            return CommonData.deviceName;
        } else if (command == DMCC_COMMANDS.DATA_RESULT_TYPE) {
            return String.valueOf(CameraConnector.param_resultType);
        }
        StringBuilder sb = new StringBuilder();
        for (int value : values) {
            sb.append(sb.length() > 0 ? " " : "").append(value);
        }
        return sb.toString();
    }

    private String set(int arg1, int arg2, int arg3) {
        final int index = command.ordinal();
        if (index >= FIRST_SETTING && !isSymbology()) {
            if (arg1 < 0) {
                return "102";
            }
            values[0] = arg1;
            if (values.length > 1 && arg2 >= 0) {
                values[1] = arg2;
            }
            return "";
        }
        if (arg1 != 0 && arg1 != 1) {
            return "102";
        }
        final boolean on = arg1 == 1;
        if (isSymbology()) {
            final int codes = BarcodeScanner.MWBgetActiveCodes();
            BarcodeScanner.MWBsetActiveCodes(on ? codes | mw_command_arg1 : codes & ~mw_command_arg1);
            if (on && mw_command_arg2 != 0) {
                BarcodeScanner.MWBsetActiveSubcodes(mw_command_arg1, mw_command_arg2);
            }
        } else if (index < FIRST_FLAG) {
            final int subcodes = BarcodeScanner.MWBgetActiveSubcodes(mw_command_arg1);
            BarcodeScanner.MWBsetActiveSubcodes(mw_command_arg1, on ? subcodes | mw_command_arg2 : subcodes & ~mw_command_arg2);
        } else if (index < FIRST_CODE_SIZE) {
            if (on) {
                BarcodeScanner.MWBenableFlag(mw_command_arg1, mw_command_arg2);
            } else {
                disableAllFlags(mw_command_arg1, new int[]{mw_command_arg2});
            }
        } else {
            // A code size: a min or max not given stays as it is.
            final int min = arg2 == -1 ? values[1] : arg2;
            final int max = arg3 == -1 ? values[2] : arg3;
            if (min < 1 || max < min) {
                return "102";
            }
            values[0] = arg1;
            values[1] = min;
            values[2] = max;
            BarcodeScanner.MWBsetMinLength(mw_command_arg1, on ? min : 0);
            BarcodeScanner.MWBsetMaxLength(mw_command_arg1, on ? max : 0);
        }
        return "";
    }

    private static String onOff(boolean on) {
        return on ? "ON" : "OFF";
    }

    /**
     * Clears each of the flags of the code mask.
     */
    static void disableAllFlags(int codeMask, int[] flags) {
        for (int flag : flags) {
            BarcodeScanner.MWBsetFlags(codeMask, BarcodeScanner.MWBgetFlags(codeMask) & ~flag);
        }
    }
}
