/*
 * Tests ProtocolAdapter against a PrinterStub in two modes: protocol mode, where traffic runs over
 * numbered channels, and plain mode, where only the raw streams work. Each test calls connect
 * itself, not through a @Before method, because it must first choose the stub's mode. connect
 * wires the barcode, card and printer listeners so every callback lands as a string in events. The
 * protocol tests cover channel open and close, port and LED settings, echoed data, a full-buffer
 * retry, status and event bits reaching listeners, and failed, invalid and silent replies.
 */
package com.mirivo.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import com.mirivo.stubs.PrinterStub;

public class ProtocolAdapterTest {
    private PrinterStub stub;
    private ProtocolAdapter adapter;
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    private void connect(boolean protocol) throws IOException {
        stub = new PrinterStub(protocol);
        Socket socket = stub.connect();
        adapter = new ProtocolAdapter(socket.getInputStream(), socket.getOutputStream());
        adapter.setBarcodeListener(() -> events.add("barcode"));
        adapter.setCardListener(encrypted -> events.add(encrypted ? "encrypted card" : "card"));
        adapter.setPrinterListener(new ProtocolAdapter.PrinterListener() {
            @Override
            public void onBatteryStateChanged(boolean state) {
                events.add("low battery " + state);
            }

            @Override
            public void onThermalHeadStateChanged(boolean state) {
                events.add("overheated " + state);
            }

            @Override
            public void onPaperStateChanged(boolean state) {
                events.add("paper " + state);
            }
        });
    }

    @After
    public void close() throws IOException {
        adapter.close();
        stub.close();
    }

    /**
     * Takes exactly count events, waiting up to 2 seconds for each, into a set so tests compare
     * them regardless of arrival order; a duplicate event would shrink the set and fail the
     * equality.
     */
    private Set<String> takeEvents(int count) throws InterruptedException {
        Set<String> taken = new HashSet<>();
        for (int i = 0; i < count; i++) {
            String event = events.poll(2, TimeUnit.SECONDS);
            assertTrue("event " + i, event != null);
            taken.add(event);
        }
        return taken;
    }

    /**
     * Loops because one read may return fewer bytes than asked; new String uses the platform
     * charset, which the ASCII test text passes through unchanged.
     */
    private static String read(InputStream in, int length) throws IOException {
        byte[] buffer = new byte[length];
        int n = 0;
        while (n < length) {
            n += in.read(buffer, n, length - n);
        }
        return new String(buffer);
    }

    @Test
    public void channelsInProtocolMode() throws Exception {
        connect(true);
        assertTrue(adapter.isProtocolEnabled());
        ProtocolAdapter.Channel channel = adapter.getChannel(ProtocolAdapter.CHANNEL_PRINTER);
        channel.open();
        assertTrue(stub.isOpen(ProtocolAdapter.CHANNEL_PRINTER));
        // The stub records setChannel(9, 1) as the port pair {9, 1} for the printer channel.
        channel.setChannel(9, 1);
        assertArrayEquals(new int[] {9, 1}, stub.getPort(ProtocolAdapter.CHANNEL_PRINTER));
        channel.setLedMode(1);
        assertEquals(1, stub.getLedMode(ProtocolAdapter.CHANNEL_PRINTER));
        channel.setLedMode(0);
        assertEquals(0, stub.getLedMode(ProtocolAdapter.CHANNEL_PRINTER));

        channel.getOutputStream().write("Hello".getBytes());
        assertEquals("Hello", read(channel.getInputStream(), 5));
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 3000; i++) {
            text.append((char) ('a' + i % 26));
        }
        channel.getOutputStream().write(text.toString().getBytes()); // more than one packet each way
        assertEquals(text.toString(), read(channel.getInputStream(), 3000));
        // Here the stub's status reply is the single byte 0.
        assertArrayEquals(new byte[] {0}, channel.getStatus());

