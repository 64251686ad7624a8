package com.mirivo.crypto;

import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TR31
{
    private static final char[] HEX_NIBS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    private static final int AES_BLOCK_SIZE = 16;
    private static final SecureRandom RANDOM = new SecureRandom();
    
    private static void memclr(byte[] buffer, int offset, int length)
    {
        while (length-- > 0)
        {
            buffer[offset++] = 0;
        }
    }

    private static void memshl1(byte[] buffer, int offset, int length)
    {
        if (length > 0)
        {
            buffer[offset++] <<= 1;
            while (--length > 0)
            {
                buffer[offset - 1] += ((buffer[offset] & 0xFF) >> 7);
                buffer[offset++] <<= 1;
            }
        }
    }

    private static void memxor(byte[] dst, int dstOffset, byte[] src, int srcOffset, int length)
    {
        while (length-- > 0)
        {
            dst[dstOffset++] ^= src[srcOffset++];
        }
    }

    private static void memcpy(byte[] dst, int dstOffset, byte[] src, int srcOffset, int length)
    {
        System.arraycopy(src, srcOffset, dst, dstOffset, length);
    }
    
    private static byte[] doubleSubKey(byte[] k)
    {
        byte[] result = new byte[k.length];
        boolean firstBitSet = (k[0] & 0x80) != 0;

        for (int i = 0; i < k.length; i++)
        {
            result[i] = (byte)(k[i] << 1);
            if (i + 1 < k.length)
            {
                if ((k[i + 1] & 0x80) != 0)
                {
                    result[i] |= 1;
                }
            }
        }

        if (firstBitSet)
        {
            result[result.length - 1] ^= 0x87;
        }
        return result;
    }

    private static void encrypt3DES(byte[] dst, int dstOffset, byte[] src, int srcOffset, int length, byte[] desKey, int desKeyOffset)
    {
        byte[] buffer = new byte[24];

        if (desKey.length < 24)
        {
            memcpy(buffer, 0, desKey, desKeyOffset, 16);
            memcpy(buffer, 16, desKey, desKeyOffset, 8);
        }
        else
        {
            memcpy(buffer, 0, desKey, desKeyOffset, 24);
        }

        try
        {
            SecretKey key;
            key = new SecretKeySpec(buffer, "DESede");
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            cipher.doFinal(src, srcOffset, length, dst, dstOffset);
        }
        catch (Exception e)
        {
        }
        finally
        {
            memclr(buffer, 0, buffer.length);
        }
    }

    private static void encryptAES(byte[] dst, int dstOffset, byte[] src, int srcOffset, int length, byte[] aesKey)
    {
        try
        {
            SecretKey key;
            key = new SecretKeySpec(aesKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            IvParameterSpec iv = new IvParameterSpec(new byte[AES_BLOCK_SIZE]);
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            cipher.doFinal(src, srcOffset, length, dst, dstOffset);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException(e);
        }
    }
    
    private static byte[] deriveCMACSubkey(byte[] bpk)
    {
        byte[] buffer;

        buffer = new byte[16];

        encrypt3DES(buffer, 0, buffer, 0, 8, bpk, 0);
        if ((buffer[0] & 0x80) != 0)
        {
            memshl1(buffer, 0, 8);
            buffer[8 - 1] ^= 0x1B;
        }
        else
        {
            memshl1(buffer, 0, 8);
        }

        memcpy(buffer, 8, buffer, 0, 8);

        if ((buffer[8] & 0x80) != 0)
        {
            memshl1(buffer, 8, 8);
            buffer[16 - 1] ^= 0x1B;
        }
        else
        {
            memshl1(buffer, 8, 8);
        }

        return buffer;
    }

    /**
     * A triple-length key derives a 24-byte key: the subkey block is repeated for a third block,
     * and each block names algorithm 0001 and length 00C0 (192 bits) instead of 0000 and 0080.
     */
    private static byte[] tripleLengthDerivation(byte[] subKey, byte[] bpk)
    {
        if (bpk.length < 24)
        {
            return subKey;
        }
        byte[] buffer = new byte[24];
        for (int n = 0; n < 24; n += 8)
        {
            memcpy(buffer, n, subKey, 0, 8);
            buffer[n + 5] ^= 0x01;
            buffer[n + 7] ^= 0x40;
        }
        return buffer;
    }

    private static byte[] deriveKeyBlockEncryptionKey(byte[] bpk)
    {
        byte[] buffer;

        buffer = tripleLengthDerivation(deriveCMACSubkey(bpk), bpk);

        memcpy(buffer, 8, buffer, 0, 8);

        buffer[0] ^= 0x01;
        buffer[8 - 1] ^= 0x80;

        encrypt3DES(buffer, 0, buffer, 0, 8, bpk, 0);

        buffer[8] ^= 0x02;
        buffer[16 - 1] ^= 0x80;

        encrypt3DES(buffer, 8, buffer, 8, 8, bpk, 0);

        if (buffer.length == 24)
        {
            buffer[16] ^= 0x03;
            buffer[24 - 1] ^= 0x80;
            encrypt3DES(buffer, 16, buffer, 16, 8, bpk, 0);
        }

        return buffer;
    }

    private static byte[] deriveKeyBlockMACKey(byte[] bpk)
    {
        byte[] buffer;

        buffer = tripleLengthDerivation(deriveCMACSubkey(bpk), bpk);

        memcpy(buffer, 8, buffer, 0, 8);

        buffer[0] ^= 0x01;
        buffer[2] ^= 0x01;
        buffer[8 - 1] ^= 0x80;

        encrypt3DES(buffer, 0, buffer, 0, 8, bpk, 0);

        buffer[8] ^= 0x02;
        buffer[8 + 2] ^= 0x01;
        buffer[16 - 1] ^= 0x80;

        encrypt3DES(buffer, 8, buffer, 8, 8, bpk, 0);

        if (buffer.length == 24)
        {
            buffer[16] ^= 0x03;
            buffer[16 + 2] ^= 0x01;
            buffer[24 - 1] ^= 0x80;
            encrypt3DES(buffer, 16, buffer, 16, 8, bpk, 0);
        }

        return buffer;
    }

    private static byte[] deriveKeyBlockEncryptionKeyAES(byte[] bpk) {

        byte[] step1;
        byte[] step2;
        byte[] step3;
        byte[] step4;
        byte[] buffer;
        byte[] encSub1 = {0x01, 0x00, 0x00, 0x00, 0x00, 0x04, 0x01, 0x00, (byte) 0x80, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        byte[] encSub2 = {0x02, 0x00, 0x00, 0x00, 0x00, 0x04, 0x01, 0x00, (byte) 0x80, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        byte[] k0 = new byte[0x10];


        encryptAES(k0, 0, k0, 0, k0.length, bpk);

        byte[] k1 = doubleSubKey(k0);
        byte[] k2 = doubleSubKey(k1);

        step1 = new byte[encSub1.length];
        /*XOR(step1, encSub1, k2)*/
        memcpy(step1, 0, encSub1, 0, encSub1.length);
        memxor(step1, 0, k2, 0, k2.length);
        step2 = new byte[step1.length];

        /*ENCRYPT*/
        encryptAES(step2, 0, step1, 0, step1.length, bpk);
        step3 = new byte[encSub2.length];

        /*XOR(step3, encSub2, k2)*/
        memcpy(step3, 0, encSub2, 0, encSub2.length);
        memxor(step3, 0, k2, 0, k2.length);
        step4 = new byte[step3.length];

        /*ENCRYPT(step4, step3)*/
        encryptAES(step4, 0, step3, 0, step3.length, bpk);

        buffer = new byte[step2.length + step4.length];
        System.arraycopy(step2, 0, buffer, 0, step2.length);
        System.arraycopy(step4, 0, buffer, step2.length, step4.length);


        return buffer;
    }

    private static byte[] deriveKeyBlockAuthenticationKeyAES(byte[] bpk) {

        byte[] step1;
        byte[] step2;
        byte[] step3;
        byte[] step4;
        byte[] buffer;
        byte[] encSub1 = {0x01, 0x00, 0x01, 0x00, 0x00, 0x04, 0x01, 0x00, (byte) 0x80, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        byte[] encSub2 = {0x02, 0x00, 0x01, 0x00, 0x00, 0x04, 0x01, 0x00, (byte) 0x80, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        byte[] k0 = new byte[0x10];


        encryptAES(k0, 0, k0, 0, k0.length, bpk);

        byte[] k1 = doubleSubKey(k0);
        byte[] k2 = doubleSubKey(k1);

        step1 = new byte[encSub1.length];
        /*XOR(step1, encSub1, k2)*/
        memcpy(step1, 0, encSub1, 0, encSub1.length);
        memxor(step1, 0, k2, 0, k2.length);
        step2 = new byte[step1.length];

        /*ENCRYPT*/
        encryptAES(step2, 0, step1, 0, step1.length, bpk);
        step3 = new byte[encSub2.length];

        /*XOR(step3, encSub2, k2)*/
        memcpy(step3, 0, encSub2, 0, encSub2.length);
        memxor(step3, 0, k2, 0, k2.length);
        step4 = new byte[step3.length];

        /*ENCRYPT(step4, step3)*/
        encryptAES(step4, 0, step3, 0, step3.length, bpk);

        buffer = new byte[step2.length + step4.length];
        System.arraycopy(step2, 0, buffer, 0, step2.length);
        System.arraycopy(step4, 0, buffer, step2.length, step4.length);

        return buffer;
    }

    private static byte[] calculateMAC(byte[] bak, byte[] buffer, int bufferOffset, int bufferLength)
    {
        byte[] subKey;
        byte[] mac;

        subKey = deriveCMACSubkey(bak);

        mac = new byte[8];

        while (bufferLength > 0)
        {
            if (bufferLength > 8)
            {
                memxor(mac, 0, buffer, bufferOffset, 8);
            }
            else
            {
                memxor(mac, 0, buffer, bufferOffset, bufferLength);
                memxor(mac, 0, subKey, 0, 8);
            }

            bufferOffset += 8;
            bufferLength -= 8;

            encrypt3DES(mac, 0, mac, 0, 8, bak, 0);
        }

        return mac;
    }

    private static byte[] calculateMACAES(byte[] bak, byte[] header, byte[] data) {

        byte[] iv, buffer, step5, step6, step7;
        byte[] k0, k1, k2, step2, message, paddedMessage, lastBlockKey, padding;

        iv = new byte[AES_BLOCK_SIZE];
        buffer = new byte[AES_BLOCK_SIZE];
        message = new byte[data.length + header.length];
        padding = new byte[]{(byte) 0x80,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};

        System.arraycopy(header, 0, message, 0, header.length);
        System.arraycopy(data, 0, message, header.length, data.length);

        k0 = new byte[0x10];
        encryptAES(k0, 0, k0, 0, k0.length, bak);
        k1 = doubleSubKey(k0);
        k2 = doubleSubKey(k1);
        lastBlockKey = k1;

        if (((message.length) % 16) != 0) {
            lastBlockKey = k2;
        }

        paddedMessage = new byte[(message.length + ((message.length) % 16))];
        System.arraycopy(message, 0, paddedMessage, 0, message.length);
        System.arraycopy(padding, 0, paddedMessage, message.length, ((message.length) % 16));

        int k = paddedMessage.length / 16;
        int offset = 0;

        System.arraycopy(paddedMessage, offset, buffer, 0, buffer.length);
        offset += 16;

        step5 = new byte[buffer.length];

        /*XOR*/
        memcpy(step5, 0, buffer, 0, buffer.length);
        memxor(step5, 0, iv, 0, iv.length);

        step2 = new byte[step5.length];

        /*ENCRYPT*/
        encryptAES(step2, 0, step5, 0, step5.length, bak);

        for (int i = 0; i < k - 2; i++) {

            System.arraycopy(paddedMessage, offset, buffer, 0, buffer.length);
            offset += 16;

            /*XOR(step2, step2, buffer)*/
            memxor(step2, 0, buffer, 0, buffer.length);

            /*ENCRYPT(step2, step2)*/
            encryptAES(step2, 0, step2, 0, step2.length, bak);
        }

        /*XOR(step5, lastBlockKey, step2)*/
        step5 = new byte[lastBlockKey.length];
        memcpy(step5, 0, lastBlockKey, 0, lastBlockKey.length);
        memxor(step5, 0, step2, 0, step2.length);

        System.arraycopy(paddedMessage, offset, buffer, 0, buffer.length);

        /*XOR(step6, buffer, step5)*/
        step6 = new byte[buffer.length];
        memcpy(step6, 0, buffer, 0, buffer.length);
        memxor(step6, 0, step5, 0, step5.length);
        step7 = new byte[step6.length];

        /*ENCRYPT(step7, step6)*/
        encryptAES(step7, 0, step6, 0, step6.length, bak);

        return step7;
    }

    private static void encryptData(byte[] mac, byte[] encryptedBuffer, int encryptedBufferOffset, byte[] buffer, int bufferOffset, int bufferLength, byte[] bpk, int bpkOffset)
    {
        for (int n = 0; n < bufferLength; n += 8)
        {
            if (n > 0)
            {
                memcpy(encryptedBuffer, encryptedBufferOffset + n, encryptedBuffer, encryptedBufferOffset + n - 8, 8);
                memxor(encryptedBuffer, encryptedBufferOffset + n, buffer, bufferOffset + n, 8);
            }
            else
            {
                memcpy(encryptedBuffer, encryptedBufferOffset + n, mac, 0, 8);
                memxor(encryptedBuffer, encryptedBufferOffset + n, buffer, bufferOffset + n, 8);
            }

            encrypt3DES(encryptedBuffer, encryptedBufferOffset + n, encryptedBuffer, encryptedBufferOffset + n, 8, bpk, bpkOffset);
        }
    }


    /**
     * Creates wrapped key and returns it in an output buffer. Output buffer is represented as hex
     * string.
     * @param bpk The key used to create keys for encrypting and authenticating the key block.
     * Currently acceptable values are: double length (16 bytes) or triple length (24 bytes) of 3DES
     * key.
     * @param usage Usage of the wrapped key, two ASCII symbols.
     * @param algorithm Algorithm of the wrapped key, one ASCII symbol.
     * @param modeOfUse Mode of use of the wrapped key, one ASCII symbol.
     * @param keyVersion Key version, two ASCII symbols.
     * @param exportability Exportability flag, one ASCII symbol: 'N' or 'S'.
     * @param key Plain key value.
     * @param ksn Key serial number to be inserted as optional block in the key block. It is
     * ignored when the parameter is NULL.
     * @return buffer An output buffer with the EPB block of the wrapped key.
     */

    public static byte[] create(byte[] bpk, String usage, String algorithm, String modeOfUse, String keyVersion,
            String exportability, byte[] key, byte[] ksn)
    {
        byte[] bak;
        byte[] buffer;
        byte[] mac;
        byte[] encryptionKey;

        if (ksn != null)
        {
            buffer = new byte[8 * 15];
        }
        else
        {
            buffer = new byte[8 * 12];
        }

        int offset = 0;

        //Keyblock Header and Reserved Field 
        buffer[offset++] = (byte) 'B';                  // version
        buffer[offset++] = (byte) '0';
        buffer[offset++] = (byte) ('0' + (buffer.length / 100) % 10);
        buffer[offset++] = (byte) ('0' + (buffer.length / 10) % 10);
        buffer[offset++] = (byte) ('0' + buffer.length % 10);
        buffer[offset++] = (byte) usage.charAt(0);
        buffer[offset++] = (byte) usage.charAt(1);
        buffer[offset++] = (byte) algorithm.charAt(0);
        buffer[offset++] = (byte) modeOfUse.charAt(0);
        buffer[offset++] = (byte) keyVersion.charAt(0);
        buffer[offset++] = (byte) keyVersion.charAt(1);
        buffer[offset++] = (byte) exportability.charAt(0);

        //Optional Header Blocks in key block
        if (ksn != null)
        {
            buffer[offset++] = (byte) '0';
            buffer[offset++] = (byte) '1';
            buffer[offset++] = (byte) '0';
            buffer[offset++] = (byte) '0';

            buffer[offset++] = (byte) '2';
            buffer[offset++] = (byte) '0';
            buffer[offset++] = (byte) '1';
            buffer[offset++] = (byte) '8';

            for (byte b : ksn)
            {
                buffer[offset++] = (byte) HEX_NIBS[(b & 0xff) >> 4];
                buffer[offset++] = (byte) HEX_NIBS[b & 0xf];
            }
        }
        else
        {
            buffer[offset++] = (byte) '0';
            buffer[offset++] = (byte) '0';
            buffer[offset++] = (byte) '0';
            buffer[offset++] = (byte) '0';
        }

        //key length in bits
        buffer[offset++] = 0x00;
        buffer[offset++] = (byte) 0x80;

        //encrypted key field
        for (byte b : key)
        {
            buffer[offset++] = b;
        }

        for (int i = 0; i < 14; i++)
        {
            buffer[offset++] = (byte) (1 + RANDOM.nextInt(255));
        }

        encryptionKey = deriveKeyBlockEncryptionKey(bpk);
        bak = deriveKeyBlockMACKey(bpk);
        mac = calculateMAC(bak, buffer, 0, offset);

        encryptData(mac, buffer, buffer.length - 32, buffer, offset - 32, 32, encryptionKey, 0);

        memclr(encryptionKey, 0, encryptionKey.length);
        memclr(bak, 0, bak.length);

        offset -= 32;

        for (int n = 0; n < 32; n++)
        {
            buffer[offset++] = (byte) HEX_NIBS[(buffer[buffer.length - 32 + n] & 0xff) >> 4];
            buffer[offset++] = (byte) HEX_NIBS[buffer[buffer.length - 32 + n] & 0xf];
        }

        // Convert MAC to hex.
        for (byte b : mac)
        {
            buffer[offset++] = (byte) HEX_NIBS[(b & 0xff) >> 4];
            buffer[offset++] = (byte) HEX_NIBS[b & 0xf];
        }

        return buffer;
    }

    /**
     * Creates wrapped key and returns it in an output buffer. Output buffer is represented as hex
     * string.
     * @param bpk The key used to create keys for encrypting and authenticating the key block.
     * Currently acceptable values are: double length (16 bytes) or triple length (24 bytes) of 3DES
     * key.
     * @param usage Usage of the wrapped key, two ASCII symbols.
     * @param algorithm Algorithm of the wrapped key, one ASCII symbol.
     * @param modeOfUse Mode of use of the wrapped key, one ASCII symbol.
     * @param keyVersion Key version, two ASCII symbols.
     * @param exportability Exportability flag, one ASCII symbol: 'N' or 'S'.
     * @param key Plain key value.
     * @return buffer An output buffer with the EPB block of the wrapped key.
     */
    public static byte[] create(byte[] bpk, String usage, String algorithm, String modeOfUse, String keyVersion,
            String exportability, byte[] key)
    {
        return create(bpk, usage, algorithm, modeOfUse, keyVersion, exportability, key, null);
    }

    /**
     * Creates AES wrapped key and returns it in an output buffer. Output buffer is represented as
     * hex string.
     * @param seed Seed used to generate the random padding bytes.
     * @param bak AES key used to create keys for encrypting and authenticating the key block.
     * @param usage Usage of the wrapped key, two ASCII symbols.
     * @param algorithm Algorithm of the wrapped key, one ASCII symbol.
     * @param modeOfUse Mode of use of the wrapped key, one ASCII symbol.
     * @param keyVersion Key version, two ASCII symbols.
     * @param exportability Exportability flag, one ASCII symbol: 'N' or 'S'.
     * @param key Valid keylength is 16, 24 or 32 bytes (128 bits, 192 bits, 256 bits).
     * @param ksn Key serial number to be inserted as optional block in the key block.
     * @return buffer The EPB block of the wrapped key.
     */
    public static byte[] createAES(long seed, byte[] bak, String usage, String algorithm, String modeOfUse, String keyVersion, String exportability, byte[] key, byte[] ksn) {
        return createAES(new Random(seed), bak, usage, algorithm, modeOfUse, keyVersion, exportability, key, ksn);
    }

    private static byte[] createAES(Random rand, byte[] bak, String usage, String algorithm, String modeOfUse, String keyVersion, String exportability, byte[] key, byte[] ksn) {

        byte[] buffer;
        byte[] endBuffer;
        byte[] mac;
        byte[] derKBEK, derKBAK;
        byte[] prepAes;
        byte[] header;
        byte[] random;
        int ksnBlockSize, paddingBlockSize;
        int keyBlockLength;

        ksnBlockSize = 0;

        if (ksn != null) {
            ksnBlockSize = 4 + ksn.length * 2;
        }

        // Padding block size, so that the optional blocks fill whole AES blocks
        if (ksnBlockSize % AES_BLOCK_SIZE > 0) {
            paddingBlockSize = AES_BLOCK_SIZE - (ksnBlockSize % AES_BLOCK_SIZE);
            if (paddingBlockSize < 4) {
                paddingBlockSize += AES_BLOCK_SIZE;
            }
        } else {
            paddingBlockSize = 0;
        }

        if (key.length == 16) {
            random = new byte[30];
            keyBlockLength = 144 + ksnBlockSize + paddingBlockSize;
        } else
            if (key.length == 24) {
            random = new byte[22];
            keyBlockLength = 144 + ksnBlockSize + paddingBlockSize;
        } else
            if (key.length == 32) {
            random = new byte[14];
            keyBlockLength = 144 + ksnBlockSize + paddingBlockSize;
        } else {
            throw new IllegalArgumentException("Invalid key length");
        }

        rand.nextBytes(random);

        prepAes = new byte[2 + key.length + random.length];
        header = new byte[AES_BLOCK_SIZE + ksnBlockSize + paddingBlockSize];
        buffer = new byte[AES_BLOCK_SIZE];       
        byte[] length = new byte[2];
        
        int keyBits = key.length * 8;
        length[0] = (byte) (keyBits / 256);
        length[1] = (byte) (keyBits % 256);
        System.arraycopy(length, 0, prepAes, 0, length.length);

        System.arraycopy(key, 0, prepAes, length.length, key.length);
        System.arraycopy(random, 0, prepAes, length.length + key.length, random.length);
        
        endBuffer = new byte[prepAes.length];

        derKBEK = deriveKeyBlockEncryptionKeyAES(bak);
        derKBAK = deriveKeyBlockAuthenticationKeyAES(bak);

        int offset = 0;

        //Keyblock Header and Reserved Field
        header[offset++] = 'D';                                         // version
        header[offset++] = (byte) ('0' + (keyBlockLength / 1000) % 10);
        header[offset++] = (byte) ('0' + (keyBlockLength / 100) % 10);
        header[offset++] = (byte) ('0' + (keyBlockLength / 10) % 10);
        header[offset++] = (byte) ('0' + keyBlockLength % 10);
        header[offset++] = (byte) usage.charAt(0);
        header[offset++] = (byte) usage.charAt(1);
        header[offset++] = (byte) algorithm.charAt(0);
        header[offset++] = (byte) modeOfUse.charAt(0);
        header[offset++] = (byte) keyVersion.charAt(0);
        header[offset++] = (byte) keyVersion.charAt(1);
        header[offset++] = (byte) exportability.charAt(0);


        //Optional Header Blocks in key block
        if (ksn != null) {
            header[offset++] = (byte) '0';
            if (paddingBlockSize > 0)
                header[offset++] = (byte) '2';
            else
                header[offset++] = (byte) '1';
            header[offset++] = (byte) '0';
            header[offset++] = (byte) '0';
            header[offset++] = (byte) 'I';              // KeySerialNumberName
            header[offset++] = (byte) 'K';
            header[offset++] = (byte) HEX_NIBS[(ksnBlockSize >> 4) & 0x0f];
            header[offset++] = (byte) HEX_NIBS[ksnBlockSize & 0x0f];

            for (byte b : ksn) {
                header[offset++] = (byte) HEX_NIBS[(b & 0xff) >> 4];
                header[offset++] = (byte) HEX_NIBS[b & 0xf];
            }
            if (paddingBlockSize > 0) {
                header[offset++] = (byte) 'P';              //PaddingName
                header[offset++] = (byte) 'B';
                header[offset++] = (byte) HEX_NIBS[(paddingBlockSize >> 4) & 0x0f];
                header[offset++] = (byte) HEX_NIBS[paddingBlockSize & 0x0f];


                for (int i = 4; i < paddingBlockSize; i++) {
                    int symbol = RANDOM.nextInt(16);
                    header[offset++] = (byte) HEX_NIBS[symbol];
                }
            }
        } else {
            header[offset++] = (byte) '0';
            header[offset++] = (byte) '0';
            header[offset++] = (byte) '0';
            header[offset] = (byte) '0';
        }

        System.arraycopy(prepAes, 0, buffer, 0, buffer.length);

        mac = calculateMACAES(derKBAK, header, prepAes);

        // encr_key_block
        int k = prepAes.length / 16;
        byte[] step9 = new byte[buffer.length];

        /*XOR(step9, buffer, mac)*/
        memcpy(step9, 0, buffer, 0, buffer.length);
        memxor(step9, 0, mac, 0, mac.length);
        byte[] step10 = new byte[step9.length];

        /*ENCRYPT(step10, step9)*/
        encryptAES(step10, 0, step9, 0, step9.length, derKBEK);

        System.arraycopy(step10, 0, endBuffer, 0, step10.length);

        offset = 16;
        for (int i = 1; i < k; i++) {
            System.arraycopy(prepAes, offset, buffer, 0, buffer.length);

            memxor(step10, 0, buffer, 0, buffer.length);

            /*ENCRYPT(step10, step10)*/
            encryptAES(step10, 0, step10, 0, step10.length, derKBEK);

            System.arraycopy(step10, 0, endBuffer, offset, step10.length);

            offset += 16;
        }


        byte[] result = new byte[header.length + endBuffer.length * 2 + mac.length * 2];

        System.arraycopy(header, 0, result, 0, header.length);

        offset = header.length;
        for (byte b : endBuffer) {
            result[offset++] = (byte) HEX_NIBS[(b & 0xff) >> 4];
            result[offset++] = (byte) HEX_NIBS[b & 0xf];
        }

        // Convert MAC to hex.
        for (byte b : mac) {
            result[offset++] = (byte) HEX_NIBS[(b & 0xff) >> 4];
            result[offset++] = (byte) HEX_NIBS[b & 0xf];
        }

        return result;
    }
    
    /**
     * Creates AES wrapped key and returns it in an output buffer. Output buffer is represented as
     * hex string. The random padding comes from a cryptographically strong random number generator.
     * @param bak AES key used to create keys for encrypting and authenticating the key block.
     * @param usage Usage of the wrapped key, two ASCII symbols.
     * @param algorithm Algorithm of the wrapped key, one ASCII symbol.
     * @param modeOfUse Mode of use of the wrapped key, one ASCII symbol.
     * @param keyVersion Key version, two ASCII symbols.
     * @param exportability Exportability flag, one ASCII symbol: 'N' or 'S'.
     * @param key Valid keylength is 16, 24 or 32 bytes (128 bits, 192 bits, 256 bits).
     * @param ksn Key serial number to be inserted as optional block in the key block.
     * @return buffer The EPB block of the wrapped key.
     */
    public static byte[] createAES(byte[] bak, String usage, String algorithm, String modeOfUse, String keyVersion, String exportability, byte[] key, byte[] ksn) {
        return createAES(RANDOM, bak, usage, algorithm, modeOfUse, keyVersion, exportability, key, ksn);
    }
    
    /**
     * Creates AES wrapped key and returns it in an output buffer. Output buffer is represented as
     * hex string.
     * @param bak AES key used to create keys for encrypting and authenticating the key block.
     * @param usage Usage of the wrapped key, two ASCII symbols.
     * @param algorithm Algorithm of the wrapped key, one ASCII symbol.
     * @param modeOfUse Mode of use of the wrapped key, one ASCII symbol.
     * @param keyVersion Key version, two ASCII symbols.
     * @param exportability Exportability flag, one ASCII symbol: 'N' or 'S'.
     * @param key Valid keylength is 16, 24 or 32 bytes (128 bits, 192 bits, 256 bits).
     * @return buffer The EPB block of the wrapped key.
     */
    public static byte[] createAES(byte[] bak, String usage, String algorithm, String modeOfUse, String keyVersion, String exportability, byte[] key) {
        return createAES(bak, usage, algorithm, modeOfUse, keyVersion, exportability, key, null);
    }

    /**
     * Combines two key parts with the XOR logical operator: part1 ^ part2.
     */
    public static byte[] deriveKey(byte[] part1, byte[] part2)
    {
        byte[] key = new byte[part1.length];

        memcpy(key, 0, part1, 0, part1.length);
        memxor(key, 0, part2, 0, part2.length);

        return key;
    }
}
