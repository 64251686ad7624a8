/*
 * Runs the DESFire client end to end against a DESFireStub card held by an RFIDReaderStub. It
 * covers detection and application selection; AES, native DES and ISO DES sessions; reads and
 * writes in plain, MAC and full modes; key diversification; and refused keys. connect builds one
 * application with an AES key at number 0, a DES key at number 1 and five files, then detects the
 * card through an RFIDModule and selects the application, so each test starts inside it without a
 * session. The application handle is kept so tests can add keys and inspect stored file data.
 */
package com.mirivo.rfid;

import static com.mirivo.rfid.RFIDModuleTest.assertRFIDError;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.mirivo.stubs.DESFireStub;
import com.mirivo.stubs.RFIDReaderStub;

public class DESFireTest {
    private static final byte[] UID = Hex.decode("04A1B2C3D4E5F6");
    private static final int AID = 0x123456;
    private static final byte[] AES_KEY = Hex.decode("00CF3BA3E3CC6CC2887CA4115725F521");
    private static final byte[] DES_KEY = Hex.decode("0123456789ABCDEF1032547698BADCFE");
    private static final byte[] PLAIN_DATA = "plain file data!".getBytes();
    private static final byte[] MAC_DATA = "mac'd file data!".getBytes();
    private static final byte[] FULL_DATA = "enciphered file data".getBytes();

    private RFIDReaderStub stub;
    private DESFireStub.Application application;
    private DESFire desfire;

    @Before
    public void connect() throws IOException {
        stub = new RFIDReaderStub();
        DESFireStub card = new DESFireStub(UID);
        application = card.addApplication(AID)
                .setKey(0, AES_KEY)
                .setKey(1, DES_KEY)
                .addStandardFile(1, DESFireStub.COMM_PLAIN, 0xEEEE, PLAIN_DATA)
                .addStandardFile(2, DESFireStub.COMM_MAC, 0xEEEE, MAC_DATA)
                .addStandardFile(3, DESFireStub.COMM_FULL, 0x1000, FULL_DATA)
                .addValueFile(4, DESFireStub.COMM_PLAIN, 0x1000, 0, 1000, 0)
                .addRecordFile(5, DESFireStub.COMM_PLAIN, 0x1000, 16, 10, 2);
        stub.putCard(RFIDModule.CHANNEL_ISO1443A, card);
        Socket socket = stub.connect();
        RFIDModule module = new RFIDModule(socket.getInputStream(), socket.getOutputStream());
        ISO14443ACard detected = (ISO14443ACard) module.detectCard(RFIDModule.CHANNEL_ISO1443A, null);
        assertEquals("Mifare Desfire", detected.getTypeName());
        desfire = detected.getDESFire();
        desfire.selectApplication(AID);
    }

    @After
    public void close() throws IOException {
        stub.close();
    }

    @Test
    public void aesSessionFilesAndUid() throws Exception {
        // Authenticates with AES key 0; later calls in this test run inside that session until
        // selectApplication ends it.
        desfire.authenticateISOWithFixedKey(DESFireKeyType.Aes, AES_KEY, 0, DESFireApplication.Primary);
        assertArrayEquals(new int[] {1, 2, 3, 4, 5}, desfire.getFileIDs());

        DESFireFileInfo full = desfire.getFileInfo(3);
        assertEquals(DESFireCommMode.Full.value, full.commSettings);
        assertEquals(FULL_DATA.length, ((DESFireFileInfoStandard) full).size);
        assertEquals(1000, ((DESFireFileInfoValue) desfire.getFileInfo(4)).upperLimit);
        assertEquals(2, ((DESFireFileInfoRecord) desfire.getFileInfo(5)).currentRecordsCount);

        desfire.writeFile(1, "new plain data".getBytes(), DESFireCommMode.Plain, DESFireApplication.Primary);
        // Length 14 reads exactly the bytes just written; a length of 0, as in the reads below,
        // returns the whole file.
        assertArrayEquals("new plain data".getBytes(), desfire.readFile(1, 0, 14, DESFireCommMode.Plain));
        desfire.writeFile(2, "MAC".getBytes(), DESFireCommMode.Mac, DESFireApplication.Primary);
        // Writing "MAC" at offset 0 replaces only the first three bytes, so the whole 16-byte file
        // now reads "MAC'd file data!".
        assertArrayEquals("MAC'd file data!".getBytes(), desfire.readFile(2, 0, 0, DESFireCommMode.Mac));
        assertArrayEquals("MAC".getBytes(), Arrays.copyOf(application.getFileData(2), 3));

        assertArrayEquals(FULL_DATA, desfire.readFile(3, 0, 0, DESFireCommMode.Full));
        assertArrayEquals(UID, desfire.getRealUID());
        // The IV chain is still in step after all of it.
        assertArrayEquals("MAC'd".getBytes(), desfire.readFile(2, 0, 5, DESFireCommMode.Mac));
        // GetFileIDs sent through executeCommand returns the same five ids as raw bytes in the
        // result's data.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, desfire.executeCommand(DESFireCommand.GetFileIDs, null, null, null, new int[] {0x00}, 500).data);

        // Selecting an application ends the session, so its listing comes without a MAC.
        desfire.selectApplication(0);
        assertArrayEquals(new int[0], desfire.getFileIDs());
    }

