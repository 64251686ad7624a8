package com.mirivo.stubs;

import static com.mirivo.stubs.DeviceStub.concat;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Stand-in for an Ultralight C card in the RFID reader's ISO 14443-A field. Its answers start
 * with a status byte. It has 48 pages of 4 bytes, written with 0xA2 (ACK 0x0A), and the 3DES
 * mutual authentication 0x1A then 0xAF under the 16-byte key held byte for byte in pages 0x2C to
 * 0x2F. A failed authentication answers NAK 0x04.
 */
public class UltralightCStub extends RFIDReaderStub.Card {
    public static final int ACK = 0x0A;
    public static final int NAK = 0x04;

    private final byte[] mUid;
    private final byte[][] mPages = new byte[48][4];
    private final SecureRandom mRandom = new SecureRandom();
    private byte[] mRndB;
    private byte[] mIV;

    public UltralightCStub(byte[] uid) {
        mUid = uid.clone();
    }

    @Override
    public byte[] getDetectionData() {
        byte[] data = new byte[3 + mUid.length];
        data[1] = 0x44; // ATQA 0x0044, SAK 0x00
        System.arraycopy(mUid, 0, data, 3, mUid.length);
        return data;
    }

    public synchronized byte[] getPage(int page) {
        return mPages[page].clone();
    }

    @Override
    public synchronized byte[] transceive(byte[] command) {
        int code = command[0] & 0xFF;
        if (code == 0xA2 && command.length == 6 && (command[1] & 0xFF) < mPages.length) {
            System.arraycopy(command, 2, mPages[command[1] & 0xFF], 0, 4);
            return new byte[] {ACK};
        } else if (code == 0x1A) {
            mRndB = new byte[8];
            mRandom.nextBytes(mRndB);
            byte[] ekRndB = crypt(Cipher.ENCRYPT_MODE, new byte[8], mRndB);
            mIV = ekRndB;
            return concat(new byte[] {(byte) 0xAF}, ekRndB);
        } else if (code == 0xAF && mRndB != null && command.length == 17) {
            byte[] received = Arrays.copyOfRange(command, 1, 17);
            byte[] plain = crypt(Cipher.DECRYPT_MODE, mIV, received);
            byte[] rndBPrime = Arrays.copyOfRange(plain, 8, 16);
            byte[] expected = DESFireStub.rotateLeft(mRndB);
            mRndB = null;
            if (!Arrays.equals(rndBPrime, expected)) {
                return new byte[] {NAK};
            }
            byte[] rndAPrime = DESFireStub.rotateLeft(Arrays.copyOf(plain, 8));
            return concat(new byte[] {0x00}, crypt(Cipher.ENCRYPT_MODE, Arrays.copyOfRange(received, 8, 16), rndAPrime));
        }
        return new byte[] {NAK};
    }

    /** 3DES-CBC under the key of pages 0x2C to 0x2F, used as K1 K2 K1. */
    private byte[] crypt(int mode, byte[] iv, byte[] data) {
        byte[] key = new byte[16];
        for (int i = 0; i < 4; i++) {
            System.arraycopy(mPages[0x2C + i], 0, key, i * 4, 4);
        }
        return DESFireStub.crypt("DESede", mode, key, iv, data);
    }
}
