package com.mirivo.smartcard;

/**
 * The answer to reset (ATR) of a smart card.
 */
public final class AnswerToReset
{
    private final byte[] mBytes;

    public AnswerToReset(byte[] atr)
    {
        mBytes = atr.clone();
    }

    public byte[] getBytes()
    {
        return mBytes.clone();
    }
}
