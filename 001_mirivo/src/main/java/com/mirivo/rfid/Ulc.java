package com.mirivo.rfid;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Ultralight C key operations performed through an ISO 14443-A card.
 */
public class Ulc
{
    private static final boolean SIMULATE = false;

    private final ISO14443ACard mISO14443ACard;

    Ulc(ISO14443ACard card)
    {
        mISO14443ACard = card;
    }

    /**
     * Performs 3DES mutual authentication with an Ultralight C card.
     * @param key 16-byte 3DES key
     * @throws IOException
     * @throws RFIDException
     */
    public void authenticate(byte[] key) throws IOException, RFIDException
    {
        final int blockSize = 8;

        if (key == null || key.length != 16) {
            throw new IllegalArgumentException("Invalid key");
        }

        // Work on a copy so the caller's key stays unchanged
        key = key.clone();

        // Reverse the byte order of each key half
        byte[] first = Arrays.copyOfRange(key, 0, 8);
        Util.reverseArray(first);

        byte[] second = Arrays.copyOfRange(key, 8, 16);
        Util.reverseArray(second);

        System.arraycopy(first, 0, key, 0, first.length);
        System.arraycopy(second, 0, key, 8, second.length);

        // Set zero IV
        final byte[] iv = new byte[8];

        // Phase 1: send authenticate cmd (0x1A) to the Ultralight C card
        byte[] ekRndB = mISO14443ACard.isoTransceive(new byte[] { 0x1A, 0x00 }, new int[] { 0xAF }, blockSize).data;

        // Phase 1: Decrypt random B received from the card
        byte[] rndB = Util.decryptCBC3DES(key, iv, ekRndB, iv);

        // Java assertions are off unless enabled, so at runtime this does not guard against null.
        assert rndB != null;

        // Phase 2
        // Do a rol from beginning to other end
        byte[] rndBPrime = rndB.clone();
        // Rotating left by one byte turns b0..b7 into b1..b7 b0.
        Util.rol(rndBPrime, rndBPrime.length);

        // Generate 8 bytes for random A
        byte[] rndA = new byte[8];
        // Random A must be unpredictable, or the card's answer proves nothing.
        SecureRandom generator = new SecureRandom();
        generator.nextBytes(rndA);

        // Concat of random A and randomB'
        byte[] rndABPrime = Util.concatByteArrays(rndA, rndBPrime);

        // Encrypt with zero IV, with key
        byte[] ekRndAs = Util.encryptCBC3DES(key, iv, rndABPrime, iv);

        // Now send 0xAF with the previous encrypted data
        byte[] cmd = Util.concatByteArrays(new byte[] { (byte)0xAF }, ekRndAs);
        byte[] ekRndAPrime = mISO14443ACard.isoTransceive(cmd, new int[] { 0 }, blockSize).data;

        // Decrypt response with current iv
        byte[] rndAPrime = Util.decryptCBC3DES(key, iv, ekRndAPrime, iv);

        // Check that the card returned random A rotated left
        byte[] rndACheck = rndAPrime.clone();
        // Rotating right undoes the card's left rotation. A mismatch means the card does not hold
        // this key, so -20 is thrown.
        Util.ror(rndACheck, rndACheck.length);

        if (!Arrays.equals(rndA, rndACheck)) {
            throw new RFIDException(-20);
        }
    }

    /**
     * Writes a 16-byte 3DES key to an Ultralight C card.
     * @param key 16-byte 3DES key
     * @throws IOException
     * @throws RFIDException
     */
    public void setKey(byte[] key) throws IOException, RFIDException
    {
        if (key == null || key.length != 16) {
            throw new IllegalArgumentException("Invalid key");
        }

        // Select the card
        mISO14443ACard.selectCard();

        // Each 8-byte key half is stored in reversed byte order
        byte[] keyData = new byte[16];

        // Reverses each half. For example, key bytes k0..k7 become k7..k0 in keyData[0..7].
        for (int i = 0; i < 8; i++) {
            // First half
            keyData[i] = key[8 - (i + 1)];
            // Second half
            keyData[8 + i] = key[16 - (i + 1)];
        }

        // Write the key into four 4-byte pages starting at page 0x2C
        for (int i = 0; i < keyData.length / 4; i++)
        {
            byte[] data = new byte[4];
            System.arraycopy(keyData, i * 4, data, 0, data.length);
            // Writes pages 0x2C to 0x2F one at a time. A failure partway leaves the earlier pages
            // already written.
            mISO14443ACard.write4(0x2C + i, data);
        }
    }
}
