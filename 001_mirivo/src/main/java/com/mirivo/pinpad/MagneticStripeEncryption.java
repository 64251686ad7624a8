/*
 * Two integer codes: 0 for unencrypted magnetic stripe data, 1 for 3DES.
 */
package com.mirivo.pinpad;

public interface MagneticStripeEncryption {
	static final int MS_ENCRYPTION_NONE = 0x00;
	static final int MS_ENCRYPTION_3DES = 0x01;
}
