/*
 * Tests LocalSocketChannels under Robolectric: a String-tagged LocalSocketServer and a
 * LocalSocketClient exchange bytes over named local addresses. Each side's listener writes what it
 * observes into a blocking queue, and the test reads those events back through next(). startServer
 * registers the listener before start(), so it is in place before any client can connect. Tests
 * that start a server stop it in finally, even when an assertion fails. The last two tests reuse
 * the same client to feed StatisticGatherer and check Statistics.Record parsing of function:count
 * text.
 */
package com.ralvivan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.LocalSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LocalSocketChannelsTest {

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Waits at most five seconds for an event, so a lost event fails the test with "nothing
     * arrived" instead of blocking the run; fail throws, so null is never returned.
     */
    private static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        T item = queue.poll(5, TimeUnit.SECONDS);
        if (item == null) {
            fail("nothing arrived");
        }
        return item;
    }

    /** A started server that tags its clients client-1, client-2, ... and tells serverSaw what happens. */
    private static LocalSocketChannels.LocalSocketServer<String> startServer(String address, final BlockingQueue<String> serverSaw) throws IOException {
        // Shared by the anonymous listener; each identify call increments it, so the first call
        // yields client-1 and the second client-2, which is the tag server.send later addresses.
        final AtomicInteger clients = new AtomicInteger();
        LocalSocketChannels.LocalSocketServer<String> server = new LocalSocketChannels.LocalSocketServer<>(address, 20);
        // The listener's four callbacks turn every server event into one queue line, for example
        // "client-1: hello" for data or "client-1 left" for a disconnect.
        server.setListener(new LocalSocketChannels.LocalSocketServer.ServerListener<String>() {
            public String identify(LocalSocket socket) {
                return "client-" + clients.incrementAndGet();
            }

            public void onClientDisconnected(String client) {
                serverSaw.add(client + " left");
            }

            public void onError(Exception err) {
                serverSaw.add("error " + err);
            }

            public void onData(String client, byte[] data) {
                serverSaw.add(client + ": " + new String(data, StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    @Test
    public void serverTagsClientsReadsRepliesAndSeesThemLeave() throws Exception {
        final BlockingQueue<String> serverSaw = new LinkedBlockingQueue<>();
        LocalSocketChannels.LocalSocketServer<String> server = startServer("channels-test", serverSaw);
        final BlockingQueue<String> clientGot = new LinkedBlockingQueue<>();
        LocalSocketChannels.LocalSocketClient client = new LocalSocketChannels.LocalSocketClient("channels-test", 20);
        client.setListener(new LocalSocketChannels.LocalSocketClient.ClientListener() {
            public void onData(byte[] recv) {
                clientGot.add(new String(recv, StandardCharsets.UTF_8));
            }

            public void onError(Exception e) {
                clientGot.add("error " + e);
            }
        });
        try {
            client.connect();
            client.send(bytes("hello"));
            assertEquals("client-1: hello", next(serverSaw));
            server.send("client-1", bytes("hi there"));
            assertEquals("hi there", next(clientGot));
            client.disconnect();
            assertEquals("client-1 left", next(serverSaw));
        } finally {
            server.stop();
        }
    }

    @Test
    public void stoppingTheServerEndsTheClient() throws Exception {
        final BlockingQueue<String> serverSaw = new LinkedBlockingQueue<>();
        LocalSocketChannels.LocalSocketServer<String> server = startServer("stop-test", serverSaw);
        LocalSocketChannels.LocalSocketClient client = new LocalSocketChannels.LocalSocketClient("stop-test", 20);
        client.connect();
        client.send(bytes("hello"));
        assertEquals("client-1: hello", next(serverSaw));
        server.stop();
        // Polls isRunning at most 100 times with 50 ms sleeps, about five seconds, so the client
        // has time to notice the closed connection before the final assertion.
        for (int i = 0; i < 100 && client.isRunning(); i++) {
            Thread.sleep(50);
        }
        assertFalse(client.isRunning());
    }

    @Test
    public void disconnectWhileTheListenerAnswersDoesNotHang() throws Exception {
        final BlockingQueue<String> serverSaw = new LinkedBlockingQueue<>();
        LocalSocketChannels.LocalSocketServer<String> server = startServer("answer-test", serverSaw);
        final LocalSocketChannels.LocalSocketClient client = new LocalSocketChannels.LocalSocketClient("answer-test", 20);
        final CountDownLatch answering = new CountDownLatch(1);
        client.setListener(new LocalSocketChannels.LocalSocketClient.ClientListener() {
            public void onData(byte[] recv) {
                // Lets the test thread start disconnect only once this callback is in progress, so
                // the disconnect really races the answer.
                answering.countDown();
                // answers once disconnect has interrupted this thread
                while (!Thread.currentThread().isInterrupted()) {
                    Thread.yield();
                }
                try {
                    client.send(bytes("bye"));
                } catch (IOException e) {
                    fail(e.toString());
                }
            }

            public void onError(Exception e) {
            }
        });
        try {
            client.connect();
            client.send(bytes("hello"));
            assertEquals("client-1: hello", next(serverSaw));
            server.send("client-1", bytes("ping"));
            assertTrue(answering.await(5, TimeUnit.SECONDS));
            // Run on a daemon thread so a hanging disconnect makes join time out after five
            // seconds and the assertion fail, rather than keeping the JVM alive.
            Thread disconnecting = new Thread(client::disconnect);
            disconnecting.setDaemon(true);
            disconnecting.start();
            disconnecting.join(5000);
            assertFalse(disconnecting.isAlive());
            // The bye written from inside onData after the interrupt still reaches the server, so
            // disconnect must not close the socket before that write.
            assertEquals("client-1: bye", next(serverSaw));
        } finally {
            server.stop();
        }
    }

    @Test
    public void clientFailsWithoutServerOrConnection() throws Exception {
        try {
            new LocalSocketChannels.LocalSocketClient("nobody-serves-this", 20).connect();
            fail("connected to nothing");
        } catch (IOException expected) {
        }
        try {
            new LocalSocketChannels.LocalSocketClient("channels-test", 20).send(bytes("x"));
            fail("sent before connect");
        } catch (IOException e) {
            assertEquals("not inited", e.getMessage());
        }
    }

    @Test
    public void statisticGathererParsesEachRecordAndDropsMalformedOnes() throws Exception {
        final BlockingQueue<String> first = new LinkedBlockingQueue<>();
        final BlockingQueue<String> second = new LinkedBlockingQueue<>();
        StatisticGatherer gatherer = StatisticGatherer.getInstance(new StatisticGatherer.StatisticListener() {
            public void onStatistic(Statistics.Record record) {
                first.add(record.getFunction() + "=" + record.getCount());
            }
        });
        LocalSocketChannels.LocalSocketClient client = new LocalSocketChannels.LocalSocketClient(StatisticGatherer.STATISTIC_SOCKET_NAME, 20);
        try {
            client.connect();
            // Two records in one write produce two callbacks in order.
            client.send(bytes("Barcode:3\nPrinter:12\n"));
            assertEquals("Barcode=3", next(first));
            assertEquals("Printer=12", next(first));
            // a record split across writes is joined; a malformed one is dropped
            client.send(bytes("Uhf:x\nLf:"));
            // The pause makes "Lf:" likely to arrive as its own read, so the gatherer has to keep
            // it until "7\n" completes Lf:7; Uhf:x is dropped because x is not a number.
            Thread.sleep(200);
            client.send(bytes("7\n"));
            assertEquals("Lf=7", next(first));

            // A second getInstance returns the same gatherer and replaces its listener, so FarIr
            // reaches second and first receives nothing more.
            assertSame(gatherer, StatisticGatherer.getInstance(new StatisticGatherer.StatisticListener() {
                public void onStatistic(Statistics.Record record) {
                    second.add(record.getFunction() + "=" + record.getCount());
                }
            }));
            client.send(bytes("FarIr:1\n"));
            assertEquals("FarIr=1", next(second));
            assertNull(first.poll());
        } finally {
            client.disconnect();
            gatherer.stop();
        }
    }

    @Test
    public void recordParsingNeedsFunctionColonCount() {
        Statistics.Record record = Statistics.Record.parse(bytes("Barcode:3"));
        // Both fields are compared at once; getCount's value boxes to Integer 3 to match the
        // expected array.
        assertArrayEquals(new Object[]{"Barcode", 3}, new Object[]{record.getFunction(), record.getCount()});
        // Null for no colon, an empty function before the colon, or a count that is not an
        // integer.
        assertNull(Statistics.Record.parse(bytes("Barcode")));
        assertNull(Statistics.Record.parse(bytes(":3")));
        assertNull(Statistics.Record.parse(bytes("Barcode:three")));
    }
}
