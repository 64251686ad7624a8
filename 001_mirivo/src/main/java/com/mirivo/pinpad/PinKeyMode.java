/*
 * Integer codes 2 to 4 naming three PIN key modes.
 */
package com.mirivo.pinpad;

public interface PinKeyMode {
	static final int DUKPT = 2;
	static final int MKSK  = 3;
	static final int FIXED = 4;
}
