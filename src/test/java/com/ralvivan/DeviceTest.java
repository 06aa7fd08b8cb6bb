/*
 * Drives the one power control from Device.instance() under Robolectric and checks its effects
 * through the pin writes logged under the CommShell tag. Each test turns on thread debug and
 * clears the log first, and pinWrites turns the logged writes into "pin=state" strings. The after
 * step releases every function, so a lock held by one test cannot block the next. The tests cover
 * the model lookup, the blocking between held functions, a race between obtain and isLocked, and
 * the pins each hook drives.
 */
package com.ralvivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Log;

import com.ralvivan.Device.DeviceType;
import com.ralvivan.support.util.SerialOptions;
import com.ralvivan.support.util.SerialPort;
import com.ralvivan.support.util.ShellCommand;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    private static final String PINS = "/sys/devices/soc.0/xt_dev.68/";
    private final BasePowerControl power = Device.instance().getPowerControl();
    private final Device.PowerHooks hooks = power.getPowerHooks();

    @Before
    public void logPinWrites() {
        ShellCommand.setThreadDebug(true);
        ShadowLog.clear();
    }

    @After
    public void releaseAll() {
        ShellCommand.clearThreadDebug();
        power.getUartHooks().release();
        hooks.getPowerLock().release();
        hooks.getLf().release();
        hooks.getSerial().release();
    }

    /** The pin writes since the last clear, as "pin=state". */
    private static List<String> pinWrites() {
        List<String> writes = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CommShell")) {
            if (item.type == Log.DEBUG && item.msg.contains(PINS)) {
                // Keeps the text after the pin directory as the pin name and the one character
                // after "echo " as its state; a message that echoes 1 to a path ending in
                // xt_scan_en becomes "xt_scan_en=1".
                writes.add(item.msg.substring(item.msg.indexOf(PINS) + PINS.length()) + "=" + item.msg.charAt(item.msg.indexOf("echo ") + 5));
            }
        }
        // Clearing here makes each call return only the writes since the previous call.
        ShadowLog.clear();
        return writes;
    }

    /**
     * Sorts in place and returns the same list, so assertions on pins written by one call do not
     * depend on the order of the writes.
     */
    private static List<String> sorted(List<String> list) {
        Collections.sort(list);
        return list;
    }

    @Test
    public void modelComesFromBuildModel() {
        ShadowBuild.setModel("ST908");
        assertEquals(DeviceType.ST908, Device.instance().getDeviceType());
        ShadowBuild.setModel("Pixel 8");
        assertEquals(DeviceType.Unknown, Device.instance().getDeviceType());
        // The model changes between the calls, yet the power control stays the one this test
        // instance took when it was built.
        assertSame(power, Device.instance().getPowerControl());
    }

    @Test
    public void heldFunctionBlocksOthersUntilReleased() {
        Device.UartHooks barcode = power.getUartHooks();
        Device.PowerHooks.LfHooks lf = hooks.getLf();
        assertEquals(Collections.emptySet(), barcode.obtain());
        // A second obtain by the holder still reports no blocker and keeps the lock.
        assertEquals(Collections.emptySet(), barcode.obtain());
        assertTrue(barcode.isLocked());

        assertEquals(Collections.singleton(DeviceType.Barcode), lf.obtain());
        assertFalse(lf.isLocked());
        assertEquals(Collections.singleton(DeviceType.Barcode), power.resolveConflicts(DeviceType.Lf));
        // The held function does not count as blocking itself.
        assertEquals(Collections.emptySet(), power.resolveConflicts(DeviceType.Barcode));

        barcode.release();
        assertFalse(barcode.isLocked());
        assertEquals(Collections.emptySet(), lf.obtain());
        assertTrue(lf.isLocked());
        // The release hands the function over: Lf now holds it and blocks Barcode in turn.
        assertEquals(Collections.singleton(DeviceType.Lf), barcode.obtain());
    }

    @Test
    public void obtainingWhileAnotherThreadChecksTheLockDoesNotDeadlock() throws Exception {
        final Device.UartHooks barcode = power.getUartHooks();
        final AtomicBoolean done = new AtomicBoolean();
        Thread checker = new Thread(() -> {
            while (!done.get()) {
                barcode.isLocked();
            }
        });
        Thread obtainer = new Thread(() -> {
            for (int i = 0; i < 200; i++) {
                barcode.obtain();
                barcode.release();
            }
            done.set(true);
        });
        checker.setDaemon(true);
        obtainer.setDaemon(true);
        checker.start();
        obtainer.start();
        // The join is bounded, so a deadlock fails the assertion after ten seconds instead of
        // hanging the run; both threads are daemons, so a stuck one does not keep the JVM alive.
        obtainer.join(10000);
        assertTrue(done.get());
    }

    @Test
    public void uartHooksDriveTheScannerPins() {
        Device.UartHooks uart = power.getUartHooks();
        assertEquals("/dev/ttyHSL1", uart.getPath());
        assertEquals(9600, uart.getBaudRate());
        uart.startUart1();
        uart.enterScanMode();
        uart.exitScanMode();
        uart.stopUart1();
        // The pins are written in call order: exit and stop set xt_scan_en and xt_uart1_start back
        // to 0, and no call writes xt_uart_a or xt_uart_b again.
        assertEquals(List.of("xt_uart1_start=1", "xt_uart_a=0", "xt_uart_b=0", "xt_scan_en=1", "xt_scan_en=0",
                "xt_uart1_start=0"), pinWrites());
    }

    @Test
    public void uhfPowerLockPowersOnOnlyOnceObtained() {
        Device.PowerHooks.PowerLockHooks uhf = hooks.getPowerLock();
        try {
            // Powering on without holding the function fails with IllegalStateException.
            uhf.powerOn();
            fail("powered on without obtaining");
        } catch (IllegalStateException e) {
            assertEquals("Obtain the function first please", e.getMessage());
        }
        assertEquals(Collections.emptySet(), uhf.obtain());
        uhf.powerOn(); // no build mode stored: UhfOuter
        assertEquals(List.of("xt_uart_a=0", "xt_uart_b=1", "xt_uhf_en=1"), sorted(pinWrites()));
        uhf.powerOff(); // only the pins it drove high go back to 0
        assertEquals(List.of("xt_uart_b=0", "xt_uhf_en=0"), sorted(pinWrites()));
    }

    @Test
    public void lfSerialAndToggleHooksSwitchTheLfPin() {
        // A null listener is accepted here; start and stop switch xt_lf_en on and off.
        hooks.getLf().startListening(null);
        hooks.getLf().stopListening();
        assertEquals(List.of("xt_lf_en=1", "xt_lf_en=0"), pinWrites());

        Device.PowerHooks.SerialHooks farIr = hooks.getSerial();
        SerialPort.Attribution attribution = farIr.getAttribution();
        assertEquals("/dev/ttyHSL1", attribution.getPath());
        assertEquals(1200, attribution.getBaudRate());
        assertEquals(0b0110000010, attribution.getFlags());
        assertEquals(SerialOptions.Format.CharSize.CSize8, attribution.getCharSize());
        assertEquals(SerialOptions.Format.Parity.Event, attribution.getParity());
        assertEquals(SerialOptions.Format.StopBits.StopBits1, attribution.getStopBits());
        // Nothing else is held, because each test's after step releases every function, so Far IR
        // obtains at once.
        assertEquals(Collections.emptySet(), farIr.obtain());
        assertTrue(farIr.isLocked());
        farIr.powerOn();
        farIr.powerOff();

        assertNull(hooks.getToggle().getAttribution());
        hooks.getToggle().powerOn();
        hooks.getToggle().powerOff();
        // Far IR power on and off, and the toggle hooks, which have no serial attribution, switch
        // the same xt_lf_en pin as the Lf hooks.
        assertEquals(List.of("xt_lf_en=1", "xt_lf_en=0", "xt_lf_en=1", "xt_lf_en=0"), pinWrites());
    }
}
