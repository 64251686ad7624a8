package com.mirivo.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the universal reader that universalreader.UniversalReader drives. Requests are
 * command, 0, a 2-byte length and data; answers are status byte 1 (ERROR 0x01, PRESSED 0x02,
 * AUTO 0x04, MULTI_FRAME 0x08), status byte 2, a length and data. Answers over 128 bytes go out in
 * several frames. A plain smart card, a Mifare Classic 1K card, the button, the barcode scanner,
 * the magnetic card reader and the touchscreen are worked through its methods.
 */
public class UniversalReaderStub extends DeviceStub {
    public static final int ERROR_INVALID = 0x01;
    public static final int ERROR_CARD = 0x03;
    public static final int ERROR_NODATA = 0x06;
    public static final int ERROR_BARCODE_NODATA = 0x11;

    public static final int MIFARE_OK = 0x00;
    public static final int MIFARE_NO_CARD = 0xFF;
    public static final int MIFARE_AUTHENTICATION = 0xF6;
    public static final int MIFARE_VALUE = 0xF2;

    private static final int FRAME_DATA = 128;
    private static final int BUTTON_MODE_STATUS = 2;
    private static final int BARCODE_WAIT = 1000;

    private final String mIdentification;
    private final int mCapabilities;
    private final String mSerialNumber;

    // Device settings, kept as the driver sets them.
    private boolean mTurnedOff;
    private int mAutoOff;
    private int mButtonMode;
    private int[] mSound;
    private String[] mLcd = {"", ""};
    private boolean mPressed;

    // Barcode scanner and magnetic card reader.
    private byte[] mScan;
    private int mScanType;
    private boolean mReadPending;
    private boolean mMagneticEnabled;
    private boolean mMagneticEvents;
    private byte[][] mTracks;

    private final ByteArrayOutputStream mTouches = new ByteArrayOutputStream();

    // Smart card slot.
    private int mSlot;
    private boolean mSlotPower;
    private byte[] mAtr;
    private Map<Integer, byte[]> mFiles;
    private int mSelectedFile = -1;

    // Mifare Classic 1K card in the field, and the reader's EEPROM and key store.
    private byte[][] mBlocks;
    private int mCardSerial;
    private boolean mHalted;
    private boolean mSelected;
    private int mAuthenticatedSector = -1;
    private final Map<Integer, byte[]> mLoadedKeys = new HashMap<>();
    private final byte[] mEeprom = new byte[512];

    public UniversalReaderStub(String identification, int capabilities, String serialNumber) throws IOException {
        super();
        mIdentification = identification;
        mCapabilities = capabilities;
        mSerialNumber = serialNumber;
    }

    public synchronized boolean isTurnedOff() {
        return mTurnedOff;
    }

    public synchronized int getAutoOff() {
        return mAutoOff;
    }

    /** The frequency and duration of the last sound played. */
    public synchronized int[] getSound() {
        return mSound;
    }

    public synchronized String[] getLcd() {
        return mLcd.clone();
    }

    public synchronized boolean isSlotPowered() {
        return mSlotPower;
    }

    public synchronized int getSlot() {
        return mSlot;
    }

    /** Holds or lets go of the button; in status button mode each change is an event. */
    public synchronized void setButton(boolean pressed) throws IOException {
        mPressed = pressed;
        if (mButtonMode == BUTTON_MODE_STATUS) {
            send(0x04 | (pressed ? 0x02 : 0), 0x00, new byte[0]);
        }
    }

    /** Scans a barcode: the answer to a pending read, or else an event. */
    public synchronized void scan(int type, byte[] data) throws IOException {
        if (mReadPending) {
            mScan = data;
            mScanType = type;
            notifyAll();
        } else {
            byte[] event = new byte[1 + data.length];
            event[0] = (byte) type;
            System.arraycopy(data, 0, event, 1, data.length);
            send(0x04, 0x00, event);
        }
    }

    /** Swipes a magnetic card; read only while the reader is enabled. */
    public synchronized void swipe(byte[]... tracks) throws IOException {
        if (mMagneticEnabled) {
            mTracks = tracks;
            if (mMagneticEvents) {
                send(0x04, 0x82, new byte[0]);
            }
        }
    }

