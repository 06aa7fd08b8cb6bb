/*
 * Drives CommandBridge.run(verb, command, arg1, arg2, arg3) and checks its text answers: an empty
 * string for a successful SET, the stored value for GET, and 101, 102 or 501 as error codes. Every
 * test starts from resetSDK(true). Several tests also read back the settings that reached the
 * static BarcodeScanner and CameraConnector fields. Without a Robolectric runner, these tests call
 * CommandBridge directly on the JVM.
 */
package com.solvilio.dataman.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.manateeworks.BarcodeScanner;

import org.junit.Before;
import org.junit.Test;

public class CommandBridgeTest {

    private final CommandBridge bridge = new CommandBridge();

    @Before
    public void factoryDefaults() {
        // BarcodeScanner keeps its settings in static fields, so without this reset one test's
        // decoder settings would leak into the next.
        bridge.resetSDK(true);
    }

    private String get(String command) {
        return bridge.run("GET", command, "", "", "");
    }

    private String set(String command, String arg1) {
        return bridge.run("SET", command, arg1, "", "");
    }

    @Test
    public void everyCommandAnswersGetAndKeepsWhatIsSet() {
        // Walks every implemented command by its index in CommonData.commandStrings; the branches
        // group commands by the -501 marker and by index range.
        for (int i = 0; i < bridge.implementedCommands; i++) {
            String command = CommonData.commandStrings[i];
            // A -501 entry in commandData marks a command that answers 501 to both GET and SET.
            if (CommonData.commandData[i] == -501) {
                assertEquals(command, "501", get(command));
                assertEquals(command, "501", set(command, "1"));
            } else if (i == 48) {
                assertEquals(command, "1", get(command));
                assertEquals(command, "101", set(command, "2"));
            } else if (i >= 41 && i <= 47) {
                assertEquals(command, "ON 4 40", get(command));
                assertEquals(command, "", bridge.run("SET", command, "OFF", "6", "30"));
                assertEquals(command, "OFF 6 30", get(command));
            } else if (i < 48 || i == 73) {
                for (String value : new String[]{"ON", "OFF"}) {
                    assertEquals(command, "", set(command, value));
                    assertEquals(command, value, get(command));
                }
            } else {
                // The other commands take a value, text for DEVICE.NAME and i - 40 otherwise; only
                // index 72 also keeps arg2, so its GET returns value, a space, then 2.
                String value = command.equals("DEVICE.NAME") ? "Gate 3" : String.valueOf(i - 40);
                assertEquals(command, "", bridge.run("SET", command, value, "2", ""));
                assertEquals(command, i == 72 ? value + " 2" : value, get(command));
            }
        }
    }

    @Test
    public void symbologiesSubcodesAndFlagsDriveTheDecoder() {
        // Default active codes are 32768 | 256 | 64; enabling SYMBOL.QR adds bit 1.
        assertEquals(32768 | 256 | 64, BarcodeScanner.MWBgetActiveCodes());
        assertEquals("OFF", get("SYMBOL.QR"));
        assertEquals("", set("SYMBOL.QR", "ON"));
        assertEquals(32768 | 256 | 64 | 1, BarcodeScanner.MWBgetActiveCodes());
        assertEquals("", set("SYMBOL.UPC-EAN", "ON"));
        // UPC-EAN subcodes under mask 16 start with four bits set, 15; turning EAN8 off clears bit
        // 2, leaving 13.
        assertEquals(15, BarcodeScanner.MWBgetActiveSubcodes(16));
        assertEquals("", set("SYMBOL.EAN8", "OFF"));
        assertEquals(13, BarcodeScanner.MWBgetActiveSubcodes(16));
        assertEquals("", set("C39.ASCII", "ON"));
        // C39.ASCII ON enables flag 8 under code mask 8.
        assertEquals(8, BarcodeScanner.MWBgetFlags(8));
        // A value other than ON or OFF answers 102, and so does C39.CODESIZE with ON 50 40.
        assertEquals("102", set("SYMBOL.QR", "2"));
        assertEquals("102", bridge.run("SET", "C39.CODESIZE", "ON", "50", "40"));
    }

