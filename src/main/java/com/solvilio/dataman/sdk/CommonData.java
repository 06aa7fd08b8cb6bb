package com.solvilio.dataman.sdk;

/**
 * The DMCC commands that the bridge answers, in one order, and the state they share.
 */
class CommonData {

    enum Operation {
        SET, GET, OTHER
    }

    /**
     * Each command's DMCC name and its data: for a symbology its decoder code mask, for a
     * subcode or flag its bit, for a code size the code mask, for a setting its default (-501
     * where it is not implemented). Entries 0-13 and 73 are symbologies, 14-33 subcodes, 34-40
     * flags, 41-47 code sizes and 48-72 settings.
     */
    enum DMCC_COMMANDS {
        SYMBOL_DATAMATRIX("SYMBOL.DATAMATRIX", 2),
        SYMBOL_QR("SYMBOL.QR", 1),
        SYMBOL_C128("SYMBOL.C128", 32),
        SYMBOL_C39("SYMBOL.C39", 8),
        SYMBOL_C93("SYMBOL.C93", 512),
        SYMBOL_C11("SYMBOL.C11", 4096),
        SYMBOL_MSI("SYMBOL.MSI", 8192),
        SYMBOL_PDF417("SYMBOL.PDF417", 64),
        SYMBOL_AZTECCODE("SYMBOL.AZTECCODE", 128),
        SYMBOL_CODABAR("SYMBOL.CODABAR", 1024),
        SYMBOL_C25("SYMBOL.C25", 256),
        SYMBOL_DOTCODE("SYMBOL.DOTCODE", 2048),
        SYMBOL_DATABAR("SYMBOL.DATABAR", 4),
        SYMBOL_UPC_EAN("SYMBOL.UPC-EAN", 16),
        // subcodes of RSS (4)
        SYMBOL_RSS14("SYMBOL.RSS14", 1),
        SYMBOL_RSS14STACK("SYMBOL.RSS14STACK", 2),
        SYMBOL_RSSLIM("SYMBOL.RSSLIM", 4),
        SYMBOL_RSSEXP("SYMBOL.RSSEXP", 8),
        // subcodes of Code 25 (256)
        SYMBOL_I2O5("SYMBOL.I2O5", 1),
        SYMBOL_STANDARD25("SYMBOL.STANDARD25", 2),
        SYMBOL_ITF14("SYMBOL.ITF14", 4),
        SYMBOL_IATA25("SYMBOL.IATA25", 8),
        SYMBOL_MATRIX25("SYMBOL.MATRIX25", 16),
        SYMBOL_COOP25("SYMBOL.COOP25", 32),
        SYMBOL_INVERTED25("SYMBOL.INVERTED25", 64),
        // subcodes of EAN/UPC (16)
        SYMBOL_EAN13("SYMBOL.EAN13", 1),
        SYMBOL_EAN8("SYMBOL.EAN8", 2),
        SYMBOL_UPCA("SYMBOL.UPCA", 4),
        SYMBOL_UPCE("SYMBOL.UPCE", 8),
        SYMBOL_UPCE1("SYMBOL.UPCE1", 16),
        // subcodes of postal (32768)
        SYMBOL_POSTNET("SYMBOL.POSTNET", 1),
        SYMBOL_PLANET("SYMBOL.PLANET", 2),
        SYMBOL_4STATE_IMB("SYMBOL.4STATE-IMB", 4),
        SYMBOL_4STATE_RMC("SYMBOL.4STATE-RMC", 8),
        // flags; C11.CHKCHAR holds an index from 1 into C11_CHKCHAR_OPTION, MSI.CHKCHAR one
        // from 0 into MSI_CHKCHAR_OPTION
        C11_CHKCHAR("C11.CHKCHAR", 1),
        I2O5_CHKCHAR("I2O5.CHKCHAR", 1),
        C39_CHKCHAR("C39.CHKCHAR", 2),
        C39_ASCII("C39.ASCII", 8),
        C93_ASCII("C93.ASCII", 8),
        UPC_EAN_SUPPLEMENT("UPC-EAN.SUPPLEMENT", 1),
        MSI_CHKCHAR("MSI.CHKCHAR", 0),
        // code sizes
        C11_CODESIZE("C11.CODESIZE", 4096),
        I2O5_CODESIZE("I2O5.CODESIZE", 256),
        C39_CODESIZE("C39.CODESIZE", 8),
        C93_CODESIZE("C93.CODESIZE", 512),
        CODABAR_CODESIZE("CODABAR.CODESIZE", 1024),
        MSI_CODESIZE("MSI.CODESIZE", 8192),
        C128_CODESIZE("C128.CODESIZE", 32),
        // settings
        DEVICE_TYPE("DEVICE.TYPE", 1),
        LIGHT_AIMER("LIGHT.AIMER", 1),
        LIGHT_INTERNAL_ENABLE("LIGHT.INTERNAL-ENABLE", 1),
        TRIGGER_TYPE("TRIGGER.TYPE", 0),
        DEVICE_NAME("DEVICE.NAME", 0),
        DECODER_MAX_SCAN_TIMEOUT("DECODER.MAX-SCAN-TIMEOUT", 10),
        DATA_RESULT_TYPE("DATA.RESULT-TYPE", 1),
        DECODER_REREAD_TIME("DECODER.REREAD-TIME", 300),
        IMAGE_FORMAT("IMAGE.FORMAT", -501),
        DECODER_TARGET_DECODING("DECODER.TARGET-DECODING", 0),
        DECODER_1D_SYMBOLORIENTATION("DECODER.1D-SYMBOLORIENTATION", 0),
        COM_DMCC_RESPONSE("COM.DMCC-RESPONSE", 0),
        LIGHT_AIMER_TIMEOUT("LIGHT.AIMER-TIMEOUT", 1000),
        IMAGE_QUALITY("IMAGE.QUALITY", -501),
        IMAGE_SIZE("IMAGE.SIZE", -501),
        COM_DMCC_HEADER("COM.DMCC-HEADER", 0),
        TRIGGER_INTERVAL("TRIGGER.INTERVAL", 100),
        CAMERA_EXPOSURE("CAMERA.EXPOSURE", -501),
        DECODER_REREAD_NTIME("DECODER.REREAD-NTIME", 1),
        DECODER_EFFORT("DECODER.EFFORT", 2),
        TRIGGER_DELAY_TYPE("TRIGGER.DELAY-TYPE", 0),
        LIGHT_BRIGHTNESS("LIGHT.BRIGHTNESS", 100),
        TRIGGER_TIMEOUT("TRIGGER.TIMEOUT", 5000),
        DECODER_DEBUG("DECODER.DEBUG", 0),
        BEEP_GOOD("BEEP.GOOD", 1),
        // symbology
        SYMBOL_POSTAL("SYMBOL.POSTAL", 32768);

        final String text;
        final int data;

        DMCC_COMMANDS(String text, int data) {
            this.text = text;
            this.data = data;
        }
    }

    static final DMCC_COMMANDS[] DMCC_COMMANDS_Array = DMCC_COMMANDS.values();
    static final String[] commandStrings = new String[DMCC_COMMANDS_Array.length];
    static final int[] commandData = new int[DMCC_COMMANDS_Array.length];

    static {
        for (int i = 0; i < DMCC_COMMANDS_Array.length; i++) {
            commandStrings[i] = DMCC_COMMANDS_Array[i].text;
            commandData[i] = DMCC_COMMANDS_Array[i].data;
        }
    }

    /** The decoder flags of the check-character options. */
    static final int[] C11_CHKCHAR_OPTION = {1, 2};
    static final int[] MSI_CHKCHAR_OPTION = {1, 2, 4};

    static boolean C11_CHKCHAR_STATE = false;
    static boolean MSI_CHKCHAR_STATE = false;

    static final String DEFAULT_DEVICE_NAME = "Scanner";
    static String deviceName = DEFAULT_DEVICE_NAME;
}
