/*
 * Reads a record file's settings from the response: three 3-byte little-endian numbers from offset
 * 4, then an optional count byte and that many 2-byte access conditions.
 */
package com.mirivo.rfid;

/**
 * This class represent format for Desfire cards.
 */
public class DESFireFileInfoRecord extends DESFireFileInfo {

	public final int recordSize;

	public final int maxRecordsCount;

	public final int currentRecordsCount;

	public final int[] accessConditions;

	DESFireFileInfoRecord(int address, byte[] responce) {
		super(address, responce);

		int pos = 4;
		recordSize = Util.littleEndianBytesToInt(responce, pos, 3);
		pos += 3;

		maxRecordsCount = Util.littleEndianBytesToInt(responce, pos, 3);
		pos += 3;

		currentRecordsCount = Util
				.littleEndianBytesToInt(responce, pos, 3);
		pos += 3;

		// When bit 0x80 of byte 1 is clear, no list is read and accessConditions stays null, not
		// empty.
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
