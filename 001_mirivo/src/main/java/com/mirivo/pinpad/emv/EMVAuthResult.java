/*
 * EMV authorisation outcome codes: 1 for success, 2 for failure.
 */
package com.mirivo.pinpad.emv;

public interface EMVAuthResult {
	static final int EMV_AUTH_RESULT_SUCCESS        = 1;
	static final int EMV_AUTH_RESULT_FAILURE        = 2;
}
