/*
 * Certificate type codes 0 to 2, with EMV_CERTIFICATE_AC_TYPES equal to 3, the number of types
 * before it.
 */
package com.mirivo.pinpad.emv;

public interface EMVCertificateType {
	static final int EMV_CERTIFICATE_AAC           = 0;
    static final int EMV_CERTIFICATE_TC            = 1;
    static final int EMV_CERTIFICATE_ARQC          = 2;
    static final int EMV_CERTIFICATE_AC_TYPES      = 3;
}
