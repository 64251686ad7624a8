package com.mirivo.hub;

import java.io.IOException;

/**
 * Thrown when the hub answers with a non-zero error byte, one of the Hub.ERROR_* codes.
 */
public class HubException extends IOException {
	private static final long serialVersionUID = 1L;

	private final int mErrorCode;

	public HubException(int errorCode) {
		super("Hub error " + errorCode);
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
