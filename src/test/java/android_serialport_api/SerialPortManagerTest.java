/*
 * Checks SerialPortManager by opening an ordinary temporary file as its port: text already in the
 * file reaches the listener as one chunk, nothing written after ClosePort reaches it, and a path
 * that cannot be opened is reported to the listener before the IOException is thrown.
 */
package android_serialport_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SerialPortManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /**
     * Each test gets its own manager and queue, since JUnit builds a new instance for each test
     * method.
     */
    private final SerialPortManager manager = new SerialPortManager();

    @Test
    public void everyChunkReadReachesTheListenerUntilClosed() throws Exception {
        File port = folder.newFile("ttyFake");
        Files.writeString(port.toPath(), "4006381333931");
        manager.addBarcodeEventListener(received::add);
        assertTrue(manager.OpenPort(port.getPath(), 9600));
        assertEquals("4006381333931", received.poll(5, TimeUnit.SECONDS));

        manager.ClosePort();
        Thread.sleep(200);
        received.clear(); // a read that the close cut short may have reported "Error Stream Closed"
        try (FileWriter more = new FileWriter(port, true)) {
            more.write("9780201379624");
        }
        // Half a second with nothing received shows that the reading stopped at ClosePort and did
        // not pick up the appended digits.
        assertNull(received.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void openFailureIsReportedThenRethrown() {
        manager.addBarcodeEventListener(received::add);
        try {
            manager.OpenPort(new File(folder.getRoot(), "missing").getPath(), 9600);
            fail("opened a missing port");
        } catch (IOException e) {
            // poll without a timeout is enough here because the report must already be queued by
            // the time OpenPort throws.
            assertEquals("Error " + e.getMessage(), received.poll());
        }
    }
}
