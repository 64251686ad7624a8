/*
 * Identifiers 0x01 to 0x06 naming pinpad printer parameters, from dots per line and paper presence
 * to printing darkness.
 */
package com.mirivo.pinpad;

public interface PrinterParameter {
	//Pinpad Printer Parameters
	static final int DOTS_PER_LINE 		= 0x01;
	static final int PAPER_PRESENT 		= 0x02;
	static final int PRINTING      		= 0x03;
	static final int LINES_IN_BUFFER 	= 0x04;
	static final int TEMPERATURE 		= 0x05;
	static final int PRINTING_DARKNESS 	= 0x06;
}
