/*
 * Checks SHA1 and SHA256 against the known digests of "abc", computed both from a byte array and
 * from a ByteBuffer. It also checks that verify accepts all three bytes but rejects a range of
 * only the first two.
 */
package com.mirivo.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.ByteBuffer;

import org.junit.Test;

public class SHATest {

    private static final byte[] ABC = "abc".getBytes();

    /**
     * The leading "1" keeps leading zero bytes, and dropping the first byte of the BigInteger
     * (0x01) leaves s.length()/2 bytes. For example, "00ff" becomes 0x100ff, whose bytes 01 00 FF
     * give 00 FF.
     */
    private static byte[] hex(String s) {
        byte[] b = new BigInteger("1" + s, 16).toByteArray();
        byte[] r = new byte[s.length() / 2];
        System.arraycopy(b, 1, r, 0, r.length);
        return r;
    }

    @Test
    public void sha1CalculatesAndVerifies() {
        byte[] hash = hex("a9993e364706816aba3e25717850c26c9cd0d89d");
        assertArrayEquals(hash, SHA1.calculate(ABC));
        assertArrayEquals(hash, SHA1.calculate(ByteBuffer.wrap(ABC)));
        assertTrue(SHA1.verify(hash, ABC, 0, 3));
        assertFalse(SHA1.verify(hash, ABC, 0, 2));
    }

    @Test
    public void sha256CalculatesAndVerifies() {
        byte[] hash = hex("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad");
        assertArrayEquals(hash, SHA256.calculate(ABC));
        assertArrayEquals(hash, SHA256.calculate(ByteBuffer.wrap(ABC)));
        assertTrue(SHA256.verify(hash, ABC, 0, 3));
        assertFalse(SHA256.verify(hash, ABC, 0, 2));
    }
}
