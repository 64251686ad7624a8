/*
 * Reads fields from a finger image record held as a byte array, in one of two layouts chosen by
 * the iso flag. Every getter passes an ANSI-layout offset to subArray. For the ISO layout,
 * subArray moves offsets of 18 and above back by 4, because that layout has no bytes at 14–17. The
 * ISO product identifier comes back as four zero bytes. Numeric fields are read big-endian through
 * subArrayToInt, text fields through subArrayToString, and byte fields can be rendered as hex.
 */
package com.mirivo.biometric;

public class AnsiIso {

    private final byte[] data;
    private final boolean iso;

    /**
     * Package-private: records are built by TouchChip.getIdentity, which passes the assembled
     * bytes and sets iso only for IMAGE_FORMAT_ISO.
     */
    AnsiIso(byte[] data, boolean iso) {
        this.data = data;
        this.iso = iso;
    }

    /**
     * Each byte becomes two uppercase hex digits, high nibble first. Masking with 0xf removes sign
     * extension, so byte -1 gives "FF" and 0x3C gives "3C".
     */
    private static String byteArrayToHexString(byte[] data, int offset, int length) {
        final char hD[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        final char buf[] = new char[length * 2];
        for (int i = 0, offs = 0; i < length; i++) {
            buf[offs++] = hD[(data[offset + i] >> 4) & 0xf];
            buf[offs++] = hD[data[offset + i] & 0xf];
        }
        return new String(buf);
    }

    private byte[] subArray(int offset, int length) {
        byte[] tmp = new byte[length];
        // Example: getCaptureDeviceID asks for offset 18, which reads index 14 in an ISO record.
        // Offsets below 18 are shared by both layouts and stay unchanged.
        if (iso && offset >= 18) {
            offset -= 4;
        }
        // Throws IndexOutOfBoundsException when the record is shorter than the adjusted offset
        // plus length.
        System.arraycopy(data, offset, tmp, 0, length);
        return tmp;
    }

    /**
     * Builds a big-endian unsigned value, so bytes 0x01,0x2C give 300. With six bytes, the first
     * two are shifted past bit 31 and drop out. A four-byte read whose first byte is 0x80 or
     * higher comes out negative.
     */
    private int subArrayToInt(int offset, int length) {
        int value = 0;
        byte[] tmp = subArray(offset, length);
        for (byte b : tmp) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /**
     * Decodes with the platform default charset and trims leading and trailing whitespace and
     * control characters, so padding is dropped.
     */
    private String subArrayToString(int offset, int length) {
        byte[] tmp = subArray(offset, length);
        return new String(tmp).trim();
    }

    /**
     * Returns the held array itself, so changes made by the caller show up in every getter.
     */
    public byte[] getData() {
        return data;
    }

    public byte[] getHeader() {
        // The two lengths differ by the four bytes the ISO layout lacks, so both cover ANSI
        // offsets 0 to 49.
        return iso ? subArray(0, 46) : subArray(0, 50);
    }

    public String getHeaderAsHexString() {
        byte[] tmp = getHeader();
        return byteArrayToHexString(tmp, 0, tmp.length);
    }

    public String getFormatIdentifierAsString() {
        return subArrayToString(0, 4);
    }

    public byte[] getFormatIdentifier() {
        return subArray(0, 4);
    }

    public String getVersionNumberAsString() {
        return subArrayToString(4, 4);
    }

    public byte[] getVersionNumber() {
        return subArray(4, 4);
    }

    public int getRecordLength() {
        return subArrayToInt(8, 6);
    }

    public byte[] getProductIdentifier() {
        // ISO records have no such field, so a zero-filled array of the same length stands in.
        return iso ? new byte[4] : subArray(14, 4);
    }

    public String getProductIdentifierAsHexString() {
        byte[] tmp = getProductIdentifier();
        return byteArrayToHexString(tmp, 0, tmp.length);
    }

    public byte[] getCaptureDeviceID() {
        return subArray(18, 2);
    }

    public String getCaptureDeviceIDAsHexString() {
        byte[] tmp = getCaptureDeviceID();
        return byteArrayToHexString(tmp, 0, tmp.length);
    }

    public int getImageAcquisitionLevel() {
        return subArrayToInt(20, 2);
    }

    public int getNumberOfFingers() {
        return subArrayToInt(22, 1);
    }

    public int getScaleUnits() {
        return subArrayToInt(23, 1);
    }

    public int getScanResolutionHorz() {
        return subArrayToInt(24, 2);
    }

    public int getScanResolutionVert() {
        return subArrayToInt(26, 2);
    }

    public int getImageResolutionHorz() {
        return subArrayToInt(28, 2);
    }

    public int getImageResolutionVert() {
        return subArrayToInt(30, 2);
    }

    public int getPixelDepth() {
        return subArrayToInt(32, 1);
    }

    public int getImageCompressionAlgorithm() {
        return subArrayToInt(33, 1);
    }

    public int getFingerDataBlockLength() {
        return subArrayToInt(36, 4);
    }

    public int getFingerPosition() {
        return subArrayToInt(40, 1);
    }

    public int getCountOfViews() {
        return subArrayToInt(41, 1);
    }

    public int getViewNumber() {
        return subArrayToInt(42, 1);
    }

    public int getFingerImageQuality() {
        return subArrayToInt(43, 1);
    }

    public int getImpressionType() {
        return subArrayToInt(44, 1);
    }

    public int getHorizontalLineLength() {
        return subArrayToInt(45, 2);
    }

    public int getVerticalLineLength() {
        return subArrayToInt(47, 2);
    }

    public byte[] getImageData() {
        // Reads the finger data block length minus 14 bytes; for ISO the start of 50 becomes index
        // 46. Example: a block length of 1014 yields 1000 bytes.
        return subArray(50, getFingerDataBlockLength() - 14);
    }

    @Override
    public String toString() {
        return iso ? "ISO/IEC 19794-4-2005 Finger Image-Based Data Interchange Format Record"
                : "ANSI INCITS 381-2004 Finger Image-Based Data Interchange Format Record";
    }
}
