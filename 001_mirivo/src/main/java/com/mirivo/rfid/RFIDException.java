package com.mirivo.rfid;

import java.io.IOException;

/**
 * Thrown for a failed card or reader operation. Codes are negative: -6 bad length, -20
 * authentication failed, or the negated status of a reader reply.
 */
public class RFIDException extends IOException
{
    private static final long serialVersionUID = 1L;

    private final int mErrorCode;

    public RFIDException(int errorCode)
    {
        super("RFID error " + errorCode);
        mErrorCode = errorCode;
    }

    public int getErrorCode()
    {
        return mErrorCode;
    }
}
