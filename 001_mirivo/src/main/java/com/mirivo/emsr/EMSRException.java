package com.mirivo.emsr;

import java.io.IOException;

/**
 * Thrown when the EMSR answers with a non-zero status, one of the EMSR.STATUS_EMSR_* codes.
 */
public class EMSRException extends IOException {
	private static final long serialVersionUID = 1L;

	private final int mStatusCode;

	public EMSRException(int statusCode) {
		super("EMSR status " + statusCode);
		mStatusCode = statusCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}
}
