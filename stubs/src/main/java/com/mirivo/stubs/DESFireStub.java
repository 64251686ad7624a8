/*
 * Answers DESFire commands from in-memory applications, each with keys and files, and keeps the
 * selected application and the session state between calls. Authentication spans two transceive
 * calls, and later answers are protected according to the session it sets up.
 */
package com.mirivo.stubs;

import static com.mirivo.stubs.DeviceStub.concat;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a DESFire card in the RFID reader's ISO 14443-A field. Its answers start with a
 * status byte. It holds applications with keys and files, and authenticates natively (0x0A, the
 * legacy decipher-to-send), by ISO 3DES (0x1A) or by AES (0xAA). It then protects its answers as
 * rfid.DESFire.executeCommand checks them: after native authentication 4-byte 3DES MACs; after
 * ISO or AES authentication 8-byte CMACs chained through an IV that every command advances; in
 * both, Full answers enciphered with the session's cipher, with their CRC and 0x80 padding.
 * Commands come in plain.
 */
public class DESFireStub extends RFIDReaderStub.Card {
    public static final int OK = 0x00;
    public static final int NO_SUCH_KEY = 0x40;
    public static final int ILLEGAL_COMMAND = 0x1C;
    public static final int APPLICATION_NOT_FOUND = 0xA0;
    public static final int AUTHENTICATION_ERROR = 0xAE;
    public static final int BOUNDARY_ERROR = 0xBE;
    public static final int FILE_NOT_FOUND = 0xF0;

    public static final int COMM_PLAIN = 0x00;
    public static final int COMM_MAC = 0x01;
    public static final int COMM_FULL = 0x03;

    private static final int SESSION_NONE = 0;
    private static final int SESSION_D40 = 1;
    private static final int SESSION_EV1 = 2;

    private static class File {
        final int comm;
        final byte[] settings;
        final byte[] data;

        File(int comm, byte[] settings, byte[] data) {
            this.comm = comm;
            this.settings = settings;
            this.data = data;
        }
    }

    /** An application: its keys by number and its files by ID. */
    public static class Application {
        private final Map<Integer, byte[]> mKeys = new HashMap<>();
        private final Map<Integer, File> mFiles = new LinkedHashMap<>();

        public Application setKey(int keyNo, byte[] key) {
            mKeys.put(keyNo, key.clone());
            return this;
        }

        /**
         * access is stored in the file's settings but never checked, so any read or write succeeds
         * without authentication. A real DESFire card answers PERMISSION_DENIED (0x9D) when the
         * file's access rights are not met.
         */
        public Application addStandardFile(int fileID, int comm, int access, byte[] data) {
            byte[] settings = settings(0x00, comm, access).put(le(data.length, 3)).array();
            mFiles.put(fileID, new File(comm, Arrays.copyOf(settings, 7), data.clone()));
            return this;
        }

        /**
         * The value file gets empty data, and no value command is handled: GetValue, Credit and
         * Debit all fall to the default answer ILLEGAL_COMMAND, while a real card carries them
         * out.
         */
        public Application addValueFile(int fileID, int comm, int access, int lower, int upper, int limitedCredit) {
            byte[] settings = settings(0x02, comm, access).putInt(lower).putInt(upper).putInt(limitedCredit).put((byte) 1).array();
            mFiles.put(fileID, new File(comm, Arrays.copyOf(settings, 17), new byte[0]));
            return this;
        }

        public Application addRecordFile(int fileID, int comm, int access, int recordSize, int maxRecords, int records) {
            byte[] settings = settings(0x03, comm, access).put(le(recordSize, 3)).put(le(maxRecords, 3)).put(le(records, 3)).array();
            mFiles.put(fileID, new File(comm, Arrays.copyOf(settings, 13), new byte[recordSize * records]));
            return this;
        }

        public byte[] getFileData(int fileID) {
            return mFiles.get(fileID).data.clone();
        }

