package com.mirivo.smartcard;

/**
 * A response APDU: the reply data followed by the two status bytes SW1 and SW2.
 */
public final class ResponseAPDU
{
    private final byte[] mBytes;

    public ResponseAPDU(byte[] apdu)
    {
        mBytes = apdu.clone();
    }

    public byte[] getData()
    {
        byte[] data = new byte[mBytes.length - 2];
        System.arraycopy(mBytes, 0, data, 0, data.length);
        return data;
    }

    public int getSW1()
    {
        return mBytes[mBytes.length - 2] & 0xFF;
    }

    public int getSW2()
    {
        return mBytes[mBytes.length - 1] & 0xFF;
    }
}
