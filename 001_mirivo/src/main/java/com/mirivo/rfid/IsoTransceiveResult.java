package com.mirivo.rfid;

/**
 * A card's answer: its status byte and the data that follows it.
 */
public class IsoTransceiveResult
{
    public final int status;
    public final byte[] data;

    public IsoTransceiveResult(int status, byte[] data)
    {
        this.status = status;
        this.data = data;
    }
}