        private static ByteBuffer settings(int type, int comm, int access) {
            return ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN).put((byte) type).put((byte) comm).putShort((short) access);
        }
    }

    private final byte[] mUid;
    private final Map<Integer, Application> mApplications = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private Application mSelected;

    private int mSession = SESSION_NONE;
    private byte[] mSessionKey;
    private byte[] mIV;

    // The handshake in progress: its command, key, RndB and IV.
    private int mAuthCommand;
    private byte[] mAuthKey;
    private byte[] mRndB;
    private byte[] mAuthIV;

    public DESFireStub(byte[] uid) {
        mUid = uid.clone();
        mSelected = addApplication(0);
    }

    public synchronized Application addApplication(int aid) {
        Application application = new Application();
        mApplications.put(aid, application);
        return application;
    }

    @Override
    public byte[] getDetectionData() {
        byte[] data = new byte[3 + mUid.length];
        data[0] = 0x03;
        data[1] = 0x44; // ATQA 0x0344
        data[2] = 0x20; // SAK
        System.arraycopy(mUid, 0, data, 3, mUid.length);
        return data;
    }

    @Override
    public synchronized byte[] transceive(byte[] command) {
        int code = command[0] & 0xFF;
        if (code == 0xAF && mAuthCommand != 0) {
            return finishAuthentication(Arrays.copyOfRange(command, 1, command.length));
        }
        mAuthCommand = 0;
        if (code == 0x5A) {
            Application application = mApplications.get(le(command, 1, 3));
            if (application == null) {
                return new byte[] {(byte) APPLICATION_NOT_FOUND};
            }
            mSelected = application;
            mSession = SESSION_NONE;
            return new byte[] {OK};
        }
        if (code == 0x0A || code == 0x1A || code == 0xAA) {
            return startAuthentication(code, mSelected.mKeys.get(command[1] & 0x7F));
        }
        if (mSession == SESSION_EV1) {
            cmac(command);
        }
        int fileID = command.length > 1 ? command[1] & 0x7F : -1;
        File file = mSelected.mFiles.get(fileID);
        // Listings carry a MAC in EV1 sessions only.
        int listingComm = mSession == SESSION_EV1 ? COMM_MAC : COMM_PLAIN;
        switch (code) {
        case 0x6F: {
            byte[] ids = new byte[mSelected.mFiles.size()];
            int i = 0;
            for (int id : mSelected.mFiles.keySet()) {
                ids[i++] = (byte) id;
            }
            return answer(ids, listingComm);
        }
        case 0xF5:
            return file == null ? new byte[] {(byte) FILE_NOT_FOUND} : answer(file.settings, listingComm);
        case 0xAD: {
            if (file == null) {
                return new byte[] {(byte) FILE_NOT_FOUND};
            }
            int offset = le(command, 2, 3);
            int length = le(command, 5, 3);
            int end = length == 0 ? file.data.length : offset + length;
            if (end > file.data.length) {
                return new byte[] {(byte) BOUNDARY_ERROR};
            }
            return answer(Arrays.copyOfRange(file.data, offset, end), file.comm);
        }
        case 0x8D: {
            if (file == null) {
                return new byte[] {(byte) FILE_NOT_FOUND};
            }
            int offset = le(command, 2, 3);
            int length = le(command, 5, 3);
            if (offset + length > file.data.length) {
                return new byte[] {(byte) BOUNDARY_ERROR};
            }
            System.arraycopy(command, 8, file.data, offset, length);
            return answer(new byte[0], file.comm);
        }
        // The UID is given in plain, with or without authentication. A real DESFire EV1 card
        // answers GetCardUID only after authentication, and enciphers the UID.
        case 0x51:
            return answer(mUid, COMM_PLAIN);
        // Only the commands above are known here; others a real card supports, such as GetVersion
        // (0x60) or GetApplicationIDs (0x6A), get ILLEGAL_COMMAND.
        default:
            return new byte[] {(byte) ILLEGAL_COMMAND};
        }
    }

    private byte[] startAuthentication(int code, byte[] key) {
        mSession = SESSION_NONE;
        if (key == null) {
            return new byte[] {(byte) NO_SUCH_KEY};
        }
        mAuthCommand = code;
        mAuthKey = key;
        mRndB = new byte[code == 0xAA ? 16 : 8];
        mRandom.nextBytes(mRndB);
        mAuthIV = crypt(code == 0xAA ? "AES" : "DESede", Cipher.ENCRYPT_MODE, key, new byte[mRndB.length], mRndB);
        return concat(new byte[] {(byte) 0xAF}, mAuthIV);
    }

    private byte[] finishAuthentication(byte[] received) {
        int code = mAuthCommand;
        mAuthCommand = 0;
        int size = mRndB.length;
        String algorithm = code == 0xAA ? "AES" : "DESede";
        byte[] rndA;
        byte[] rndBPrime;
        if (code == 0x0A) {
            // Legacy: each block was deciphered to send, so enciphering restores it.
            byte[] first = Arrays.copyOfRange(received, 0, 8);
            rndA = crypt(algorithm, Cipher.ENCRYPT_MODE, mAuthKey, new byte[8], first);
            rndBPrime = xor(crypt(algorithm, Cipher.ENCRYPT_MODE, mAuthKey, new byte[8], Arrays.copyOfRange(received, 8, 16)), first);
        } else {
            byte[] plain = crypt(algorithm, Cipher.DECRYPT_MODE, mAuthKey, mAuthIV, received);
            rndA = Arrays.copyOfRange(plain, 0, size);
            rndBPrime = Arrays.copyOfRange(plain, size, 2 * size);
        }
        if (!Arrays.equals(rndBPrime, rotateLeft(mRndB))) {
            return new byte[] {(byte) AUTHENTICATION_ERROR};
        }
        byte[] iv = code == 0x0A ? new byte[8] : Arrays.copyOfRange(received, received.length - size, received.length);
        byte[] answer = crypt(algorithm, Cipher.ENCRYPT_MODE, mAuthKey, iv, rotateLeft(rndA));

        ByteArrayOutputStream key = new ByteArrayOutputStream();
        // RndA 0-3, RndB 0-3, then the last four bytes of each; a native key with equal halves
        // repeats the first pieces, so that its session key has equal halves too.
        boolean halvesEqual = code == 0x0A && Arrays.equals(Arrays.copyOfRange(mAuthKey, 0, 8), Arrays.copyOfRange(mAuthKey, 8, 16));
        key.write(rndA, 0, 4);
        key.write(mRndB, 0, 4);
        key.write(rndA, halvesEqual ? 0 : size - 4, 4);
        key.write(mRndB, halvesEqual ? 0 : size - 4, 4);
        mSession = code == 0x0A ? SESSION_D40 : SESSION_EV1;
        mSessionKey = key.toByteArray();
        mIV = new byte[size];
        return concat(new byte[] {OK}, answer);
    }

    /** An OK answer, with its data protected as the session and the comm mode ask. */
    private byte[] answer(byte[] data, int comm) {
        byte[] status = {OK};
        if (mSession == SESSION_NONE || comm == COMM_PLAIN) {
            return concat(status, data);
        }
        if (comm == COMM_MAC && mSession == SESSION_D40) {
            // The first 4 bytes of the 3DES-CBC output, as the reader checks them.
            byte[] padded = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
            byte[] mac = crypt("DESede", Cipher.ENCRYPT_MODE, mSessionKey, new byte[8], padded);
            return concat(concat(status, data), Arrays.copyOf(mac, 4));
        }
        if (comm == COMM_MAC) {
            return concat(concat(status, data), Arrays.copyOf(cmac(concat(data, status)), 8));
        }
        // Full: the data, its CRC over data and status, then 0x80 and zeros to the session's block,
        // enciphered with AES after AES authentication and with 3DES after a DES one.
        ByteBuffer crc = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(jamcrc(concat(data, status)));
        byte[] plain = concat(concat(data, crc.array()), new byte[] {(byte) 0x80});
        plain = Arrays.copyOf(plain, (plain.length + mIV.length - 1) / mIV.length * mIV.length);
        byte[] enciphered = crypt(mIV.length == 16 ? "AES" : "DESede", Cipher.ENCRYPT_MODE, mSessionKey, mIV, plain);
        mIV = Arrays.copyOfRange(enciphered, enciphered.length - mIV.length, enciphered.length);
        return concat(status, enciphered);
    }

    /**
     * The AES CMAC of NIST SP 800-38B with the session IV as the chain's start; the first IV-length
     * bytes of the result become the next IV.
     */
    private byte[] cmac(byte[] data) {
        byte[] zero = new byte[16];
        byte[] l = crypt("AES", Cipher.ENCRYPT_MODE, mSessionKey, zero, zero);
        byte[] k1 = subkey(l);
        byte[] k2 = subkey(k1);
        boolean complete = data.length % 16 == 0;
        byte[] padded = complete ? data : Arrays.copyOf(concat(data, new byte[] {(byte) 0x80}), (data.length / 16 + 1) * 16);
        byte[] x = Arrays.copyOf(mIV, 16);
        for (int offset = 0; offset < padded.length; offset += 16) {
            byte[] block = Arrays.copyOfRange(padded, offset, offset + 16);
            if (offset + 16 == padded.length) {
                block = xor(block, complete ? k1 : k2);
            }
            x = crypt("AES", Cipher.ENCRYPT_MODE, mSessionKey, zero, xor(block, x));
        }
        mIV = Arrays.copyOf(x, mIV.length);
        return x;
    }

    private static byte[] subkey(byte[] k) {
        byte[] result = new byte[16];
        for (int i = 0; i < 16; i++) {
            result[i] = (byte) ((k[i] << 1) | (i < 15 ? (k[i + 1] & 0xFF) >> 7 : 0));
        }
        if ((k[0] & 0x80) != 0) {
            result[15] ^= (byte) 0x87;
        }
        return result;
    }

    /** CBC without padding; a short IV is zero-extended, a 16-byte 3DES key used as K1 K2 K1. */
    static byte[] crypt(String algorithm, int mode, byte[] key, byte[] iv, byte[] data) {
        int blockSize = algorithm.equals("AES") ? 16 : 8;
        if (algorithm.equals("DESede") && key.length == 16) {
            key = concat(key, Arrays.copyOf(key, 8));
        }
        try {
            Cipher cipher = Cipher.getInstance(algorithm + "/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, algorithm), new IvParameterSpec(Arrays.copyOf(iv, blockSize)));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int jamcrc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return (int) ~crc.getValue();
    }

    static byte[] rotateLeft(byte[] data) {
        return concat(Arrays.copyOfRange(data, 1, data.length), new byte[] {data[0]});
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] result = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            result[i] = (byte) (a[i] ^ b[i]);
        }
        return result;
    }

    private static int le(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    private static byte[] le(int value, int length) {
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            result[i] = (byte) (value >> (8 * i));
        }
        return result;
    }
}