    @Test
    public void nativeAndIsoDesSessionsReadMacdData() throws Exception {
        // Native authentication here uses key number 1, which holds the DES key.
        desfire.authenticateNativeWithFixedKey(DES_KEY, 1);
        assertArrayEquals("mac'd fi".getBytes(), desfire.readFile(2, 0, 8, DESFireCommMode.Mac));
        // Frames of any length get their MAC.
        assertArrayEquals(new int[] {1, 2, 3, 4, 5}, desfire.getFileIDs());
        assertEquals(MAC_DATA.length, ((DESFireFileInfoStandard) desfire.getFileInfo(2)).size);
        desfire.writeFile(2, "MACed".getBytes(), DESFireCommMode.Mac, DESFireApplication.Primary);
        assertArrayEquals("MACed".getBytes(), desfire.readFile(2, 0, 5, DESFireCommMode.Mac));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, desfire.executeCommand(DESFireCommand.GetFileIDs, null, null, null, new int[] {0x00}, 500).data);
        // Full data comes enciphered with 3DES, the session's cipher.
        assertArrayEquals(FULL_DATA, desfire.readFile(3, 0, 0, DESFireCommMode.Full));

        // An ISO DES session on the same key then reads the data written under the native session.
        desfire.authenticateISOWithFixedKey(DESFireKeyType.Des, DES_KEY, 1, DESFireApplication.Primary);
        assertArrayEquals("MACed file data!".getBytes(), desfire.readFile(2, 0, 0, DESFireCommMode.Mac));
        assertArrayEquals(FULL_DATA, desfire.readFile(3, 0, 0, DESFireCommMode.Full));
    }

    @Test
    public void diversifiedKeyAuthenticates() throws Exception {
        // Builds the expected diversified key. The 16-byte IV has 0x88 in byte 0, the seven UID
        // bytes in bytes 1 to 7 and zeros after. AES_KEY, a single block, is encrypted under
        // itself in CBC mode, and then the low bit of every byte is set.
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        byte[] iv = new byte[16];
        iv[0] = (byte) 0x88;
        System.arraycopy(UID, 0, iv, 1, UID.length);
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"), new IvParameterSpec(iv));
        byte[] expected = aes.doFinal(AES_KEY);
        for (int i = 0; i < expected.length; i++) {
            expected[i] |= 1;
        }

        byte[] diversified = desfire.authenticateDiversifyKey(AES_KEY, DESFireKeyType.Aes);
        assertArrayEquals(expected, diversified);
        // Stored as key 2 on the stub, the diversified key opens an ISO AES session that reads the
        // MAC'd file.
        application.setKey(2, diversified);
        desfire.authenticateISOWithFixedKey(DESFireKeyType.Aes, diversified, 2, DESFireApplication.Primary);
        assertArrayEquals(MAC_DATA, desfire.readFile(2, 0, 0, DESFireCommMode.Mac));
    }

    @Test
    public void wrongKeyIsRefused() throws Exception {
        // Both refusals surface as RFIDException with the stub's authentication error negated: key
        // 0 given the DES key, and native key 1 given the AES key.
        assertRFIDError(-DESFireStub.AUTHENTICATION_ERROR, () -> desfire.authenticateISOWithFixedKey(
                DESFireKeyType.Aes, DES_KEY, 0, DESFireApplication.Primary));
        assertRFIDError(-DESFireStub.AUTHENTICATION_ERROR, () -> desfire.authenticateNativeWithFixedKey(AES_KEY, 1));
    }
}
