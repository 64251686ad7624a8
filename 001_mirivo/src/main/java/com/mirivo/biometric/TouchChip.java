/*
 * Encodes commands for a fingerprint device as byte frames, sends them through the transmit method
 * a subclass supplies, and decodes the replies. Each command starts with a one-byte code followed
 * by its arguments. parseResponse then reads a leading decimal status, throws TouchChipException
 * when it is non-zero, and returns the bytes after the separator as the payload. Payloads are read
 * as decimal text, comma lists, 4-byte big-endian sizes or raw bytes. Image capture takes two
 * steps: one command returns the image size, then repeated chunk reads fill a buffer that becomes
 * an AnsiIso record.
 */
package com.mirivo.biometric;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class TouchChip {

    /**
     * Image size, format and compression values are sent as single argument bytes of the image
     * command in getIdentity.
     */
    public static final int IMAGE_SIZE_SMALL = 0;
    public static final int IMAGE_SIZE_LARGE = 1;

    public static final int IMAGE_FORMAT_ANSI = 0;
    public static final int IMAGE_FORMAT_ISO = 1;
    public static final int IMAGE_FORMAT_RAW = 2;

    public static final int IMAGE_COMPRESSION_NONE = 0;
    public static final int IMAGE_COMPRESSION_WSQ = 1;

    /**
     * Template formats are sent as the format byte of the template commands and of each Template
     * entry.
     */
    public static final int TEMPLATE_FORMAT_NATIVE = 0x00;
    public static final int TEMPLATE_FORMAT_ANSI = 0x01;
    public static final int TEMPLATE_FORMAT_ISO_FMR = 0x02;
    public static final int TEMPLATE_FORMAT_ISO_FMC_N = 0x03;
    public static final int TEMPLATE_FORMAT_ISO_FMC_C = 0x04;

    /**
     * Parses a payload made of a decimal slot number, one separator byte, then the identity bytes;
     * "5:abc" gives slot 5 and identity "abc". With no separator, the identity is empty.
     */
    public static class Identity {

        private int mSlot;
        private final byte[] mIdentity;

        Identity(byte[] response) {
            int index;
            for (index = 0; index < response.length; index++) {
                int v = response[index] & 0xFF;
                if (v >= '0' && v <= '9') {
                    mSlot = mSlot * 10 + v - '0';
                } else {
                    // Steps past the separator so it is not copied into the identity.
                    index++;
                    break;
                }
            }

            mIdentity = new byte[response.length - index];
            System.arraycopy(response, index, mIdentity, 0, mIdentity.length);
        }

        public int getSlot() {
            return mSlot;
        }

        public byte[] getIdentity() {
            return mIdentity;
        }

        public String getIdentityAsString() {
            return new String(mIdentity);
        }

        @Override
        public String toString() {
            return "Identity [slot=" + getSlot() + ",identity=" + getIdentityAsString() + "]";
        }
    }

    public interface ImageReceiver {

        /**
         * Called once with current 0 and an empty array before any chunk arrives, then after each
         * chunk with the running byte count and that chunk's bytes.
         */
        void onDataReceived(int total, int current, byte[] data);
    }

    protected TouchChip() {
        // Protect empty constructor
    }

    /**
     * Sends one command frame and returns the device's whole reply; every command in this class
     * goes through it.
     */
    protected abstract byte[] transmit(byte[] buffer) throws IOException;

    /**
     * Example: reply "0,17" gives status 0 and payload "17", and reply "3" throws
     * TouchChipException(-3). A reply of only "0", or one with no digits at all, gives an empty
     * payload.
     */
    private byte[] parseResponse(final byte[] response) throws TouchChipException, IOException {
        int index;
        int error = 0;

        // Skip non-digit symbols
        for (index = 0; index < response.length; index++) {
            int v = response[index] & 0xFF;
            if (v >= '0' && v <= '9') {
                break;
            }
        }

        // Get first number
        for (; index < response.length; index++) {
            int v = response[index] & 0xFF;
            if (v >= '0' && v <= '9') {
                error = error * 10 + v - '0';
            } else {
                // Skips the one separator byte that follows the status.
                index++;
                break;
            }
        }

        if (error != 0) {
            throw new TouchChipException(-error);
        }

        byte[] tmp = new byte[response.length - index];
        System.arraycopy(response, index, tmp, 0, tmp.length);

        return tmp;
    }

    private String parseResponseAsString(final byte[] response) throws TouchChipException, IOException {
        byte[] result = parseResponse(response);
        return new String(result);
    }

    public int enrolIdentity(byte[] identity) throws TouchChipException, IOException {
        // Checked up front because the length goes out as a single byte.
        if (identity.length > 100) {
            throw new IllegalArgumentException("The parameter 'identity' contains too much data");
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(0xA1); // Command code
        buffer.write(identity.length); // Identity data length
        buffer.write(identity); // Identity data

        byte[] response = transmit(buffer.toByteArray());
        // The payload is read as a decimal integer; a non-numeric payload throws
        // NumberFormatException.
        return Integer.parseInt(parseResponseAsString(response));
    }

    public int enrolIdentity(String identity) throws TouchChipException, IOException {
        // Encodes with the platform default charset.
        return enrolIdentity(identity.getBytes());
    }

    public void deleteIdentity(int slot) throws TouchChipException, IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(0xA2); // Command code
        // ByteArrayOutputStream.write keeps only the low 8 bits, so slot 256 is sent as 0.
        buffer.write(slot); // Identity slot

        byte[] response = transmit(buffer.toByteArray());
        parseResponse(response);
    }

    public Identity checkIdentity() throws TouchChipException, IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(0xA3); // Command code

        byte[] response = transmit(buffer.toByteArray());
        byte[] array = parseResponse(response);
        return new Identity(array);
    }

    public int[] listSlots() throws TouchChipException, IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(0xA4); // Command code

        byte[] response = transmit(buffer.toByteArray());
        // An empty payload means no slot is enrolled.
        String text = parseResponseAsString(response);
        // Example: payload "1,4,7" gives {1, 4, 7}. Without the isEmpty check, an empty payload
        // would split into one empty string and fail to parse.
        String[] array = text.isEmpty() ? new String[0] : text.split(",");

        int[] tmp = new int[array.length];
        for (int i = 0; i < array.length; i++) {
            tmp[i] = Integer.parseInt(array[i]);
        }
        return tmp;
    }

    public AnsiIso getIdentity(int imageSize, int imageFormat, int imageCompression, ImageReceiver receiver)
            throws TouchChipException, IOException {
        int totalBytes = getIdentity(imageSize, imageFormat, imageCompression);
        // A size whose top bit is set reads as negative and is rejected here.
        if (totalBytes < 0) {
            throw new IOException("Invalid image size");
        }
        ByteArrayOutputStream imageBuffer = new ByteArrayOutputStream();
        int offset = 0;

        if (receiver != null) {
            receiver.onDataReceived(totalBytes, offset, new byte[0]);
        }

        while (offset < totalBytes) {
            // Requests at most 2044 bytes at a time, so 5000 bytes take chunks of 2044, 2044 and
            // 912.
            int length = Math.min(totalBytes - offset, 2044);
            byte[] data = getImageData(offset, length);
            // A short reply fails the whole capture. Bytes beyond the requested length are not
            // stored, though the receiver still gets the full reply array.
            if (data.length < length) {
                throw new IOException("Incomplete image data");
            }

            imageBuffer.write(data, 0, length);

            offset += length;

            if (receiver != null) {
                receiver.onDataReceived(totalBytes, offset, data);
            }
        }

        // Only IMAGE_FORMAT_ISO selects the ISO layout; every other format is parsed with the ANSI
        // offsets.
        return new AnsiIso(imageBuffer.toByteArray(), imageFormat == IMAGE_FORMAT_ISO);
    }

    private int getIdentity(int imageSize, int imageFormat, int imageCompression) throws TouchChipException,
            IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(0xA6); // Command code
        buffer.write(imageSize); // Identity image size
        buffer.write(imageFormat); // Identity image format
        buffer.write(imageCompression); // Identity image compression

        byte[] response = transmit(buffer.toByteArray());
        byte[] tmp = parseResponse(response);
        if (tmp.length < 4) {
            throw new IOException("Invalid image size response");
        }
        // Uses the first four payload bytes, big-endian, and ignores any further bytes.
        return ((tmp[0] & 0xFF) << 24) | ((tmp[1] & 0xFF) << 16) | ((tmp[2] & 0xFF) << 8) | (tmp[3] & 0xFF);
    }

    private byte[] getImageData(int offset, int length) throws TouchChipException, IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(0xA7); // Command code
        // Offset and length each go out as four big-endian bytes; write keeps the low 8 bits of
        // each shifted value.
        buffer.write(offset >> 24); // Offset in image
        buffer.write(offset >> 16);
        buffer.write(offset >> 8);
        buffer.write(offset >> 0);
        buffer.write(length >> 24); // Length of image data to be sent
        buffer.write(length >> 16);
        buffer.write(length >> 8);
        buffer.write(length >> 0);

        byte[] response = transmit(buffer.toByteArray());
        return parseResponse(response);
    }

    public void wipeIdentity() throws TouchChipException, IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(0xA8); // Command code

        byte[] response = transmit(buffer.toByteArray());
        // Only the status matters here; any payload is discarded.
        parseResponse(response);
    }

    public String getLibraryInformation() throws TouchChipException, IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(0xA9); // Command code

        byte[] response = transmit(buffer.toByteArray());
        byte[] tmp = parseResponse(response);
        return new String(tmp);
    }

    public byte[] getTemplate(int format) throws TouchChipException, IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(0xAA); // Command code
        buffer.write(format); // Template format

        byte[] response = transmit(buffer.toByteArray());
        return parseResponse(response);
    }

    public byte[] getTemplate(int format, int slot) throws TouchChipException, IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(0xAB); // Command code
        // Sends the slot before the format byte.
        buffer.write(slot); // Identity slot
        buffer.write(format); // Template format

        byte[] response = transmit(buffer.toByteArray());
        return parseResponse(response);
    }

    public int setTemplate(int format, byte[] data) throws TouchChipException, IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(0xAC); // Command code
        buffer.write(format); // Template format
        buffer.write(data.length >> 24); // Length of data to be sent
        buffer.write(data.length >> 16);
        buffer.write(data.length >> 8);
        buffer.write(data.length >> 0);
        buffer.write(data); // Template data

        byte[] response = transmit(buffer.toByteArray());
        // Returns the payload parsed as a decimal integer.
        return Integer.parseInt(parseResponseAsString(response));
    }

    /**
     * Holds a format and data pair for the multi-template command; the data array is stored as
     * given, not copied.
     */
    public static class Template {

        private final int mFormat;
        private final byte[] mData;

        public Template(int format, byte[] data) {
            mFormat = format;
            mData = data;
        }

        public int getFormat() {
            return mFormat;
        }

        public byte[] getData() {
            return mData;
        }
    }

    /**
     * Frame layout: code, output format, then the template count. For each template it then writes
     * the template's format, its 4-byte big-endian size and its data.
     */
    public byte[] getTemplate(int format, Template[] templates) throws TouchChipException, IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(0xAD); // Command code
        buffer.write(format); // Template format
        // Only the low 8 bits of the count are sent.
        buffer.write(templates.length); // Template count

        for (int i = 0; i < templates.length; i++) {
            buffer.write(templates[i].getFormat()); // Template format
            buffer.write(templates[i].getData().length >> 24); // Template size
            buffer.write(templates[i].getData().length >> 16); // Template size
            buffer.write(templates[i].getData().length >> 8); // Template size
            buffer.write(templates[i].getData().length >> 0); // Template size
            buffer.write(templates[i].getData()); // Template data
        }

        byte[] response = transmit(buffer.toByteArray());
        return parseResponse(response);
    }
}
