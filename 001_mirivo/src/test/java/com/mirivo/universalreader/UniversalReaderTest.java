/*
 * Drives UniversalReader against UniversalReaderStub over a socket. Each test checks what the
 * driver's calls return and the state they leave in the stub. connect builds a new stub and reader
 * before every test, and close shuts both after it, so no test sees another test's cards, files or
 * settings. The four listeners turn events into strings on one queue, and the tests wait for them
 * with a two-second poll, so an event that never comes fails as null. assertError expects a call
 * to throw UniversalReaderException with a given error code.
 */
package com.mirivo.universalreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.mirivo.smartcard.ResponseAPDU;
import com.mirivo.stubs.UniversalReaderStub;

public class UniversalReaderTest
{
    /**
     * Handed to the stub with a card's files; reset must give these exact bytes back once the slot
     * is powered.
     */
    private static final byte[] ATR = {0x3B, 0x02, 0x14, 0x50};
    /**
     * Six 0xFF bytes, the key the MIFARE tests authenticate with; a card put with putMifareCard
     * accepts it for blocks 4 to 6 and 8 here.
     */
    private static final byte[] KEY = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    private static final int SERIAL = 0xA1B2C3D4;
    /**
     * Passed to authenticate as the key type; the same value goes to both the byte-key and the
     * stored-key overloads.
     */
    private static final int KEY_A = 0x60;

    private UniversalReaderStub stub;
    private UniversalReader reader;
    /**
     * Every listener adds to this thread-safe queue. poll with a timeout returns null when no
     * event came, which fails the assertEquals instead of blocking forever.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Before
    public void connect() throws IOException
    {
        // The identification, capability mask and serial number given here are the values
        // identificationCapabilitiesAndSerialNumber expects the reader to report.
        stub = new UniversalReaderStub("Reader v1.2", UniversalReader.CAPABILITY_BARCODE | UniversalReader.CAPABILITY_MIFARE, "SN0042");
        Socket socket = stub.connect();
        reader = new UniversalReader(socket.getInputStream(), socket.getOutputStream());
        // The code is printed as a decimal int, so a scan with code 0x0D yields "barcode 13 ..."
        // followed by the data as text.
        reader.setBarcodeListener((code, data) -> events.add("barcode " + code + " " + new String(data)));
        reader.setCardListener(encrypted -> events.add("card " + encrypted));
        reader.setButtonListener(pressed -> events.add("button " + pressed));
        reader.setConnectionListener(() -> events.add("disconnect"));
    }

    @After
    public void close() throws IOException
    {
        // Each test builds its own reader and stub in connect, so both are closed after every
        // test.
        reader.close();
        stub.close();
    }

    /**
     * Unlike Runnable, run may throw IOException, so driver calls fit in a lambda or method
     * reference such as card::reset.
     */
    private interface Call
    {
        void run() throws IOException;
    }

    /**
     * fail() throws AssertionError, which the catch does not take, so a call that returns normally
     * fails the test. An exception other than UniversalReaderException goes up to JUnit unchanged.
     */
    private static void assertError(int code, Call call) throws IOException
    {
        try
        {
            call.run();
            fail();
        }
        catch (UniversalReaderException e)
        {
            assertEquals(code, e.getErrorCode());
        }
    }

    @Test
    public void identificationCapabilitiesAndSerialNumber() throws Exception
    {
        assertEquals("Reader v1.2", reader.getIdentification());
        assertEquals(UniversalReader.CAPABILITY_BARCODE | UniversalReader.CAPABILITY_MIFARE, reader.getCapabilities());
        assertEquals("SN0042", reader.getSerialNumber());
    }

    @Test
    public void deviceSettingsReachTheReader() throws Exception
    {
        // Each setting is read back from the stub, which shows that the command reached the device
        // and not just that the driver accepted it.
        reader.setAutoOff(300);
        assertEquals(300, stub.getAutoOff());
        reader.playSound(1000, 200);
        assertArrayEquals(new int[] {1000, 200}, stub.getSound());
        reader.displayText("Total", "12.50 EUR");
        assertArrayEquals(new String[] {"Total", "12.50 EUR"}, stub.getLcd());
        reader.turnOff();
        assertTrue(stub.isTurnedOff());
    }

