package com.mirivo.stubs;

import static com.mirivo.stubs.DeviceStub.concat;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the fingerprint module that biometric.TouchChip drives. TouchChip leaves the
 * transport to its caller, so a subclass hands each command frame to transmit() and returns the
 * reply: "0," then the payload, or a non-zero status. A finger is put on the sensor through
 * putFinger(); its template is its features, and enrolled slots keep identity and template.
 */
public class TouchChipStub {
    public static final int STATUS_NO_FINGER = 1;
    public static final int STATUS_NO_SLOT = 2;
    public static final int STATUS_NO_MATCH = 3;
    public static final int STATUS_INVALID_COMMAND = 4;

    /** Size of the finger image, in pixels. */
    public static final int IMAGE_WIDTH = 80;
    public static final int IMAGE_HEIGHT = 40;

    private static class Slot {
        final byte[] identity;
        final byte[] template;

        Slot(byte[] identity, byte[] template) {
            this.identity = identity;
            this.template = template;
        }
    }

    private final Map<Integer, Slot> mSlots = new TreeMap<>();
    private final String mLibraryInformation;
    private byte[] mFinger;
    private boolean mImageIso;

    public TouchChipStub(String libraryInformation) {
        mLibraryInformation = libraryInformation;
    }

    /** Puts a finger with these features on the sensor, or takes it off with null. */
    public synchronized void putFinger(byte[] features) {
        mFinger = features;
    }

    public synchronized byte[] transmit(byte[] frame) {
        ByteBuffer in = ByteBuffer.wrap(frame);
        int command = in.get() & 0xFF;
        switch (command) {
        case 0xA1: {
            byte[] identity = new byte[in.get() & 0xFF];
            in.get(identity);
            if (mFinger == null) {
                return status(STATUS_NO_FINGER);
            }
            return ok(String.valueOf(store(identity, mFinger)).getBytes());
        }
        case 0xA2:
            return status(mSlots.remove(in.get() & 0xFF) == null ? STATUS_NO_SLOT : 0);
        case 0xA3:
            for (Map.Entry<Integer, Slot> e : mSlots.entrySet()) {
                if (mFinger != null && Arrays.equals(e.getValue().template, mFinger)) {
                    return ok(concat((e.getKey() + ",").getBytes(), e.getValue().identity));
                }
            }
            return status(mFinger == null ? STATUS_NO_FINGER : STATUS_NO_MATCH);
        case 0xA4: {
            StringBuilder list = new StringBuilder();
            for (int slot : mSlots.keySet()) {
                list.append(list.length() > 0 ? "," : "").append(slot);
            }
            return ok(list.toString().getBytes());
        }
        case 0xA6: {
            in.get(); // image size
            byte[] record = record(in.get() == 1);
            return record == null ? status(STATUS_NO_FINGER) : ok(ByteBuffer.allocate(4).putInt(record.length).array());
        }
        case 0xA7: {
            int offset = in.getInt();
            int length = in.getInt();
            byte[] record = record(mImageIso);
            return record == null ? status(STATUS_NO_FINGER) : ok(Arrays.copyOfRange(record, offset, offset + length));
        }
        case 0xA8:
            mSlots.clear();
            return status(0);
        case 0xA9:
            return ok(mLibraryInformation.getBytes());
        case 0xAA:
            return mFinger == null ? status(STATUS_NO_FINGER) : ok(mFinger);
        case 0xAB: {
            Slot slot = mSlots.get(in.get() & 0xFF);
            return slot == null ? status(STATUS_NO_SLOT) : ok(slot.template);
        }
        case 0xAC: {
            in.get(); // format
            byte[] template = new byte[in.getInt()];
            in.get(template);
            return ok(String.valueOf(store(new byte[0], template)).getBytes());
        }
        case 0xAD: {
            in.get(); // format
            int count = in.get() & 0xFF;
            for (int i = 0; i < count; i++) {
                in.get(); // format
                byte[] template = new byte[in.getInt()];
                in.get(template);
                if (mFinger != null && Arrays.equals(template, mFinger)) {
                    return ok(String.valueOf(i).getBytes());
                }
            }
            return status(mFinger == null ? STATUS_NO_FINGER : STATUS_NO_MATCH);
        }
        default:
            return status(STATUS_INVALID_COMMAND);
        }
    }

    private int store(byte[] identity, byte[] template) {
        int slot = 1;
        while (mSlots.containsKey(slot)) {
            slot++;
        }
        mSlots.put(slot, new Slot(identity, template));
        return slot;
    }

    /**
     * The finger image record of the finger on the sensor, in the ANSI INCITS 381 or ISO 19794-4
     * layout; the ISO header lacks the 4-byte product identifier. The pixels repeat its features.
     */
    private byte[] record(boolean iso) {
        if (mFinger == null) {
            return null;
        }
        mImageIso = iso;
        int pixels = IMAGE_WIDTH * IMAGE_HEIGHT;
        int headerLength = iso ? 46 : 50;
        ByteBuffer b = ByteBuffer.allocate(headerLength + pixels);
        b.put((byte) 'F').put((byte) 'I').put((byte) 'R').put((byte) 0);
        b.put((byte) '0').put((byte) '1').put((byte) '0').put((byte) 0);
        b.putShort((short) 0).putInt(headerLength + pixels); // 6-byte record length
        if (!iso) {
            b.putInt(0x12345678); // product identifier
        }
        b.putShort((short) 0x0102); // capture device ID
        b.putShort((short) 31); // image acquisition level
        b.put((byte) 1).put((byte) 1); // fingers, scale units
        b.putShort((short) 197).putShort((short) 197).putShort((short) 197).putShort((short) 197);
        b.put((byte) 8).put((byte) 0).putShort((short) 0); // pixel depth, compression, reserved
        b.putInt(14 + pixels); // finger data block length
        b.put((byte) 2).put((byte) 1).put((byte) 1).put((byte) 80).put((byte) 0); // position, views, view, quality, impression
        b.putShort((short) IMAGE_WIDTH).putShort((short) IMAGE_HEIGHT).put((byte) 0);
        for (int i = 0; i < pixels; i++) {
            b.put(mFinger[i % mFinger.length]);
        }
        return b.array();
    }

    private static byte[] ok(byte[] payload) {
        return concat("0,".getBytes(), payload);
    }

    private static byte[] status(int status) {
        return (status + ",").getBytes();
    }
}