    public synchronized void touch(boolean pressed, int x, int y) {
        mTouches.write(pressed ? 1 : 0);
        mTouches.write(x >> 8);
        mTouches.write(x);
        mTouches.write(y >> 8);
        mTouches.write(y);
    }

    /** Inserts a plain smart card holding these files, or removes it with a null ATR. */
    public synchronized void insertCard(byte[] atr, Map<Integer, byte[]> files) {
        mAtr = atr;
        mFiles = files;
        mSelectedFile = -1;
    }

    /** Puts a blank Mifare Classic 1K card with transport keys into the field. */
    public synchronized void putMifareCard(int serial) {
        mCardSerial = serial;
        mBlocks = new byte[64][16];
        for (int sector = 0; sector < 16; sector++) {
            byte[] trailer = mBlocks[sector * 4 + 3];
            Arrays.fill(trailer, (byte) 0xFF);
            trailer[6] = (byte) 0xFF;
            trailer[7] = 0x07;
            trailer[8] = (byte) 0x80;
            trailer[9] = 0x69;
        }
        mHalted = false;
        mSelected = false;
        mAuthenticatedSector = -1;
    }

    public synchronized byte[] getBlock(int block) {
        return mBlocks[block].clone();
    }

    @Override
    protected synchronized void onFrame(byte[] frame) throws IOException {
        int command = frame[0] & 0xFF;
        ByteBuffer in = ByteBuffer.wrap(frame, 4, frame.length - 4);
        byte[] reply = new byte[0];
        int error = 0;
        switch (command) {
        case 0x01:
            reply = Arrays.copyOf(mIdentification.getBytes(), mIdentification.length() + 2);
            break;
        case 0xFE:
            reply = ByteBuffer.allocate(4).putInt(mCapabilities).array();
            break;
        case 0x05:
            break;
        case 0x02:
            reply = power(in);
            break;
        case 0x03:
            reply = new byte[] {(byte) (mAtr != null ? 1 : 0)};
            break;
        case 0x06:
            mSlot = in.get() & 0xFF;
            break;
        case 0x10:
            if (mAtr == null || !mSlotPower) {
                error = ERROR_CARD;
            } else {
                reply = mAtr;
            }
            break;
        case 0x11:
        case 0x12:
        case 0x13:
            if (mAtr == null || !mSlotPower) {
                error = ERROR_CARD;
            } else {
                byte[] apdu = new byte[in.remaining()];
                in.get(apdu);
                reply = apdu(apdu);
            }
            break;
        case 0x21:
            reply = readBarcode();
            error = reply == null ? ERROR_BARCODE_NODATA : 0;
            break;
        case 0x31:
            reply = mTouches.toByteArray();
            mTouches.reset();
            break;
        case 0x49: {
            int sub = in.get();
            int value = in.get() & 0xFF;
            if (sub == 0x01) {
                mMagneticEnabled = value != 0;
            } else if (sub == 0x05) {
                mMagneticEvents = value != 0;
            } else if (sub == 0x03 && mTracks != null && value >= 1 && value <= mTracks.length) {
                reply = mTracks[value - 1];
            } else {
                error = ERROR_NODATA;
            }
            break;
        }
        case 0x39:
            reply = mifare(in);
            break;
        default:
            error = ERROR_INVALID;
        }
        answer(error, error == 0 ? reply : new byte[0]);
    }

    private void answer(int error, byte[] data) throws IOException {
        int status = (error != 0 ? 0x01 : 0) | (mPressed ? 0x02 : 0);
        int offset = 0;
        do {
            int size = Math.min(FRAME_DATA, data.length - offset);
            boolean more = offset + size < data.length;
            send(status | (more ? 0x08 : 0), error, Arrays.copyOfRange(data, offset, offset + size));
            offset += size;
        } while (offset < data.length);
    }

    private byte[] power(ByteBuffer in) {
        int sub = in.get();
        switch (sub) {
        case 0x00:
        case 0x01:
            mSlotPower = sub == 0x01;
            break;
        case 0x03:
            mTurnedOff = true;
            break;
        case 0x04:
            mAutoOff = in.getShort() & 0xFFFF;
            break;
        case 0x08:
            mButtonMode = in.get() & 0xFF;
            break;
        case 0x09:
            in.get();
            mSound = new int[] {in.getShort() & 0xFFFF, in.getShort() & 0xFFFF};
            break;
        case 0x0A:
            mLcd = new String[] {row(in), row(in)};
            break;
        case 0x0C:
            return Arrays.copyOf(mSerialNumber.getBytes(), 16);
        }
        return new byte[0];
    }

