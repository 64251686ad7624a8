package com.mirivo.rfid;

/**
 * The settings of a DESFire file: the header that every file type shares.
 */
public class DESFireFileInfo {

	public final int fileID;

	public final int fileType;

	public final int commSettings;

	public final int accessRights;

	DESFireFileInfo(int address, byte[] responce) {
		// Byte 0 is the file type, byte 1 the comm settings, bytes 2-3 the access rights,
		// little-endian.
		fileID = address;
		fileType = responce[0] & 0xFF;
		commSettings = responce[1] & 0xFF;
		accessRights = Util.littleEndianBytesToInt(responce, 2, 2);
	}

	/**
	 * Picks the class for the file type in byte 0. A type without its own class keeps only the
	 * common header.
	 */
	public static DESFireFileInfo fromData(int fileID, byte[] data) {
		switch (data[0]) {
		case 0x00: // standard data file
		case 0x01: // backup data file
			return new DESFireFileInfoStandard(fileID, data);
		case 0x02: // value file
			return new DESFireFileInfoValue(fileID, data);
		case 0x03: // linear record file
		case 0x04: // cyclic record file
			return new DESFireFileInfoRecord(fileID, data);
		default:
			return new DESFireFileInfo(fileID, data);
		}
	}
}
