/*
 * Checks TR31.create and TR31.createAES by unwrapping their blocks along a separate path built on
 * Bouncy Castle CMAC and the JCE cipher. It derives encryption and MAC keys from the protection
 * key, then decrypts the payload using the MAC as IV. Finally it recomputes the MAC over the
 * header and plaintext and reads back the key, which carries a length prefix. deriveKey is checked
 * as a bytewise XOR.
 */
package com.mirivo.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

/**
 * Unwraps the key blocks with the key derivation and CMAC of the TR-31 standard.
 */
public class TR31Test {

    /**
     * KEY is the 16-byte key wrapped in most cases. The hex form of KSN appears in the optional
     * header blocks.
     */
    private static final byte[] KEY = Hex.decode("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] KSN = Hex.decode("FFFF9876543210E00001");

    /**
     * A one-shot CMAC whose output is one cipher block: 8 bytes for DESede, 16 for AES.
     */
    private static byte[] cmac(BlockCipher cipher, byte[] key, byte[] data) {
        CMac mac = new CMac(cipher);
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }

    /** Derives the encryption (usage 0000) or MAC (usage 0001) key from the block protection key. */
    private static byte[] derive(BlockCipher cipher, byte[] bpk, int usage, String algorithmAndLength) {
        // The input is counter, 00, usage, 00, then the algorithm and bit-length field. For
        // example, the TDES MAC key uses 01 00 01 00 00 00 00 80: 0x80 = 128 bits gives a 16-byte
        // key made from two 8-byte CMACs with counters 01 and 02. A key length that is not a whole
        // number of blocks would overrun the array.
        byte[] data = Hex.decode("0100" + String.format("%02X", usage) + "00" + algorithmAndLength);
        int bits = Integer.parseInt(algorithmAndLength.substring(4), 16);
        byte[] key = new byte[bits / 8];
        for (int n = 0; n < key.length; n += cipher.getBlockSize()) {
            data[0] = (byte) (1 + n / cipher.getBlockSize());
            System.arraycopy(cmac(cipher, bpk, data), 0, key, n, cipher.getBlockSize());
        }
        return key;
    }

    /** Checks the header and the MAC, and returns the wrapped key. */
    private static byte[] unwrap(byte[] block, int headerLength, boolean aes, byte[] bpk) throws Exception {
        String text = new String(block, "US-ASCII");
        // Characters 1 to 4 hold the total block length as four digits, so "B0096" must be 96
        // bytes long.
        assertEquals(String.format("%04d", block.length), text.substring(1, 5));
        byte[] header = Arrays.copyOf(block, headerLength);
        // The MAC is the last 8 bytes (16 hex) for TDES and the last 16 bytes (32 hex) for AES.
        // The hex between the header and the MAC is the encrypted payload.
        int macHexLength = aes ? 32 : 16;
        byte[] encrypted = Hex.decode(text.substring(headerLength, text.length() - macHexLength));
        byte[] mac = Hex.decode(text.substring(text.length() - macHexLength));

        BlockCipher engine = aes ? new AESEngine() : new DESedeEngine();
        // AES derivation always asks for 256 bits here. TDES asks for 192 bits when the protection
        // key has 24 bytes, and for 128 bits otherwise.
        String algorithmAndLength = aes ? "00040100" : bpk.length == 24 ? "000100C0" : "00000080";
        byte[] kbek = derive(engine, bpk, 0, algorithmAndLength);
        byte[] kbak = derive(engine, bpk, 1, algorithmAndLength);
        // A derived 16-byte TDES key K1K2 is widened to K1K2K1, because the JCE DESede cipher
        // takes 24-byte keys.
        if (kbek.length == 16 && !aes) {
            kbek = Arrays.copyOf(kbek, 24);
            System.arraycopy(kbek, 0, kbek, 16, 8);
        }
        Cipher cipher = Cipher.getInstance(aes ? "AES/CBC/NoPadding" : "DESede/CBC/NoPadding");
        // The MAC serves as the CBC IV for decryption.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(kbek, aes ? "AES" : "DESede"), new IvParameterSpec(mac));
        byte[] plain = cipher.doFinal(encrypted);

        // The MAC is recomputed with the MAC key over the header bytes followed by the whole
        // decrypted payload.
        byte[] macInput = Arrays.copyOf(header, header.length + plain.length);
        System.arraycopy(plain, 0, macInput, header.length, plain.length);
        assertArrayEquals("MAC", mac, cmac(engine, kbak, macInput));

        // The plaintext starts with the key length in bits, as two big-endian bytes. For example,
        // 0x0080 = 128 bits takes the 16 bytes after it, and anything further is ignored.
        int keyBits = ((plain[0] & 0xFF) << 8) | (plain[1] & 0xFF);
        return Arrays.copyOfRange(plain, 2, 2 + keyBits / 8);
    }

    @Test
    public void createWrapsUnderTheDerivedTDESKeys() throws Exception {
        byte[] bpk = Hex.decode("89E88CF7931444F334BD7547FC3F380C");

        byte[] block = TR31.create(bpk, "P0", "T", "E", "00", "N", KEY);
        // The arguments appear in order after B and the length 0096, followed by 0000 because
        // there is no optional block.
        assertEquals("B0096P0TE00N0000", new String(block, 0, 16, "US-ASCII"));
        assertArrayEquals(KEY, unwrap(block, 16, false, bpk));

        // Passing a KSN adds one optional block, so the header grows to 40 characters and ends
        // with the KSN in hex.
        block = TR31.create(bpk, "B1", "T", "X", "01", "E", KEY, KSN);
        assertEquals("B0120B1TX01E01002018FFFF9876543210E00001", new String(block, 0, 40, "US-ASCII"));
        assertArrayEquals(KEY, unwrap(block, 40, false, bpk));

        // A 24-byte protection key makes unwrap use the 192-bit derivation.
        byte[] tripleLength = Hex.decode("89E88CF7931444F334BD7547FC3F380C0123456789ABCDEF");
        block = TR31.create(tripleLength, "P0", "T", "E", "00", "N", KEY);
        assertArrayEquals(KEY, unwrap(block, 16, false, tripleLength));
    }

    @Test
    public void createAESWrapsUnderTheDerivedAESKeys() throws Exception {
        byte[] bpk = Hex.decode("88E1AB2A2E3DD38C1FA039A536500CC8A87AB9D62DC92C01058FA79F44657DE6");
        byte[] key = Hex.decode("3F419E1CB7079442AA37474C2EFBF8B8AA37474C2EFBF8B8");

        // The 24-byte key wrapped under AES gives a D block 144 bytes long, with a 16-character
        // header.
        byte[] block = TR31.createAES(bpk, "P0", "A", "E", "00", "N", key);
        assertEquals("D0144P0AE00N0000", new String(block, 0, 16, "US-ASCII"));
        assertArrayEquals(key, unwrap(block, 16, true, bpk));

        // This form adds two optional blocks: IK carrying the KSN, and PB with length 08. That
        // makes the header 44 + 4 = 48 characters.
        block = TR31.createAES(7L, bpk, "B1", "A", "X", "00", "N", KEY, KSN);
        String text = new String(block, "US-ASCII");
        assertEquals("D0176B1AX00N0200IK18FFFF9876543210E00001PB08", text.substring(0, 44));
        assertArrayEquals(KEY, unwrap(block, 48, true, bpk));

        // A 20-byte protection key must be refused with an IllegalArgumentException.
        try {
            TR31.createAES(Arrays.copyOf(bpk, 20), "P0", "A", "E", "00", "N", key);
            fail();
        } catch (IllegalArgumentException e) {
            // No block is made under a key AES cannot take.
        }
    }

    @Test
    public void deriveKeyXorsTheParts() {
        // XOR byte by byte: 0F^FF = F0, F0^00 = F0, 00^0F = 0F, FF^00 = FF.
        assertArrayEquals(Hex.decode("F0F00FFF"), TR31.deriveKey(Hex.decode("0FF000FF"), Hex.decode("FF000F00")));
    }
}
