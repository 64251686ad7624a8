/*
 * Bypass mode codes: 0 for the current method, 1 for all methods.
 */
package com.mirivo.pinpad.emv;

public interface EMVBypass {
    static final int  EMV_BYPASS_CURRENT_METHOD_MODE   = 0;
    static final int  EMV_BYPASS_ALL_METHODS_MODE      = 1;
}
