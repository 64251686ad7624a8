package com.mirivo.universalreader;

import java.io.IOException;

/**
 * Thrown when the reader reports an error: one of the UniversalReader.ERROR_* codes, or a
 * negative ERROR_MIFARE_* code for a Mifare status.
 */
public class UniversalReaderException extends IOException
{
    private static final long serialVersionUID = 1L;

    private final int mErrorCode;

    public UniversalReaderException(int errorCode)
    {
        super("Universal reader error " + errorCode);
        mErrorCode = errorCode;
    }

    public int getErrorCode()
    {
        return mErrorCode;
    }
}
