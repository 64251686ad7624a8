/*
 * Reads a value file's settings from the response: lower limit, upper limit and limited-credit
 * value as 4-byte little-endian ints from offset 4, then a flag byte and an optional
 * access-condition list.
 */
package com.mirivo.rfid;

/**
 * This class represent format for Desfire cards.
 */
public class DESFireFileInfoValue extends DESFireFileInfo {

	public final int lowerLimit;

	public final int upperLimit;

	public final Integer limitedCreditValue;

	public final int[] accessConditions;

	DESFireFileInfoValue(int address, byte[] responce) {
		super(address, responce);

		int pos = 4;
		lowerLimit = Util.littleEndianBytesToInt(responce, pos, 4);
		pos += 4;

		upperLimit = Util.littleEndianBytesToInt(responce, pos, 4);
		pos += 4;

		Integer limitedCreditValue = Util.littleEndianBytesToInt(
				responce, pos, 4);
		pos += 4;

		final int LIMITED_CREDIT_ENABLED_BIT = 0x01;

		// Bit 0x01 of the flag byte at offset 16 decides whether the credit value is kept; when
		// clear it becomes null, and the flag byte is skipped either way, so any access count sits
		// at offset 17.
		if ((responce[pos] & LIMITED_CREDIT_ENABLED_BIT) == 0){
			limitedCreditValue = null;
		}
		++pos;
		this.limitedCreditValue = limitedCreditValue;

		if ((responce[1] & 0x80) != 0){
			final int accessConditionCount = responce[pos] & 0xFF;
			++pos;
			accessConditions = new int[accessConditionCount];

			for (int i = 0; i < accessConditions.length; ++i, pos += 2) {
				accessConditions[i] = Util.littleEndianBytesToInt(
						responce, pos, 2);
			}}else{
				accessConditions = null;
			}
	}

}
