import android_serialport_api.SerialPortManager;

import com.ralvivan.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

/**
 * The library's example, run under Robolectric as the host:
 *
 *   mvn -q test -Dtest=Example -Dport=/dev/pts/3 -Dseconds=10
 *
 * It takes the power control that Device hands on, obtains the barcode function through its UART
 * hooks, starts UART1 and enters scan mode, opens the hooks' port (or -Dport) at the hooks' baud
 * rate, prints every chunk that arrives for -Dseconds seconds (5 by default), then exits scan
 * mode, stops UART1 and releases the function.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void scan() throws Exception {
        Device.UartHooks uart = Device.instance().getPowerControl().getUartHooks();
        Set<Device.DeviceType> blocking = uart.obtain();
        if (!blocking.isEmpty()) {
            System.out.println("The barcode function is blocked by " + blocking);
            return;
        }
        try {
            uart.startUart1();
            uart.enterScanMode();
            String port = System.getProperty("port", uart.getPath());
            SerialPortManager manager = new SerialPortManager();
            manager.addBarcodeEventListener(chunk -> {
                System.out.print(chunk);
                System.out.flush();
            });
            manager.OpenPort(port, uart.getBaudRate());
            System.out.println("Reading " + port + " at " + uart.getBaudRate() + " baud");
            Thread.sleep(1000L * Integer.parseInt(System.getProperty("seconds", "5")));
            manager.ClosePort();
        } finally {
            uart.exitScanMode();
            uart.stopUart1();
            uart.release();
        }
    }
}