    private static String row(ByteBuffer in) {
        byte[] row = new byte[16];
        in.get(row);
        int length = 0;
        while (length < row.length && row[length] != 0) {
            length++;
        }
        return new String(row, 0, length);
    }

    /** Waits for a scan, as long as the scanner stays on, and answers null when none comes. */
    private byte[] readBarcode() {
        mReadPending = true;
        long deadline = System.currentTimeMillis() + BARCODE_WAIT;
        try {
            while (mScan == null && System.currentTimeMillis() < deadline) {
                wait(Math.max(1, deadline - System.currentTimeMillis()));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mReadPending = false;
        byte[] scan = mScan;
        mScan = null;
        return scan;
    }

    /** SELECT by file ID, READ BINARY and UPDATE BINARY on the selected file; 6D 00 otherwise. */
    private byte[] apdu(byte[] apdu) {
        int ins = apdu[1] & 0xFF;
        // P1 and P2 are always read together as a plain offset. Under ISO 7816-4, READ BINARY and
        // UPDATE BINARY treat P1 with its top bit set as a short file identifier, with P2 as the
        // offset.
        int offset = ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF);
        byte[] file = mFiles.get(mSelectedFile);
        if (ins == 0xA4) {
            // P1, P2 and Lc are ignored, and the file ID is always taken from bytes 5 and 6. A
            // real ISO 7816-4 SELECT uses P1 and P2 to choose how the file is selected and what
            // answer comes back.
            int id = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
            if (!mFiles.containsKey(id)) {
                return new byte[] {0x6A, (byte) 0x82};
            }
            mSelectedFile = id;
            return new byte[] {(byte) 0x90, 0x00};
        } else if (ins == 0xB0 && file != null) {
            int le = apdu.length > 4 && apdu[4] != 0 ? apdu[4] & 0xFF : 256;
            byte[] data = Arrays.copyOfRange(file, Math.min(offset, file.length), Math.min(offset + le, file.length));
            byte[] reply = Arrays.copyOf(data, data.length + 2);
            reply[data.length] = (byte) 0x90;
            return reply;
        } else if (ins == 0xD6 && file != null) {
            int lc = apdu[4] & 0xFF;
            if (offset + lc > file.length) {
                return new byte[] {0x6B, 0x00};
            }
            System.arraycopy(apdu, 5, file, offset, lc);
            return new byte[] {(byte) 0x90, 0x00};
        } else if (ins == 0xB0 || ins == 0xD6) {
            return new byte[] {0x69, (byte) 0x86};
        }
        return new byte[] {0x6D, 0x00};
    }

    private byte[] mifare(ByteBuffer in) {
        int sub = in.get();
        if (sub == 0x00 || sub == 0x01) {
            return new byte[] {MIFARE_OK};
        } else if (sub == 0x0B) {
            int address = in.getShort() & 0xFFFF;
            in.get(mEeprom, address, in.remaining());
            return new byte[] {MIFARE_OK};
        } else if (sub == 0x0F) {
            int address = in.getShort() & 0xFFFF;
            int length = in.get() & 0xFF;
            return status(MIFARE_OK, Arrays.copyOfRange(mEeprom, address, address + length));
        } else if (sub == 0x0D) {
            int selector = in.get() & 0xFF;
            byte[] key = new byte[6];
            in.get(key);
            mLoadedKeys.put(selector, key);
            return new byte[] {MIFARE_OK};
        }
        if (mBlocks == null || (mHalted && !(sub == 0x02 && in.get(in.position()) == 1))) {
            return new byte[] {(byte) MIFARE_NO_CARD};
        }
        switch (sub) {
        case 0x02:
            mHalted = false;
            return status(MIFARE_OK, new byte[] {0x00, 0x04});
        case 0x03:
        case 0x0A:
            return status(MIFARE_OK, ByteBuffer.allocate(4).putInt(mCardSerial).array());
        case 0x04:
            mSelected = in.getInt() == mCardSerial;
            return mSelected ? status(MIFARE_OK, new byte[] {0x08}) : new byte[] {(byte) MIFARE_NO_CARD};
        case 0x05: {
            byte[] key = new byte[6];
            in.get(key);
            int type = in.get() & 0xFF;
            return authenticate(type, in.getInt(), in.get() & 0xFF, key);
        }
        case 0x0E: {
            int type = in.get() & 0xFF;
            int serial = in.getInt();
            byte[] key = mLoadedKeys.get(in.get() & 0xFF);
            return authenticate(type, serial, in.get() & 0xFF, key);
        }
        case 0x06: {
            int block = in.get() & 0xFF;
            // The whole stored block is returned, so a sector trailer gives back key A as well. A
            // real Mifare Classic card never lets key A be read and answers zeros in its place.
            return authenticated(block) ? status(MIFARE_OK, mBlocks[block].clone()) : new byte[] {(byte) MIFARE_AUTHENTICATION};
        }
        case 0x07: {
            int block = in.get() & 0xFF;
            if (!authenticated(block)) {
                return new byte[] {(byte) MIFARE_AUTHENTICATION};
            }
            in.get(mBlocks[block]);
            return new byte[] {MIFARE_OK};
        }
        case 0x08: {
            int operation = in.get() & 0xFF;
            int src = in.get() & 0xFF;
            int value = in.getInt();
            int dst = in.get() & 0xFF;
            if (!authenticated(src) || !authenticated(dst)) {
                return new byte[] {(byte) MIFARE_AUTHENTICATION};
            }
            Integer current = value(mBlocks[src]);
            if (current == null) {
                return new byte[] {(byte) MIFARE_VALUE};
            }
            int result = operation == 0xC1 ? current + value : operation == 0xC0 ? current - value : current;
            mBlocks[dst] = valueBlock(result, mBlocks[src][12]);
            return new byte[] {MIFARE_OK};
        }
        case 0x09:
            mHalted = true;
            mSelected = false;
            mAuthenticatedSector = -1;
            return new byte[] {MIFARE_OK};
        case 0x0C: {
            int block = in.get() & 0xFF;
            if (!authenticated(block)) {
                return new byte[] {(byte) MIFARE_AUTHENTICATION};
            }
            mBlocks[block] = valueBlock(in.getInt(), (byte) block);
            return new byte[] {MIFARE_OK};
        }
        default:
            return new byte[] {(byte) MIFARE_NO_CARD};
        }
    }

    /** Key type 0x60 checks key A of the block's sector trailer, any other key B. */
    private byte[] authenticate(int type, int serial, int block, byte[] key) {
        mAuthenticatedSector = -1;
        if (!mSelected || serial != mCardSerial) {
            return new byte[] {(byte) MIFARE_NO_CARD};
        }
        byte[] trailer = mBlocks[block / 4 * 4 + 3];
        int offset = type == 0x60 ? 0 : 10;
        if (key == null || !Arrays.equals(key, Arrays.copyOfRange(trailer, offset, offset + 6))) {
            return new byte[] {(byte) MIFARE_AUTHENTICATION};
        }
        mAuthenticatedSector = block / 4;
        return new byte[] {MIFARE_OK};
    }

    /**
     * Only the authenticated sector is checked. The access bits in trailer bytes 6 to 9 never
     * limit reads, writes or value operations, unlike a real Mifare Classic card, which enforces
     * them for the key that was used.
     */
    private boolean authenticated(int block) {
        return block < mBlocks.length && block / 4 == mAuthenticatedSector;
    }

    /**
     * A value block: the value, its inverse and the value again, little-endian, then the address
     * byte four times, inverted at 13 and 15.
     */
    private static byte[] valueBlock(int value, byte address) {
        ByteBuffer b = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(value).putInt(~value).putInt(value);
        b.put(address).put((byte) ~address).put(address).put((byte) ~address);
        return b.array();
    }

    private static Integer value(byte[] block) {
        ByteBuffer b = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN);
        int value = b.getInt();
        return b.getInt() == ~value && b.getInt() == value ? value : null;
    }

    private static byte[] status(int status, byte[] data) {
        byte[] reply = new byte[1 + data.length];
        reply[0] = (byte) status;
        System.arraycopy(data, 0, reply, 1, data.length);
        return reply;
    }
}
