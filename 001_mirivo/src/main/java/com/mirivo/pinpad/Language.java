/*
 * Declares eight language codes numbered consecutively from 0x00 to 0x07, as implicitly public
 * static constants.
 */
package com.mirivo.pinpad;

public interface Language {
	static final int LANG_ENGLISH 		= 0x00;
	static final int LANG_BULGARIAN		= 0x01;
	static final int LANG_ESPANIOL		= 0x02;
	static final int LANG_RUSSIAN		= 0x03;
	static final int LANG_ROMANIAN		= 0x04;
	static final int LANG_FRENCH		= 0x05;
	static final int LANG_FINISH		= 0x06;
	static final int LANG_SWEDISH		= 0x07;
}
