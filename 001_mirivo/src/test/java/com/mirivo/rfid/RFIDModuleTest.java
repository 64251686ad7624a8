/*
 * Tests RFIDModule against an RFIDReaderStub. It covers card events on every channel, one-shot
 * detection, polling parameters, waiting for removal, ST SRI blocks, Ultralight C keys, reader
 * error status and a lost connection. connect registers a listener that queues each detected card.
 * assertRFIDError and its Call interface are package-level, so DESFireTest reuses them to check
 * that a call throws RFIDException with a given code.
 */
package com.mirivo.rfid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.mirivo.stubs.RFIDReaderStub;
import com.mirivo.stubs.UltralightCStub;

public class RFIDModuleTest
{
    private RFIDReaderStub stub;
    private RFIDModule module;
    private final BlockingQueue<ContactlessCard> cards = new LinkedBlockingQueue<>();

    @Before
    public void connect() throws IOException
    {
        stub = new RFIDReaderStub();
        Socket socket = stub.connect();
        module = new RFIDModule(socket.getInputStream(), socket.getOutputStream());
        module.setCardListener(cards::add);
    }

    @After
    public void close() throws IOException
    {
        stub.close();
    }

    interface Call
    {
        void run() throws IOException;
    }

    static void assertRFIDError(int code, Call call) throws IOException
    {
        try {
            call.run();
            // AssertionError from fail() passes through the RFIDException catch, so a call that
            // succeeds fails the test.
            fail();
        }
        catch (RFIDException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    /**
     * Places a card, waits up to 2 seconds for its event and checks the channel. It then calls
     * resume, which further events need, as the no-resume case below shows.
     */
    private ContactlessCard detected(int channel, RFIDReaderStub.Card card) throws Exception
    {
        stub.putCard(channel, card);
        ContactlessCard detected = cards.poll(2, TimeUnit.SECONDS);
        assertNotNull(detected);
        assertEquals(channel, detected.channel);
        module.resume();
        return detected;
    }

    @Test
    public void cardsOnEveryChannelReachTheListener() throws Exception
    {
        module.enable();
        assertTrue(stub.isEnabled());

        ContactlessCard a = detected(RFIDModule.CHANNEL_ISO1443A, new UltralightCStub(Hex.decode("04112233445566")));
        assertTrue(a instanceof ISO14443ACard);
        assertEquals("Mifare Ultralight", a.getTypeName());
        assertArrayEquals(Hex.decode("04112233445566"), a.uid);

        // For 14443B, the uid is the first four bytes of the answer; the remaining bytes are not
        // asserted.
        ContactlessCard b = detected(RFIDModule.CHANNEL_ISO1443B, new RFIDReaderStub.DetectedCard(Hex.decode("A1B2C3D4000000007181")));
        assertTrue(b instanceof ISO14443BCard);
        assertEquals("ISO 14443B", b.getTypeName());
        assertArrayEquals(Hex.decode("A1B2C3D4"), b.uid);

        // For 15693, the second byte becomes dsfid 0x07 and the last eight bytes become the uid.
        ContactlessCard v = detected(RFIDModule.CHANNEL_ISO15693, new RFIDReaderStub.DetectedCard(Hex.decode("0007E0040150DEADBEEF")));
        assertTrue(v instanceof ISO15693Card);
        assertEquals("ISO 15693", v.getTypeName());
        assertEquals(0x07, v.dsfid);
        assertArrayEquals(Hex.decode("E0040150DEADBEEF"), v.uid);

        // For FeliCa, the uid is the eight bytes after the two leading bytes.
        ContactlessCard f = detected(RFIDModule.CHANNEL_FELICA, new RFIDReaderStub.DetectedCard(Hex.decode("1201" + "0102030405060708" + "FFFFFFFFFFFFFFFF")));
        assertTrue(f instanceof FeliCaCard);
        assertEquals("FeliCa", f.getTypeName());
        assertArrayEquals(Hex.decode("0102030405060708"), f.uid);

        ContactlessCard s = detected(RFIDModule.CHANNEL_STSRI, new RFIDReaderStub.STSRICard(Hex.decode("D00233445566778A"), 16));
        assertTrue(s instanceof STSRICard);
        assertEquals("ST SRI", s.getTypeName());

        // Without resume, a further card raises no event.
        stub.removeCard(RFIDModule.CHANNEL_ISO1443B);
        // The card is put twice with no resume after the first event, so only one event arrives
        // and the 300 ms poll stays empty.
        stub.putCard(RFIDModule.CHANNEL_ISO1443B, new RFIDReaderStub.DetectedCard(Hex.decode("01020304")));
        stub.putCard(RFIDModule.CHANNEL_ISO1443B, new RFIDReaderStub.DetectedCard(Hex.decode("01020304")));
        assertNotNull(cards.poll(2, TimeUnit.SECONDS));
        assertNull(cards.poll(300, TimeUnit.MILLISECONDS));
        module.disable();
        assertTrue(!stub.isEnabled());

        // Enabling with cards in the field: the event comes right behind the reply.
        module.enable();
        assertNotNull(cards.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void detectPollingParamsAndWaitRemove() throws Exception
    {
        stub.putCard(RFIDModule.CHANNEL_FELICA, new RFIDReaderStub.DetectedCard(Hex.decode("1201" + "0102030405060708")));
        ContactlessCard card = module.detectCard(RFIDModule.CHANNEL_FELICA, null);
        assertTrue(card instanceof FeliCaCard);

        // The stub's bytes end with 500 and 1000 as big-endian 01F4 and 03E8. Before them come
        // FFFF, 01 and 03, after a leading 04.
        module.setPollingParams(0x01, 0xFFFF, 0x03, 500, 1000);
        assertArrayEquals(Hex.decode("04FFFF010301F403E8"), stub.getPollingParams());

        // A second thread removes the card after 400 ms, so waitRemove must block until then; the
        // 300 ms lower bound leaves slack for timer skew.
        new Thread(() -> {
            try {
                Thread.sleep(400);
            }
            catch (InterruptedException e) {
                // The wait below fails then.
            }
            stub.removeCard(RFIDModule.CHANNEL_FELICA);
        }).start();
        long start = System.currentTimeMillis();
        card.waitRemove();
        assertTrue(System.currentTimeMillis() - start >= 300);
    }

    @Test
    public void stSriBlocksAndUid() throws Exception
    {
        stub.putCard(RFIDModule.CHANNEL_STSRI, new RFIDReaderStub.STSRICard(Hex.decode("D00233445566778A"), 16));
        STSRICard card = (STSRICard) module.detectCard(RFIDModule.CHANNEL_STSRI, null);
        // Block 7 is written and then read back unchanged.
        card.writeBlock(7, Hex.decode("CAFEBABE"));
        assertArrayEquals(Hex.decode("CAFEBABE"), card.readBlock(7));
        assertArrayEquals(Hex.decode("D00233445566778A"), card.getUID());
        card.reset();
        card.completion();
        // Block 20 is past the card's end, and its empty answer is too short.
        assertRFIDError(-6, () -> card.readBlock(20));
    }

    @Test
    public void ultralightCKeyAndAuthentication() throws Exception
    {
        UltralightCStub ulc = new UltralightCStub(Hex.decode("04112233445566"));
        stub.putCard(RFIDModule.CHANNEL_ISO1443A, ulc);
        ISO14443ACard card = (ISO14443ACard) module.detectCard(RFIDModule.CHANNEL_ISO1443A, null);
        byte[] key = Hex.decode("00112233445566778899AABBCCDDEEFF");
        // setKey stores the key in the card's pages; page 0x2C holds key bytes 4 to 7 in reverse
        // order, 77 66 55 44.
        card.getUlc().setKey(key);
        assertArrayEquals(Hex.decode("77665544"), ulc.getPage(0x2C));
        card.getUlc().authenticate(key);
        // A key that differs only in its first byte is refused with the card's NAK, negated as the
        // error code.
        assertRFIDError(-UltralightCStub.NAK, () -> card.getUlc().authenticate(Hex.decode("FF112233445566778899AABBCCDDEEFF")));
    }

    @Test
    public void readerErrorStatusAndLostConnection() throws Exception
    {
        // With no card on the channel, detectCard fails with the stub's no-card status, negated.
        assertRFIDError(-RFIDReaderStub.STATUS_NO_CARD, () -> module.detectCard(RFIDModule.CHANNEL_ISO1443A, null));
        stub.close();
        // The pause gives the module time to see the closed socket and record its last error
        // before resume is tried.
        Thread.sleep(200);
        assertNotNull(module.getLastError());
        try {
            module.resume();
            fail();
        }
        catch (IOException e) {
            // resume then throws an IOException whose message is that recorded error.
            assertEquals(module.getLastError(), e.getMessage());
        }
    }
}