    @Test
    public void checkCharacterCommands() {
        assertEquals("OFF", get("C11.CHKCHAR"));
        assertEquals("", set("C11.CHKCHAR", "ON"));
        assertEquals("ON", get("C11.CHKCHAR"));
        // ON stores the first entry of C11_CHKCHAR_OPTION as the flags under mask 4096 and OFF
        // stores 0; MSI does the same under mask 8192.
        assertEquals(CommonData.C11_CHKCHAR_OPTION[0], BarcodeScanner.MWBgetFlags(4096));
        assertEquals("", set("C11.CHKCHAR", "OFF"));
        assertEquals(0, BarcodeScanner.MWBgetFlags(4096));

        assertEquals("", set("MSI.CHKCHAR", "ON"));
        assertEquals("ON", get("MSI.CHKCHAR"));
        assertEquals(CommonData.MSI_CHKCHAR_OPTION[0], BarcodeScanner.MWBgetFlags(8192));
        assertEquals("", set("MSI.CHKCHAR", "OFF"));
        assertEquals("OFF", get("MSI.CHKCHAR"));
        assertEquals(0, BarcodeScanner.MWBgetFlags(8192));

        // An empty verb answers 101 even for a valid command.
        assertEquals("101", bridge.run("", "C11.CHKCHAR", "ON", "", ""));
        assertEquals("101", bridge.run("", "MSI.CHKCHAR", "ON", "", ""));
    }

    @Test
    public void resultTypeTakesFiveBits() {
        assertEquals("", set("DATA.RESULT-TYPE", "5"));
        assertEquals("5", get("DATA.RESULT-TYPE"));
        // 5 is binary 00101, so the array, read lowest bit first, is true, false, true, false,
        // false.
        assertArrayEquals(new boolean[]{true, false, true, false, false}, CameraConnector.param_resultTypeArray);
        // 32 needs a sixth bit and answers 102, as does an empty value; both leave 5 in place.
        assertEquals("102", set("DATA.RESULT-TYPE", "32"));
        assertEquals("102", bridge.run("SET", "DATA.RESULT-TYPE", "", "", ""));
        assertEquals("5", get("DATA.RESULT-TYPE"));
    }

    @Test
    public void errorCodes() {
        assertEquals("101", get("NO.SUCH-COMMAND"));
        assertEquals("101", bridge.run("PUT", "SYMBOL.QR", "ON", "", ""));
        assertEquals("101", bridge.run("", "SYMBOL.QR", "", "", ""));
        assertEquals("102", set("SYMBOL.QR", ""));
        assertEquals("102", set("SYMBOL.QR", "maybe"));
        // DEVICE.TYPE refuses SET with 101, not the 102 given for a bad value.
        assertEquals("101", set("DEVICE.TYPE", "7"));
        assertEquals("501", get("BATTERY.CHARGE"));
        assertEquals("501", set("VIBRATION.GOOD", "1"));
    }

    @Test
    public void plainResetKeepsWhatOnlyFactoryDefaultsReset() {
        set("DECODER.MAX-SCAN-TIMEOUT", "20");
        set("LIGHT.AIMER", "0");
        set("DEVICE.NAME", "Dock");
        set("SYMBOL.QR", "ON");
        set("C11.CHKCHAR", "ON");
        // resetSDK(false) keeps the scan timeout but restores LIGHT.AIMER, DEVICE.NAME, SYMBOL.QR
        // and C11.CHKCHAR; only resetSDK(true) puts the timeout back to 10.
        bridge.resetSDK(false);
        assertEquals("20", get("DECODER.MAX-SCAN-TIMEOUT"));
        assertEquals("1", get("LIGHT.AIMER"));
        assertEquals(CommonData.DEFAULT_DEVICE_NAME, get("DEVICE.NAME"));
        assertEquals("OFF", get("SYMBOL.QR"));
        assertEquals("OFF", get("C11.CHKCHAR"));
        bridge.resetSDK(true);
        assertEquals("10", get("DECODER.MAX-SCAN-TIMEOUT"));
    }
}