        channel.close();
        assertFalse(stub.isOpen(ProtocolAdapter.CHANNEL_PRINTER));
    }

    @Test
    public void fullBufferSendIsRepeated() throws Exception {
        connect(true);
        ProtocolAdapter.Channel channel = adapter.getChannel(ProtocolAdapter.CHANNEL_EMSR);
        // The stub answers the next send with buffer full once; the adapter sends again, and the
        // echo holds "once" exactly one time.
        stub.setBufferFullOnce();
        channel.getOutputStream().write("once".getBytes());
        assertEquals("once", read(channel.getInputStream(), 4));
    }

    @Test
    public void statusBitsAndEventsReachTheListeners() throws Exception {
        connect(true);
        ProtocolAdapter.Channel channel = adapter.getChannel(ProtocolAdapter.CHANNEL_PRINTER);
        // Paper state true means paper is in, as after a paper-in event.
        stub.setStatus(PrinterStub.STATUS_LOW_BATTERY | PrinterStub.STATUS_OVERHEATED);
        // With the no-paper bit clear, this getStatus reply raises three state events: low
        // battery, overheated and paper present.
        channel.getStatus();
        Set<String> expected = new HashSet<>();
        expected.add("low battery true");
        expected.add("overheated true");
        expected.add("paper true");
        assertEquals(expected, takeEvents(3));

        // Now only the no-paper bit is set, so all three states turn false. The barcode, card and
        // encrypted-card event bits add three more, for six events in all.
        stub.setStatus(PrinterStub.STATUS_NO_PAPER);
        stub.sendEvent(PrinterStub.EVENT_BARCODE | PrinterStub.EVENT_CARD | PrinterStub.EVENT_ENCRYPTED_CARD);
        channel.getStatus();
        expected.clear();
        expected.add("barcode");
        expected.add("card");
        expected.add("encrypted card");
        expected.add("low battery false");
        expected.add("overheated false");
        expected.add("paper false");
        assertEquals(expected, takeEvents(6));

        // Paper-in and paper-out in one event raise both paper callbacks, and takeEvents(2)
        // expects no other events.
        stub.sendEvent(PrinterStub.EVENT_PAPER_IN | PrinterStub.EVENT_PAPER_OUT);
        channel.getStatus();
        expected.clear();
        expected.add("paper true");
        expected.add("paper false");
        assertEquals(expected, takeEvents(2));
    }

    @Test
    public void failedAndInvalidStatusesAndSilence() throws Exception {
        connect(true);
        ProtocolAdapter.Channel channel = adapter.getChannel(ProtocolAdapter.CHANNEL_PRINTER);
        // STATUS_FAILED and STATUS_INVALID turn into IOExceptions with the messages "Command
        // failed" and "Invalid command".
        stub.setStatus(PrinterStub.STATUS_FAILED);
        try {
            channel.open();
            fail();
        } catch (IOException e) {
            assertEquals("Command failed", e.getMessage());
        }
        stub.setStatus(PrinterStub.STATUS_INVALID);
        try {
            channel.open();
            fail();
        } catch (IOException e) {
            assertEquals("Invalid command", e.getMessage());
        }

        // The status is cleared first so the silent case is tested on its own and yields
        // "Timeout".
        stub.setStatus(0);
        stub.setSilent(true);
        try {
            channel.open();
            fail();
        } catch (IOException e) {
            assertEquals("Timeout", e.getMessage());
        }
    }

    @Test
    public void plainModeUsesTheRawStreams() throws Exception {
        connect(false);
        assertFalse(adapter.isProtocolEnabled());
        try {
            // In plain mode getChannel throws IllegalAccessError, an Error rather than an
            // Exception, so the catch must name it directly.
            adapter.getChannel(ProtocolAdapter.CHANNEL_PRINTER);
            fail();
        } catch (IllegalAccessError e) {
            // Channels need protocol mode.
        }
        adapter.getRawOutputStream().write("Plain line\n".getBytes());
        adapter.getRawOutputStream().flush();
        // Bytes reach the stub through its own connection, so the test polls its raw buffer for up
        // to 2 seconds before asserting.
        long deadline = System.currentTimeMillis() + 2000;
        while (!new String(stub.getRaw()).endsWith("Plain line\n") && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue(new String(stub.getRaw()).endsWith("Plain line\n"));

        // Bytes the stub sends raw come straight out of getRawInputStream.
        stub.sendRaw("ready".getBytes());
        assertEquals("ready", read(adapter.getRawInputStream(), 5));
    }
}
