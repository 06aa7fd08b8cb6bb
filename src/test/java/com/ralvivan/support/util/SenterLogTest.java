/*
 * Checks what SenterLog and HexLog write, read back through Robolectric's ShadowLog, which records
 * each android.util.Log call with its priority, tag and message. clearLog empties that record
 * before each test, so logged() holds only the current test's entries. Static calls and
 * TaggedLogger instances must log at their own priority, join varargs without separators, print
 * null as "null", and a logger's LogLevel decides whether it logs at all.
 */
package com.ralvivan.support.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SenterLogTest {

    @Before
    public void clearLog() {
        ShadowLog.clear();
    }

    /** Each entry as "level tag: message". */
    private static List<String> logged() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // item.type is the numeric priority, so expectations are built from Log.ASSERT,
            // Log.ERROR and the other constants.
            lines.add(item.type + " " + item.tag + ": " + item.msg);
        }
        return lines;
    }

    @Test
    public void staticCallsLogAtTheirLevel() {
        assertTrue(SenterLog.isLoggable());
        SenterLog.logAssert("T", "a");
        SenterLog.logError("T", "e");
        SenterLog.logWarn("T", "w");
        SenterLog.logInfo("T", "i");
        SenterLog.logDebug("T", null);
        SenterLog.logVerbose("T", "v");
        // Varargs are joined with nothing between them: "x", 1 and 'c' give "x1c".
        SenterLog.logVerboseAll("T", "x", 1, 'c');
        assertEquals(List.of(Log.ASSERT + " T: a", Log.ERROR + " T: e", Log.WARN + " T: w", Log.INFO + " T: i",
                Log.DEBUG + " T: null", Log.VERBOSE + " T: v", Log.VERBOSE + " T: x1c"), logged());
    }

    @Test
    public void taggedLoggerFollowsItsLevel() {
        // Always and Auto log here, while Debugging does not, so "hidden" must be absent from the
        // expected list.
        SenterLog.TaggedLogger.create("Always", SenterLog.TaggedLogger.LogLevel.Always).logInfo("n=", 2, null);
        SenterLog.createLogger("Auto", SenterLog.TaggedLogger.LogLevel.Auto).logWarn("auto");
        SenterLog.TaggedLogger.create("Debugging", SenterLog.TaggedLogger.LogLevel.Debugging).logError("hidden");
        // The default loggers take the caller's simple class name, SenterLogTest, as tag.
        SenterLog.TaggedLogger.createDefault().logDebug("mine");
        // A null varargs array is logged as the text null.
        SenterLog.createDefaultLogger().logVerbose((Object[]) null);
        assertEquals(List.of(Log.INFO + " Always: n=2null", Log.WARN + " Auto: auto",
                Log.DEBUG + " SenterLogTest: mine", Log.VERBOSE + " SenterLogTest: null"), logged());
    }

    @Test
    public void hexDumpLogsMessageThenBytes() {
        // The message, a space, then each byte as two uppercase hex digits separated by spaces, at
        // DEBUG: 0x01, 0xAB, 0x7F give "01 AB 7F".
        HexLog.Dumper.INSTANCE.dump("Hex", "got:", new byte[]{0x01, (byte) 0xAB, 0x7F});
        assertEquals(List.of(Log.DEBUG + " Hex: got: 01 AB 7F"), logged());
    }
}
