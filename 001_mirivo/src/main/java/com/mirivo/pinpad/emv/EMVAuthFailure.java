/*
 * EMV authorisation failure reason codes, numbered 3 to 5 without gaps.
 */
package com.mirivo.pinpad.emv;

public interface EMVAuthFailure {
	static final int EMV_AUTH_FAIL_SEC_DEVICE_FAIL      = 3;
	static final int EMV_AUTH_FAIL_PIN_ENTRY_NOT_DONE   = 4;
	static final int EMV_AUTH_FAIL_USER_CANCELLATION    = 5;
}
