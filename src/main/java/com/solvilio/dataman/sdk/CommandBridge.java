/*
 * Turns a text command (an operation, a command name and up to three string arguments) into a call
 * on a CameraCommands entry or on the BarcodeScanner decoder, and returns a value string, an empty
 * string or a numeric status code. The constructor fills a map from command names to entries. run
 * clears the per-call fields and lets parseCommand validate the request and cast its arguments
 * into them. run then either handles a special result code itself or passes the cast values to the
 * mapped entry. resetSDK restores a fixed decoder setup and reapplies stored defaults.
 */
package com.solvilio.dataman.sdk;

import com.manateeworks.BarcodeScanner;

import java.util.HashMap;
import java.util.Map;

/**
 * commandStrings, DMCC_COMMANDS_Array, commandData, the check-character state flags and option
 * arrays, deviceName and DEFAULT_DEVICE_NAME are used unqualified and not declared here, so they
 * come from CommonData or its supertypes.
 */
class CommandBridge extends CommonData {

    /**
     * Set by parseCommand for the current call; it stays null only when the operation string
     * matched no case, and parseCommand has then already returned 101.
     */
    Operation operation;
    int arg_count;
    /**
     * These hold the current call's arguments: ON becomes 1, OFF becomes 0, other text goes
     * through Integer.parseInt, and an absent argument keeps the -1 from clear_args, so a literal
     * -1 argument looks the same as none.
     */
    int arg1_cast;
    int arg2_cast;
    int arg3_cast;

    /**
     * Read by run, parseCommand and resetSDK; only the constructor writes it.
     */
    Map<String, CameraCommands> commandStringToObjectLink = new HashMap<>();
    /**
     * Equals the number of entries the constructor adds (indices 0 to 73) and is the exclusive
     * upper bound of resetSDK's loops, so it must grow with the table.
     */
    public final int implementedCommands = 74;

