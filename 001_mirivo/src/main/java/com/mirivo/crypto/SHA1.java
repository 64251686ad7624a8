/*
 * Computes 20-byte SHA-1 digests over an array range, a whole array or a ByteBuffer's remaining
 * bytes, using a new MessageDigest on each call. verify recomputes a range's digest and compares
 * it with the expected hash. Failures inside the try block, such as an out-of-range offset, return
 * null instead of throwing.
 */
package com.mirivo.crypto;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;

public class SHA1
{
    public static byte[] calculate(byte[] src, int srcOffset, int srcLength)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA1");

            md.update(src, srcOffset, srcLength);

            return md.digest();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static byte[] calculate(byte[] src)
    {
        return calculate(src, 0, src.length);
    }

    public static byte[] calculate(ByteBuffer src)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA1");

            // Consumes the bytes from position to limit, so the caller's buffer is left with its
            // position at its limit.
            md.update(src);

            return md.digest();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static boolean verify(byte[] hash, byte[] src, int srcOffset, int srcLength)
    {
        byte[] tmp = calculate(src, srcOffset, srcLength);

        Object[] hashArray = {hash};
        Object[] tmpArray = {tmp};

        return Arrays.deepEquals(hashArray, tmpArray);
    }
}
