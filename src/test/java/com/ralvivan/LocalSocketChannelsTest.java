package com.ralvivan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.net.LocalSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LocalSocketChannelsTest {

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        T item = queue.poll(5, TimeUnit.SECONDS);
        if (item == null) {
            fail("nothing arrived");
        }
        return item;
    }

    @Test
    public void serverTagsClientsReadsRepliesAndSeesThemLeave() throws Exception {
        final BlockingQueue<String> serverSaw = new LinkedBlockingQueue<>();
        final AtomicInteger clients = new AtomicInteger();
        LocalSocketChannels.LocalSocketServer<String> server = new LocalSocketChannels.LocalSocketServer<>("channels-test", 20);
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
            client.send(bytes("Barcode:3\nPrinter:12\n"));
            assertEquals("Barcode=3", next(first));
            assertEquals("Printer=12", next(first));
            // a record split across writes is joined; a malformed one is dropped
            client.send(bytes("Uhf:x\nLf:"));
            Thread.sleep(200);
            client.send(bytes("7\n"));
            assertEquals("Lf=7", next(first));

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
        assertArrayEquals(new Object[]{"Barcode", 3}, new Object[]{record.getFunction(), record.getCount()});
        assertNull(Statistics.Record.parse(bytes("Barcode")));
        assertNull(Statistics.Record.parse(bytes(":3")));
        assertNull(Statistics.Record.parse(bytes("Barcode:three")));
    }
}