    /**
     * Each entry is built from the same index of DMCC_COMMANDS_Array and commandData and stored
     * under commandStrings at that index, so the three arrays must stay aligned and hold at least
     * 74 elements; a repeated name would replace the earlier entry because HashMap.put overwrites.
     * The commandData value sits in different argument positions from group to group.
     */
    public CommandBridge() {
        commandStringToObjectLink.put(commandStrings[0], new CameraCommands(DMCC_COMMANDS_Array[0], commandData[0], 0, true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[1], new CameraCommands(DMCC_COMMANDS_Array[1], commandData[1], 0, true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[2], new CameraCommands(DMCC_COMMANDS_Array[2], commandData[2], 0, true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[3], new CameraCommands(DMCC_COMMANDS_Array[3], commandData[3], 0, true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[4], new CameraCommands(DMCC_COMMANDS_Array[4], commandData[4], 0, true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[5], new CameraCommands(DMCC_COMMANDS_Array[5], commandData[5], 0, true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[6], new CameraCommands(DMCC_COMMANDS_Array[6], commandData[6], 0, true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[7], new CameraCommands(DMCC_COMMANDS_Array[7], commandData[7], 0, true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[8], new CameraCommands(DMCC_COMMANDS_Array[8], commandData[8], 0, true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[9], new CameraCommands(DMCC_COMMANDS_Array[9], commandData[9], 0, true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[10], new CameraCommands(DMCC_COMMANDS_Array[10], commandData[10], 1, true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[11], new CameraCommands(DMCC_COMMANDS_Array[11], commandData[11], 0, true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[12], new CameraCommands(DMCC_COMMANDS_Array[12], commandData[12], 8, true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[13], new CameraCommands(DMCC_COMMANDS_Array[13], commandData[13], 15, true, true, false, false, 0));
        // Entries 14 to 33 carry 4, 256, 16 and 32768, the same values resetSDK passes first to
        // BarcodeScanner.MWBsetActiveSubcodes.
        commandStringToObjectLink.put(commandStrings[14], new CameraCommands(DMCC_COMMANDS_Array[14], 4, commandData[14], true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[15], new CameraCommands(DMCC_COMMANDS_Array[15], 4, commandData[15], true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[16], new CameraCommands(DMCC_COMMANDS_Array[16], 4, commandData[16], true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[17], new CameraCommands(DMCC_COMMANDS_Array[17], 4, commandData[17], true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[18], new CameraCommands(DMCC_COMMANDS_Array[18], 256, commandData[18], true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[19], new CameraCommands(DMCC_COMMANDS_Array[19], 256, commandData[19], true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[20], new CameraCommands(DMCC_COMMANDS_Array[20], 256, commandData[20], true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[21], new CameraCommands(DMCC_COMMANDS_Array[21], 256, commandData[21], true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[22], new CameraCommands(DMCC_COMMANDS_Array[22], 256, commandData[22], true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[23], new CameraCommands(DMCC_COMMANDS_Array[23], 256, commandData[23], true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[24], new CameraCommands(DMCC_COMMANDS_Array[24], 256, commandData[24], true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[25], new CameraCommands(DMCC_COMMANDS_Array[25], 16, commandData[25], true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[26], new CameraCommands(DMCC_COMMANDS_Array[26], 16, commandData[26], true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[27], new CameraCommands(DMCC_COMMANDS_Array[27], 16, commandData[27], true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[28], new CameraCommands(DMCC_COMMANDS_Array[28], 16, commandData[28], true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[29], new CameraCommands(DMCC_COMMANDS_Array[29], 16, commandData[29], true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[30], new CameraCommands(DMCC_COMMANDS_Array[30], 32768, commandData[30], true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[31], new CameraCommands(DMCC_COMMANDS_Array[31], 32768, commandData[31], true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[32], new CameraCommands(DMCC_COMMANDS_Array[32], 32768, commandData[32], true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[33], new CameraCommands(DMCC_COMMANDS_Array[33], 32768, commandData[33], true, true, false, false, 0));
        // Entry 34 carries 4096 and entry 40 carries 8192, the values passed to
        // CameraCommands.disableAllFlags with C11_CHKCHAR_OPTION and MSI_CHKCHAR_OPTION; run
        // fetches exactly these two indices for the check-character commands.
        commandStringToObjectLink.put(commandStrings[34], new CameraCommands(DMCC_COMMANDS_Array[34], 4096, commandData[34], true, true, true, true, 1));
        commandStringToObjectLink.put(commandStrings[35], new CameraCommands(DMCC_COMMANDS_Array[35], 256, commandData[35], true, true, true, true, 0));
        commandStringToObjectLink.put(commandStrings[36], new CameraCommands(DMCC_COMMANDS_Array[36], 8, commandData[36], true, true, true, true, 0));
        commandStringToObjectLink.put(commandStrings[37], new CameraCommands(DMCC_COMMANDS_Array[37], 8, commandData[37], true, true, true, true, 0));
        commandStringToObjectLink.put(commandStrings[38], new CameraCommands(DMCC_COMMANDS_Array[38], 512, commandData[38], true, true, true, true, 0));
        commandStringToObjectLink.put(commandStrings[39], new CameraCommands(DMCC_COMMANDS_Array[39], 16, commandData[39], true, true, true, true, 0));
        commandStringToObjectLink.put(commandStrings[40], new CameraCommands(DMCC_COMMANDS_Array[40], 8192, commandData[40], true, true, true, true, 0));
        commandStringToObjectLink.put(commandStrings[41], new CameraCommands(DMCC_COMMANDS_Array[41], commandData[41], 4, true, true, true, true, 1, 4, 40));
        commandStringToObjectLink.put(commandStrings[42], new CameraCommands(DMCC_COMMANDS_Array[42], commandData[42], 4, true, true, true, true, 1, 4, 40));
        commandStringToObjectLink.put(commandStrings[43], new CameraCommands(DMCC_COMMANDS_Array[43], commandData[43], 4, true, true, true, true, 1, 4, 40));
        commandStringToObjectLink.put(commandStrings[44], new CameraCommands(DMCC_COMMANDS_Array[44], commandData[44], 4, true, true, true, true, 1, 4, 40));
        commandStringToObjectLink.put(commandStrings[45], new CameraCommands(DMCC_COMMANDS_Array[45], commandData[45], 4, true, true, true, true, 1, 4, 40));
        commandStringToObjectLink.put(commandStrings[46], new CameraCommands(DMCC_COMMANDS_Array[46], commandData[46], 4, true, true, true, true, 1, 4, 40));
        commandStringToObjectLink.put(commandStrings[47], new CameraCommands(DMCC_COMMANDS_Array[47], commandData[47], 4, true, true, true, true, 1, 4, 40));
        commandStringToObjectLink.put(commandStrings[48], new CameraCommands(DMCC_COMMANDS_Array[48], 0, commandData[48], true, false, false, false, 0));
        commandStringToObjectLink.put(commandStrings[49], new CameraCommands(DMCC_COMMANDS_Array[49], 0, commandData[49], true, true, true, true, commandData[49]));
        commandStringToObjectLink.put(commandStrings[50], new CameraCommands(DMCC_COMMANDS_Array[50], 0, commandData[50], true, true, true, true, commandData[50]));
        commandStringToObjectLink.put(commandStrings[51], new CameraCommands(DMCC_COMMANDS_Array[51], 0, commandData[51], true, true, true, true, commandData[51]));
        commandStringToObjectLink.put(commandStrings[52], new CameraCommands(DMCC_COMMANDS_Array[52], 0, 0, true, true, false, false, commandData[52]));
        commandStringToObjectLink.put(commandStrings[53], new CameraCommands(DMCC_COMMANDS_Array[53], 0, commandData[53], true, true, true, false, commandData[53]));
        commandStringToObjectLink.put(commandStrings[54], new CameraCommands(DMCC_COMMANDS_Array[54], 0, commandData[54], true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[55], new CameraCommands(DMCC_COMMANDS_Array[55], 0, commandData[55], true, true, true, true, commandData[55]));
        commandStringToObjectLink.put(commandStrings[56], new CameraCommands(DMCC_COMMANDS_Array[56], 0, 0, true, true, false, false, commandData[56]));
        commandStringToObjectLink.put(commandStrings[57], new CameraCommands(DMCC_COMMANDS_Array[57], 0, commandData[57], true, true, true, true, commandData[57]));
        commandStringToObjectLink.put(commandStrings[58], new CameraCommands(DMCC_COMMANDS_Array[58], 0, commandData[58], true, true, true, true, commandData[58]));
        commandStringToObjectLink.put(commandStrings[59], new CameraCommands(DMCC_COMMANDS_Array[59], 0, commandData[59], true, true, true, true, commandData[59]));
        commandStringToObjectLink.put(commandStrings[60], new CameraCommands(DMCC_COMMANDS_Array[60], 0, commandData[60], true, true, true, false, commandData[60]));
        commandStringToObjectLink.put(commandStrings[61], new CameraCommands(DMCC_COMMANDS_Array[61], 0, 0, true, true, false, false, commandData[61]));
        commandStringToObjectLink.put(commandStrings[62], new CameraCommands(DMCC_COMMANDS_Array[62], 0, 0, true, true, false, false, commandData[62]));
        commandStringToObjectLink.put(commandStrings[63], new CameraCommands(DMCC_COMMANDS_Array[63], 0, commandData[63], true, true, false, false, commandData[63]));
        commandStringToObjectLink.put(commandStrings[64], new CameraCommands(DMCC_COMMANDS_Array[64], 0, commandData[64], true, true, true, true, commandData[64]));
        commandStringToObjectLink.put(commandStrings[65], new CameraCommands(DMCC_COMMANDS_Array[65], 0, commandData[65], true, true, false, false, commandData[65]));
        commandStringToObjectLink.put(commandStrings[66], new CameraCommands(DMCC_COMMANDS_Array[66], 0, 0, true, true, false, false, commandData[66]));
        commandStringToObjectLink.put(commandStrings[67], new CameraCommands(DMCC_COMMANDS_Array[67], 0, commandData[67], true, true, true, true, commandData[67]));
        commandStringToObjectLink.put(commandStrings[68], new CameraCommands(DMCC_COMMANDS_Array[68], 0, commandData[68], true, true, true, true, commandData[68]));
        commandStringToObjectLink.put(commandStrings[69], new CameraCommands(DMCC_COMMANDS_Array[69], 0, commandData[69], true, true, true, false, commandData[69]));
        commandStringToObjectLink.put(commandStrings[70], new CameraCommands(DMCC_COMMANDS_Array[70], 0, commandData[70], true, true, true, false, commandData[70]));
        commandStringToObjectLink.put(commandStrings[71], new CameraCommands(DMCC_COMMANDS_Array[71], 0, 0, true, true, false, false, commandData[71]));
        commandStringToObjectLink.put(commandStrings[72], new CameraCommands(DMCC_COMMANDS_Array[72], commandData[72], commandData[72], true, true, true, true, commandData[72], commandData[72]));
        commandStringToObjectLink.put(commandStrings[73], new CameraCommands(DMCC_COMMANDS_Array[73], commandData[73], 2, true, true, false, false, 0));
    }

    /**
     * Sets the active codes and the subcodes of five code groups to fixed values, then reruns SET
     * with each entry's default1 to default3 for indices 34 up to implementedCommands; entries 0
     * to 33 are not rerun. With loadFactoryDefaults false only entries whose defaults and resets
     * are both true are touched, otherwise every entry with defaults.
     */
    public void resetSDK(boolean loadFactoryDefaults) {
        BarcodeScanner.MWBsetActiveCodes(0);
        BarcodeScanner.MWBsetActiveCodes(33088);
        BarcodeScanner.MWBsetActiveSubcodes(4, 8);
        BarcodeScanner.MWBsetActiveSubcodes(256, 0);
        BarcodeScanner.MWBsetActiveSubcodes(16, 15);
        BarcodeScanner.MWBsetActiveSubcodes(32768, 0);
        BarcodeScanner.MWBsetActiveSubcodes(64, 0);

        int begin = 34;
        int end = implementedCommands;

        // Any exception is caught and ignored, so one failing entry skips the remaining iterations
        // and the check-character clearing, while deviceName and vibrateOnDecode below are still
        // reset.
        try {
            if (!loadFactoryDefaults) {
                for (int i = begin; i < end; i++) {
                    CameraCommands com = commandStringToObjectLink.get(commandStrings[i]);
                    if (com.defaults && com.resets) {
                        com.run(Operation.SET, com.default1, com.default2, com.default3); //runs comand com
                    }
                }
            } else {
                for (int i = begin; i < end; i++) {
                    CameraCommands com = commandStringToObjectLink.get(commandStrings[i]);
                    if (com.defaults) {
                        com.run(Operation.SET, com.default1, com.default2, com.default3); //runs comand com
                    }
                }
            }
            // Runs after the loop, so whatever defaults entries 34 and 40 applied are followed by
            // both states reading OFF and disableAllFlags over both option arrays.
            C11_CHKCHAR_STATE = false;
            MSI_CHKCHAR_STATE = false;
            CameraCommands.disableAllFlags(4096, C11_CHKCHAR_OPTION);
            if (!MSI_CHKCHAR_STATE)
                CameraCommands.disableAllFlags(8192, MSI_CHKCHAR_OPTION);
        } catch (Exception e) {

        }

        deviceName = DEFAULT_DEVICE_NAME;
        CameraConnector.vibrateOnDecode = true;
    }

    /**
     * Accepts a bit mask from 0 to 31, stores it and returns "0", or returns "102". The binary
     * digits are reversed so index i is bit i; each set bit adds 2^i to temp_int and marks
     * temp_array. A bit at position 5 or higher returns 102 before anything is stored. Example: 5
     * gives "101", temp_int 1 + 4 = 5, array true,false,true,false,false; 32 gives "100000" and
     * fails at position 5.
     */
    private String parseDataResultType(int value) {
        if (value < 0)
            return "102";
        boolean[] temp_array = new boolean[11];
        String res = "" + Integer.toBinaryString(value);
        res = new StringBuilder(res).reverse().toString();

        int temp_int = 0;
        int length = res.length();
        if (length > 11) {
            return "102";
        } else {
            for (int i = 0; i < length; i++) {
                if (i + 1 > 5) {
                    return "102";
                }
                temp_int += (res.charAt(i) == '1') ? Math.pow(2, i) : 0;
                temp_array[i] = (res.charAt(i) == '1');
            }
            // Only after the rebuilt sum matches are param_resultType and the first five slots of
            // param_resultTypeArray overwritten, so a rejected value keeps the previous setting.
            if (temp_int != value) return "102";
        }
        {
            CameraConnector.param_resultType = temp_int;
            for (int i = 0; i < 5; i++) {
                CameraConnector.param_resultTypeArray[i] = temp_array[i];
            }
        }
        return "0";
    }

    /**
     * Returns true at the first element equal to exp and false for an empty array; exp.equals is
     * called, so exp must not be null, while null elements are harmless.
     */
    private boolean containsString(String exp, String[] args) {
        boolean contains = false;
        for (String s : args) {
            if (exp.equals(s)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Returns "0" so run dispatches to the mapped entry, an error code (101 bad operation, unknown
     * command or SET on a get-only entry; 102 unparsable argument; 501 unsupported), or a marker
     * ("61", "57", "x34", "x40") that run handles itself. Arguments are cast before the marker
     * checks so run can read arg1_cast for them.
     */
    private String parseCommand(String operationS, String commandS, String arg1, String arg2, String arg3) {
        //STARTS OPERATION CASTER

        switch (operationS) {
            case "SET":
                this.operation = Operation.SET;
                break;
            case "GET":
                this.operation = Operation.GET;
                break;
            // An empty operation maps to OTHER; the check-character branches in run answer 101 for
            // it, and other commands pass it on to com.run.
            case "":
                this.operation = Operation.OTHER;
                break;
            default:
                return "101"; // Command not available/operation (set/get)/OTHER
        }

        // These names get 501 before the map is consulted, whether or not they are keys in it.
        if (commandS.equals("BATTERY.CHARGE")) // Get battery status -NOT AVAILABLE
            return "501";
        if (commandS.equals("LIVEIMG.MODE"))
            return "501";
        if (commandS.equals("LIVEIMG.SEND"))
            return "501";

        if (commandS.equals("CAMERA.ZOOM"))
            return "501";
        if (commandS.equals("CAMERA.ZOOM-PERCENT"))
            return "501";
        if (commandS.equals("DECODER.MAX-THREADS"))
            return "501";
        if (commandS.equals("DECODER.THREADS-USED"))
            return "501";
        if (commandS.equals("VIBRATION.GOOD"))
            return "501";


        // The two check-character names skip the map lookup and the 501 and get-only checks; run
        // answers them from the state flags.
        if (!commandS.equals("C11.CHKCHAR") && !commandS.equals("MSI.CHKCHAR")) {

            if (!commandStringToObjectLink.containsKey(commandS))  //Check if command  exists in the dictionary.
                return "101";
            else if ((this.operation == Operation.SET) && commandS.equals("DEVICE.NAME")) {

                return "61";
            }

            CameraCommands com = commandStringToObjectLink.get(commandS);
            // A default1 of -501 marks an entry as not implemented.
            if (com.default1 == (-501)) { //Feature not implemented.
                return "501";
            }
            if (this.operation == Operation.SET && !(com.sets)) {
                return "101";
            } //Attempt to set a command, which can only acquire a value(Get only).
        }

        // Example: arg1 "ON", arg2 "" and arg3 "12" give 1, -1 and 12; "on" does not match equals,
        // fails parseInt and returns 102.
        if (!arg1.isEmpty()) { // Argument 1 Is present?
            if (arg1.equals("ON")) {
                arg1_cast = 1;
            } else if (arg1.equals("OFF")) {
                arg1_cast = 0;
            } else {
                try {
                    arg1_cast = Integer.parseInt(arg1);
                } catch (NumberFormatException e) {
                    return "102";
                }
            }
        }
        if (!arg2.isEmpty()) { // Argument 2 present?
            if (arg2.equals("ON")) {
                arg2_cast = 1;
            } else if (arg2.equals("OFF")) {
                arg2_cast = 0;
            } else {
                try {
                    arg2_cast = Integer.parseInt(arg2);
                } catch (NumberFormatException e) {
                    return "102";
                }
            }
        }
        if (!arg3.isEmpty()) { // Argument 3 present?

            if (arg3.equals("ON")) {
                arg3_cast = 1;
            } else if (arg3.equals("OFF")) {
                arg3_cast = 0;
            } else {
                try {
                    arg3_cast = Integer.parseInt(arg3);
                } catch (NumberFormatException e) {
                    return "102";
                }
            }

        }
        //ENDS

        //CUSTOM COMMANDS

        if (commandS.equals("C11.CHKCHAR")) { //Nullifier for C11.CHKCHAR
            return "x34";
        }

        if (commandS.equals("MSI.CHKCHAR")) //Nullifier for MSI.CHKCHAR
            return "x40";

        // Only SET is diverted; GET DATA.RESULT-TYPE falls through to "0" and is served by its
        // mapped entry.
        if (this.operation == Operation.SET && commandS.equals("DATA.RESULT-TYPE"))
            return "57";


        return "0";

    }

    /**
     * Called first in each run so values from the previous call cannot leak into this one.
     */
    private void clear_args() {
        this.operation = null;
        this.arg1_cast = -1;
        this.arg2_cast = -1;
        this.arg3_cast = -1;
        this.arg_count = 0;

    }

    /**
     * Returns the mapped entry's result, "ON" or "OFF" for check-character GETs, an empty string
     * for successful special SETs, or a status code.
     */
    public String run(String operationS, String commandS, String arg1, String arg2, String arg3) {
        this.clear_args();
        String parse = this.parseCommand(operationS, commandS, arg1, arg2, arg3);

        // A SET that parsed cleanly but whose first argument is absent or the literal -1 returns
        // 102 before any entry runs.
        if ((parse == "0") && (this.operation == Operation.SET) && (this.arg1_cast == -1)) {
            return "102";
        }
        if (parse == "61") {
            deviceName = arg1;
            return ""; //return nothing
        } else if (parse == "57") {
            // The argument is already cast, so "OFF" arrives as 0 and is accepted, while an empty
            // argument arrives as -1 and yields 102.
            parse = this.parseDataResultType(this.arg1_cast);
            if (parse == "0") {
                return "";
            } else {
                return parse;
            }
        } else if (parse == "x34") { //C11.CHKCHAR NULLIFIER
            // This entry's mw_command_arg1 and mw_command_arg2 pick the flag group and the option
            // enabled when the check character is switched on.
            CameraCommands com = commandStringToObjectLink.get(commandStrings[34]); //Get command C11.CHKCHAR

            if (this.operation == Operation.GET) {
                return C11_CHKCHAR_STATE ? "ON" : "OFF";
            } else if (this.operation == Operation.SET) {
                // Only 1 enables; 0, a missing argument's -1 or any other number takes the disable
                // path and still returns an empty string.
                if (this.arg1_cast == 1) {

                    C11_CHKCHAR_STATE = true;
                    // The option array is indexed with mw_command_arg2 - 1 here.
                    BarcodeScanner.MWBenableFlag((com.mw_command_arg1), C11_CHKCHAR_OPTION[com.mw_command_arg2 - 1]);
                } else {
                    C11_CHKCHAR_STATE = false;
                    CameraCommands.disableAllFlags(4096, C11_CHKCHAR_OPTION);
                }
                return "";
            } else {
                return "101"; //Invalid Parse
            }
        } else if (parse == "x40") {//MSI.CHKCHAR NULLIFIER
            // Follows the C11 branch with entry 40, the 8192 group and MSI_CHKCHAR_STATE, but
            // indexes MSI_CHKCHAR_OPTION with mw_command_arg2 itself.
            CameraCommands com = commandStringToObjectLink.get(commandStrings[40]); //Get command MSI.CHKCHAR
            if (this.operation == Operation.GET) {
                return MSI_CHKCHAR_STATE ? "ON" : "OFF";

            } else if (this.operation == Operation.SET) {
                if (this.arg1_cast == 1) {
                    MSI_CHKCHAR_STATE = true;
                    BarcodeScanner.MWBenableFlag((com.mw_command_arg1), MSI_CHKCHAR_OPTION[com.mw_command_arg2]);
                } else {
                    MSI_CHKCHAR_STATE = false;
                    CameraCommands.disableAllFlags(8192, MSI_CHKCHAR_OPTION);
                }
                return "";
            } else {
                return "101"; //Invalid Parse
            }
        } else if (parse != "0") {
            return parse; //return the error code
        }

        // parseCommand returns "0" only for map keys, so the lookup finds an entry; it receives
        // the operation and all three casts, -1 for any missing argument, and its result is
        // returned unchanged.
        CameraCommands com = commandStringToObjectLink.get(commandS); //Get command commandS
        parse = com.run(this.operation, this.arg1_cast, this.arg2_cast, this.arg3_cast); //run comand com

        return parse;
    }
}
