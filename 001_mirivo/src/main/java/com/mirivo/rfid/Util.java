package com.mirivo.rfid;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Byte and cipher helpers for the DESFire and Ultralight C operations.
 */
final class Util {

    private Util() {
    }

    public static byte[] encryptCBC3DES(byte[] key, byte[] iv, byte[] data, byte[] ivOut) {
        return cbc("DESede", Cipher.ENCRYPT_MODE, tripleDESKey(key), 8, iv, data, ivOut);
    }

    public static byte[] decryptCBC3DES(byte[] key, byte[] iv, byte[] data, byte[] ivOut) {
        return cbc("DESede", Cipher.DECRYPT_MODE, tripleDESKey(key), 8, iv, data, ivOut);
    }

    public static byte[] encryptCBCAES(byte[] key, byte[] iv, byte[] data, byte[] ivOut) {
        return cbc("AES", Cipher.ENCRYPT_MODE, key, 16, iv, data, ivOut);
    }

    public static byte[] decryptCBCAES(byte[] key, byte[] iv, byte[] data, byte[] ivOut) {
        return cbc("AES", Cipher.DECRYPT_MODE, key, 16, iv, data, ivOut);
    }

    /**
     * A 16-byte key K1K2 is used as K1K2K1.
     */
    private static byte[] tripleDESKey(byte[] key) {
        if (key.length != 16) {
            return key;
        }
        return concatByteArrays(key, Arrays.copyOfRange(key, 0, 8));
    }

    /**
     * CBC without padding; encryption zero-fills a last partial block. An IV shorter than the block
     * is zero-extended. ivOut, when not null, receives the first ivOut.length bytes of the last
     * ciphertext block, so that calls chain.
     */
    private static byte[] cbc(String algorithm, int mode, byte[] key, int blockSize, byte[] iv, byte[] data, byte[] ivOut) {
        final byte[] fullIV = new byte[blockSize];
        System.arraycopy(iv, 0, fullIV, 0, Math.min(iv.length, blockSize));
        final byte[] result;
        try {
            Cipher cipher = Cipher.getInstance(algorithm + "/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, algorithm), new IvParameterSpec(fullIV));
            result = cipher.doFinal(mode == Cipher.ENCRYPT_MODE ? Arrays.copyOf(data, (data.length + blockSize - 1) / blockSize * blockSize) : data);
        } catch (GeneralSecurityException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
        if (ivOut != null && result.length >= blockSize) {
            final byte[] cipherText = (mode == Cipher.ENCRYPT_MODE) ? result : data;
            System.arraycopy(cipherText, cipherText.length - blockSize, ivOut, 0, ivOut.length);
        }
        return result;
    }

    /**
     * Rotates the first length bytes left by one byte: b0 b1 b2 becomes b1 b2 b0.
     */
    public static void rol(byte[] data, int length) {
        final byte first = data[0];
        System.arraycopy(data, 1, data, 0, length - 1);
        data[length - 1] = first;
    }

    /**
     * Rotates the first length bytes right by one byte: b0 b1 b2 becomes b2 b0 b1.
     */
    public static void ror(byte[] data, int length) {
        final byte last = data[length - 1];
        System.arraycopy(data, 0, data, 1, length - 1);
        data[0] = last;
    }

    public static void reverseArray(byte[] data) {
        for (int i = 0, j = data.length - 1; i < j; i++, j--) {
            final byte tmp = data[i];
            data[i] = data[j];
            data[j] = tmp;
        }
    }

    public static byte[] concatByteArrays(byte[] a, byte[] b) {
        final byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    public static byte[] xor(byte[] a, byte[] b) {
        final byte[] result = new byte[a.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) (a[i] ^ b[i]);
        }
        return result;
    }

    /**
     * Shifts the whole array left by one bit; the top bit of the first byte is dropped.
     */
    public static byte[] leftShiftOneBit(byte[] data) {
        final byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            int next = (i + 1 < data.length) ? (data[i + 1] & 0xFF) >> 7 : 0;
            result[i] = (byte) ((data[i] << 1) | next);
        }
        return result;
    }

    /**
     * Returns the index of the last occurrence of value, or -1.
     */
    public static int findLastIndexOf(byte[] data, byte value) {
        for (int i = data.length - 1; i >= 0; i--) {
            if (data[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public static int littleEndianBytesToInt(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    /**
     * CRC-32 without the final inversion, as DESFire EV1 uses.
     */
    public static int calcJAMCRC(byte[] data) {
        final CRC32 crc = new CRC32();
        crc.update(data);
        return (int) ~crc.getValue();
    }
}
