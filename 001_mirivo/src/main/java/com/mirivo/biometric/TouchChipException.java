package com.mirivo.biometric;

import java.io.IOException;

/**
 * Thrown when the fingerprint module answers with a non-zero status. The code is the negated
 * module status.
 */
public class TouchChipException extends IOException {

    private static final long serialVersionUID = 1L;

    private final int mErrorCode;

    public TouchChipException(int errorCode) {
        super("Fingerprint module error " + errorCode);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
