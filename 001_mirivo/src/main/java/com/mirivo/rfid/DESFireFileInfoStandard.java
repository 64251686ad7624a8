/*
 * Reads a standard file's settings from the response: a 3-byte little-endian size at offset 4,
 * then, if bit 0x80 of byte 1 is set, a count byte and that many 2-byte access conditions.
 */
package com.mirivo.rfid;

/**
 * This class represent format for Desfire cards.
 */
public class DESFireFileInfoStandard extends DESFireFileInfo {

	public final int size;

	public final int[] accessConditions;

    DESFireFileInfoStandard(int address, byte[] responce) {
        super(address, responce);

        int pos = 4;
        size = Util.littleEndianBytesToInt(responce, pos, 3);
        pos += 3;
        
		if ((responce[1] & 0x80) != 0){
			final int accessConditionCount = responce[pos] & 0xFF;
			++pos;
			accessConditions = new int[accessConditionCount];

			for (int i = 0; i < accessConditions.length; ++i, pos += 2) {
				accessConditions[i] = Util.littleEndianBytesToInt(
						responce, pos, 2);
			}}else{
				// Without that bit the field is null.
				accessConditions = null;
			}
    }

}
