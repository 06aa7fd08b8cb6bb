/*
 * Runs real shell commands through ShellCommand under Robolectric and checks output order, Handler
 * delivery and the per-thread debug-logging flag. ShadowBuild.setModel sets the device model that
 * selects the launcher, as the inline comments note for each model. clearDebug resets the calling
 * thread's flag after every test, so a flag set in one test does not carry into the next.
 */
package com.ralvivan.support.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShellCommandTest {

    /**
     * Alternates stdout and stderr lines, so the result shows whether the two streams are merged
     * or kept apart.
     */
    private static final String BOTH_STREAMS = "echo out1; echo err1 >&2; echo out2; echo err2 >&2";

    @After
    public void clearDebug() {
        ShellCommand.clearThreadDebug();
    }

    @Test
    public void stdoutLinesComeBeforeStderrLinesWhateverTheLauncher() {
        ShadowBuild.setModel("ST317"); // sh -c
        // All stdout lines come before all stderr lines, for both launchers.
        assertEquals(List.of("out1", "out2", "err1", "err2"), ShellCommand.execShell(BOTH_STREAMS));
        ShadowBuild.setModel("XYZ-1"); // Unknown: /system/bin/senteragent <id> <command>
        assertEquals(List.of("out1", "out2", "err1", "err2"), ShellCommand.execShell(BOTH_STREAMS));
    }

    @Test
    public void handlerGetsEveryLineAsResult() {
        final List<String> delivered = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Each line arrives as a message whose Bundle carries the text under "Result";
                // what is 1 for both streams here.
                delivered.add(msg.what + ":" + msg.getData().getString("Result"));
            }
        };
        ShellCommand.execShellWithHandler("echo a; echo b >&2", handler);
        // Messages posted to Robolectric's paused main looper only run when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Sorted because the order between the stdout and the stderr line is not asserted.
        delivered.sort(null);
        assertEquals(List.of("1:a", "1:b"), delivered);
    }

    @Test
    public void execShellShRunsShellSyntaxOnAnyModel() {
        ShadowBuild.setModel("XYZ-1");
        // The pipe only works if the command runs through a shell; sort turns printf's b, a into
        // a, b.
        assertEquals(List.of("a", "b"), ShellCommand.execShellSh("printf 'b\\na\\n' | sort", null));
    }

    @Test
    public void debugLoggingFollowsThisThreadsFlag() {
        ShadowBuild.setModel("ST317");
        ShadowLog.clear();
        ShellCommand.execShell("true");
        ShellCommand.execShellSh("true", null);
        assertEquals(1, debugLines()); // execShell logs unless turned off, execShellSh only when on
        ShellCommand.setThreadDebug(false);
        ShellCommand.execShell("true");
        assertEquals(1, debugLines());
        ShellCommand.setThreadDebug(true);
        ShellCommand.execShellSh("true", null);
        assertEquals(2, debugLines());
        ShellCommand.clearThreadDebug();
        ShellCommand.execShellSh("true", null);
        assertEquals(2, debugLines());
        // The debug message ends with a colon followed by the command text.
        assertTrue(ShadowLog.getLogsForTag("CommShell").get(0).msg.endsWith(":true"));
    }

    private static int debugLines() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CommShell")) {
            count += item.type == android.util.Log.DEBUG ? 1 : 0;
        }
        return count;
    }
}