    @Test
    public void buttonStateAndEvents() throws Exception
    {
        assertFalse(reader.isButtonPressed());
        // With the status mode set, both the press and the release are expected as events, in that
        // order. isButtonPressed in between shows the driver's state agrees with the event.
        reader.setButton(UniversalReader.BUTTON_MODE_STATUS);
        stub.setButton(true);
        assertEquals("button true", events.poll(2, TimeUnit.SECONDS));
        assertTrue(reader.isButtonPressed());
        stub.setButton(false);
        assertEquals("button false", events.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void magneticCardTracksAndEvent() throws Exception
    {
        reader.enableMagneticCardReader(true);
        reader.enableMagneticCardReaderEvents(true);
        // Track 1 and track 2 data are given; track 3 has none, which the last assert relies on.
        stub.swipe("%B4111^DOE/J^2512?".getBytes(), ";4111=2512?".getBytes());
        // The card listener's argument is false for this swipe.
        assertEquals("card false", events.poll(2, TimeUnit.SECONDS));
        assertEquals(";4111=2512?", new String(reader.readTrackData(2)));
        // A track that the swipe did not carry fails with ERROR_NODATA rather than giving an empty
        // array.
        assertError(UniversalReader.ERROR_NODATA, () -> reader.readTrackData(3));
    }

    @Test
    public void barcodeReadAndEvent() throws Exception
    {
        // read below blocks while it waits, so the scan has to come from another thread. If the
        // scan throws, read gets nothing and the test fails there.
        new Thread(() -> {
            try
            {
                // Halfway through the reader's one-second scan window.
                Thread.sleep(500);
                stub.scan(0x0D, "4006381333931".getBytes());
            }
            catch (Exception e)
            {
                // The read below fails then.
            }
        }).start();
        assertEquals("4006381333931", reader.getBarcodeReader().read());

        // With no read waiting, a scan reaches the barcode listener instead, with 0x0D shown as
        // 13.
        stub.scan(0x0D, "96385074".getBytes());
        assertEquals("barcode 13 96385074", events.poll(2, TimeUnit.SECONDS));
        // Nothing is scanned while the reader waits.
        assertError(UniversalReader.ERROR_BARCODE_NODATA, () -> reader.getBarcodeReader().read());
    }

    @Test
    public void smartCardApdus() throws Exception
    {
        UniversalReader.SmartCardReader card = reader.getSmartCardReader();
        card.select(1);
        assertEquals(1, stub.getSlot());
        // The slot is empty until insertCard, so presence is checked before and after it.
        assertFalse(card.isCardPresent());

        Map<Integer, byte[]> files = new HashMap<>();
        byte[] large = new byte[200];
        for (int i = 0; i < large.length; i++)
        {
            // Filled 0, 1, ..., 199, so a misordered or truncated join of the two frames would
            // change the array.
            large[i] = (byte) i;
        }
        files.put(0x2F01, new byte[8]);
        files.put(0x2F02, large);
        stub.insertCard(ATR, files);
        assertTrue(card.isCardPresent());
        // Before setPower(true), reset fails with ERROR_CARD even though a card is present.
        assertError(UniversalReader.ERROR_CARD, card::reset);
        card.setPower(true);
        assertTrue(stub.isSlotPowered());
        assertArrayEquals(ATR, card.reset().getBytes());

        assertEquals(0x9000, sw(card.transmit(0x00, 0xA4, 0x00, 0x00, new byte[] {0x2F, 0x01})));
        // UPDATE BINARY at offset 2 of file 2F01, which starts as eight zero bytes.
        assertEquals(0x9000, sw(card.write(0x00, 0xD6, 0x00, 0x02, new byte[] {1, 2, 3})));
        ResponseAPDU read = card.read(0x00, 0xB0, 0x00, 0x00, 6);
        // The six bytes from offset 0 are the two untouched zeros, the written 1, 2, 3 and one
        // more zero: {0, 0, 1, 2, 3, 0}.
        assertArrayEquals(new byte[] {0, 0, 1, 2, 3, 0}, read.getData());
        // The same SELECT as a raw APDU; 3F00 is not in the stub's file map, so the status is
        // 0x6A82.
        assertEquals(0x6A82, sw(card.transmit(new byte[] {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x3F, 0x00})));
        // INS 0xCA is answered 0x6D00; a null data array passes as no command data.
        assertEquals(0x6D00, sw(card.transmit(0x00, 0xCA, 0x00, 0x00, null)));

        // A 202-byte answer comes in two frames and is joined in order.
        List<ResponseAPDU> batch = card.transmit(Arrays.asList(
            new byte[] {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x2F, 0x02},
            new byte[] {0x00, (byte) 0xB0, 0x00, 0x00, (byte) 200}));
        assertEquals(2, batch.size());
        assertEquals(0x9000, sw(batch.get(0)));
        assertArrayEquals(large, batch.get(1).getData());

        // A batch keeps out of another thread's commands.
        FutureTask<Void> other = new FutureTask<>(() -> {
            // Polls card presence in parallel with the batches below, so the driver sees commands
            // from two threads at once.
            for (int i = 0; i < 20; i++)
            {
                assertTrue(card.isCardPresent());
            }
            return null;
        });
        new Thread(other).start();
        for (int i = 0; i < 20; i++)
        {
            batch = card.transmit(Arrays.asList(
                new byte[] {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x2F, 0x01},
                new byte[] {0x00, (byte) 0xB0, 0x00, 0x00, 0x02}));
            assertEquals(0x9000, sw(batch.get(0)));
            // The first two bytes of 2F01 were never written and stay {0, 0}. Had the SELECT not
            // applied, the read would hit 2F02, left selected by the earlier batch, and give {0,
            // 1}.
            assertArrayEquals(new byte[] {0, 0}, batch.get(1).getData());
        }
        // get rethrows a failure from the other thread, wrapped in ExecutionException, so an
        // assert failing there also fails this test.
        other.get();

        card.setPower(false);
        assertFalse(stub.isSlotPowered());
        // Once the slot is unpowered, a plain READ BINARY fails with ERROR_CARD.
        assertError(UniversalReader.ERROR_CARD, () -> card.transmit(new byte[] {0x00, (byte) 0xB0, 0x00, 0x00, 0x01}));
    }

    private static int sw(ResponseAPDU apdu)
    {
        // Joins the two status bytes into one number, for example SW1 0x6A and SW2 0x82 into
        // 0x6A82.
        return (apdu.getSW1() << 8) | apdu.getSW2();
    }

    @Test
    public void touchEvents() throws Exception
    {
        UniversalReader.TouchScreen screen = reader.getTouchScreen();
        // No touch has happened yet, and the result is null rather than an empty array.
        assertNull(screen.getEvents());
        stub.touch(true, 300, 700);
        stub.touch(false, 301, 702);
        // Both touches come back from one call, in the order they were made.
        TouchEvent[] touches = screen.getEvents();
        assertEquals(2, touches.length);
        assertTrue(touches[0].isPressed());
        assertEquals(300, touches[0].getX());
        assertEquals(700, touches[0].getY());
        assertFalse(touches[1].isPressed());
        assertEquals(702, touches[1].getY());
    }

    @Test
    public void mifareBlocksAndValues() throws Exception
    {
        stub.putMifareCard(SERIAL);
        UniversalReader.MifareReader mifare = reader.getMifareReader();
        mifare.setPower(true);
        mifare.config();
        // The returned value is compared with 0x0004, and select's with 0x08, as the stub's card
        // answers them.
        assertEquals(0x0004, mifare.request(true));
        assertEquals(SERIAL, mifare.anticollision());
        assertEquals(0x08, mifare.select(SERIAL));
        assertEquals(SERIAL, mifare.getSerialNumber());

        // Authenticating block 4 with KEY opens blocks 5 and 6 too, as the later calls show; block
        // 8 needs its own authentication.
        mifare.authenticate(SERIAL, 4, KEY_A, KEY);
        byte[] data = "sixteen bytes!!!".getBytes();
        mifare.write(5, data);
        assertArrayEquals(data, mifare.read(5));
        // getBlock reads the stub's card directly, which proves the write reached the card.
        assertArrayEquals(data, stub.getBlock(5));
        assertArrayEquals(new byte[16], mifare.read(4));

        mifare.write(6, 1000);
        // As the asserts below show, these take a source block, a destination block and an amount:
        // 1000 + 50 = 1050 is stored back to 6; 1050 - 300 = 750 goes to 4; restore copies 750
        // from 4 to 5.
        mifare.increment(6, 6, 50);
        mifare.decrement(6, 4, 300);
        mifare.restore(4, 5, 0);
        byte[] value = mifare.read(5);
        // The value's low 16 bits, little-endian: 750 is 0x02EE, stored as 0xEE then 0x02.
        assertEquals(750, (value[0] & 0xFF) | (value[1] & 0xFF) << 8);
        // Block 6 still holds 1050, because the decrement's result went to block 4.
        assertEquals(1050, (mifare.read(6)[0] & 0xFF) | (mifare.read(6)[1] & 0xFF) << 8);

        mifare.loadKey(3, KEY);
        // The key number 3 refers to the key stored by loadKey just before.
        mifare.authenticate(SERIAL, 8, KEY_A, 3);
        mifare.write(8, data);
        assertArrayEquals(data, mifare.read(8));

        mifare.writeEeprom(0x10, new byte[] {7, 8, 9});
        assertArrayEquals(new byte[] {7, 8, 9}, mifare.readEeprom(0x10, 3));

        mifare.halt();
        // After halt, request(false) gets no answer and times out, while request(true) still gets
        // 0x0004.
        assertError(UniversalReader.ERROR_MIFARE_TIMEOUT, () -> mifare.request(false));
        assertEquals(0x0004, mifare.request(true));
    }

    @Test
    public void mifareStatusErrors() throws Exception
    {
        stub.putMifareCard(SERIAL);
        UniversalReader.MifareReader mifare = reader.getMifareReader();
        // No setPower, config or request is called here before select.
        mifare.select(SERIAL);
        assertError(UniversalReader.ERROR_MIFARE_AUTHENTICATION,
            () -> mifare.authenticate(SERIAL, 4, KEY_A, new byte[] {1, 2, 3, 4, 5, 6}));
        mifare.authenticate(SERIAL, 4, KEY_A, KEY);
        // Authentication covered block 4 only, so reading block 8 fails with an authentication
        // error.
        assertError(UniversalReader.ERROR_MIFARE_AUTHENTICATION, () -> mifare.read(8));
        // Block 5 holds no value.
        assertError(UniversalReader.ERROR_MIFARE_VALUE, () -> mifare.increment(5, 5, 1));
    }

    @Test
    public void silentReaderTimesOut() throws Exception
    {
        // Shortens the wait for an answer, so the timeout comes fast.
        reader.setIOTime(300);
        stub.setSilent(true);
        try
        {
            reader.getIdentification();
            fail();
        }
        catch (IOException e)
        {
            // The timeout surfaces as an IOException with the message "Timeout".
            assertEquals("Timeout", e.getMessage());
        }
    }

    @Test
    public void closedConnectionRaisesDisconnect() throws Exception
    {
        // Closing the stub ends the connection, which the reader reports through its connection
        // listener.
        stub.close();
        assertEquals("disconnect", events.poll(2, TimeUnit.SECONDS));
    }
}
