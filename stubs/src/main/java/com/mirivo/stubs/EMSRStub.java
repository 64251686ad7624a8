/*
 * Answers each frame by matching the command byte and the first data byte, either changing the
 * reader's state or building reply data, and always answers with one status byte, using
 * invalid-command for any other pair. Swipes are kept only while the reader is enabled. Key
 * versions stored by a key load are later returned by the 0x28 query, together with the tamper
 * flag.
 */
package com.mirivo.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the encrypted magnetic stripe reader that emsr.EMSR drives. Replies are the
 * command, a status byte, a 2-byte length and the data. Cards are swiped through swipe(); keys
 * are loaded by the driver's key load: sub-command 0x29, the key ID, a 4-byte big-endian version,
 * then the key.
 */
public class EMSRStub extends DeviceStub {
    public static final int STATUS_INVALID_COMMAND = 0x01;
    public static final int STATUS_SYNTAX_ERROR = 0x04;
    public static final int STATUS_NO_DATA = 0x06;
    public static final int KEY_LOAD = 0x29;

    private final String mName;
    private final int mVersionMajor;
    private final int mVersionMinor;
    private final byte[] mSerial;
    private final Map<Integer, Integer> mKeyVersions = new HashMap<>();
    private boolean mTampered;
    private boolean mEnabled;
    private byte[][] mTracks;
    private int mSwipes;
    private int mEncryptionType;

    public EMSRStub(String name, int versionMajor, int versionMinor, byte[] serial) throws IOException {
        super();
        mName = name;
        mVersionMajor = versionMajor;
        mVersionMinor = versionMinor;
        mSerial = serial.clone();
    }

    /** A card swiped while the reader is disabled is not read. */
    public synchronized void swipe(byte[] track1, byte[] track2, byte[] track3) {
        if (mEnabled) {
            mTracks = new byte[][] {track1, track2, track3};
            mSwipes++;
        }
    }

    public synchronized void setTampered(boolean tampered) {
        mTampered = tampered;
    }

    public synchronized boolean isEnabled() {
        return mEnabled;
    }

    public synchronized int getEncryptionType() {
        return mEncryptionType;
    }

    @Override
    protected synchronized void onFrame(byte[] frame) throws IOException {
        int command = frame[0] & 0xFF;
        byte[] data = Arrays.copyOfRange(frame, 4, frame.length);
        int sub = data.length > 0 ? data[0] & 0xFF : -1;
        int status = 0;
        byte[] reply = new byte[0];
        if (command == 0x01 && sub == 0x01) {
            reply = new byte[20];
            byte[] name = mName.getBytes();
            Arrays.fill(reply, 0, 16, (byte) ' ');
            System.arraycopy(name, 0, reply, 0, Math.min(16, name.length));
            reply[18] = (byte) mVersionMajor;
            reply[19] = (byte) mVersionMinor;
        } else if (command == 0x02 && sub == 0x0C) {
            reply = mSerial;
        } else if (command == 0x51 && sub == 0x01) {
            mEnabled = data[1] != 0;
        } else if (command == 0x51 && sub == 0x02) {
            status = mTracks == null ? STATUS_NO_DATA : 0;
        } else if (command == 0x51 && sub == 0x04) {
            reply = new byte[] {(byte) mSwipes};
        } else if (command == 0x51 && sub == 0x22) {
            reply = tracks(data[1]);
        } else if (command == 0x51 && sub == 0x28) {
            Integer version = mKeyVersions.get(data[1] & 0xFF);
            if (version == null) {
                status = STATUS_SYNTAX_ERROR;
            } else {
                reply = new byte[] {(byte) (mTampered ? 1 : 0), 0,
                        (byte) (version >> 24), (byte) (version >> 16), (byte) (version >> 8), (byte) (int) version};
            }
        } else if (command == 0x51 && sub == 0x31) {
            mEncryptionType = data[1] & 0xFF;
        } else if (command == 0x51 && sub == KEY_LOAD) {
            mKeyVersions.put(data[1] & 0xFF, ((data[2] & 0xFF) << 24) | ((data[3] & 0xFF) << 16)
                    | ((data[4] & 0xFF) << 8) | (data[5] & 0xFF));
        } else {
            status = STATUS_INVALID_COMMAND;
        }
        send(command, status, reply);
    }

    /** The tracks that mode bits 0 to 2 select, one after another. */
    private byte[] tracks(int mode) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int track = 0; track < 3; track++) {
            if ((mode & (1 << track)) != 0 && mTracks != null && mTracks[track] != null) {
                out.write(mTracks[track], 0, mTracks[track].length);
            }
        }
        return out.toByteArray();
    }
}
