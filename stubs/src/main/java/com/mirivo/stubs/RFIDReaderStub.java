package com.mirivo.stubs;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the RFID reader that rfid.RFIDModule drives. Requests are channel, command, a
 * 2-byte length and data; replies are channel, status (0 is OK), length and data; a card put into
 * the field while detection is on, or in it when detection is enabled, raises one event, 0x80 plus
 * the channel, 0, length, the card's detection data, and no other until detection is resumed; the
 * event for a card already in the field goes out in one write with the reply. Cards are stand-ins
 * too: see Card.
 */
public class RFIDReaderStub extends DeviceStub {
    public static final int CHANNEL_MAIN = 0;
    public static final int CHANNEL_ISO14443A = 1;
    public static final int CHANNEL_ISO14443B = 2;
    public static final int CHANNEL_ISO15693 = 3;
    public static final int CHANNEL_FELICA = 4;
    public static final int CHANNEL_STSRI = 5;

    /** Reply status when no card answers on the channel. */
    public static final int STATUS_NO_CARD = 0x01;
    public static final int STATUS_INVALID_COMMAND = 0x02;

    /** A card stand-in: its detection data, and its answer to each command, null for none. */
    public abstract static class Card {
        public abstract byte[] getDetectionData();

        public abstract byte[] transceive(byte[] command);
    }

    /** A card that is only detected, and answers no command. */
    public static class DetectedCard extends Card {
        private final byte[] mDetectionData;

        public DetectedCard(byte[] detectionData) {
            mDetectionData = detectionData.clone();
        }

        @Override
        public byte[] getDetectionData() {
            return mDetectionData.clone();
        }

        @Override
        public byte[] transceive(byte[] command) {
            return null;
        }
    }

    /**
     * ST SRI card: 4-byte blocks read with 0x08 and written with 0x09, get UID 0x0B, reset 0x0C,
     * completion 0x0F. A block past its end gets an empty answer.
     */
    public static class STSRICard extends Card {
        private final byte[] mUid;
        private final byte[][] mBlocks;

        public STSRICard(byte[] uid, int blocks) {
            mUid = uid.clone();
            mBlocks = new byte[blocks][4];
        }

        @Override
        public byte[] getDetectionData() {
            return mUid.clone();
        }

        @Override
        public synchronized byte[] transceive(byte[] command) {
            int address = command.length > 1 ? command[1] & 0xFF : 0;
            switch (command[0]) {
            case 0x08:
                return address < mBlocks.length ? mBlocks[address].clone() : new byte[0];
            case 0x09:
                if (address < mBlocks.length) {
                    System.arraycopy(command, 2, mBlocks[address], 0, 4);
                }
                return new byte[0];
            case 0x0B:
                return mUid.clone();
            case 0x0C:
            case 0x0F:
                return new byte[0];
            default:
                return null;
            }
        }
    }

    private final Map<Integer, Card> mField = new HashMap<>();
    private boolean mEnabled;
    private boolean mArmed;
    private byte[] mPollingParams;

    public RFIDReaderStub() throws IOException {
        super();
    }

    /** Puts a card into the field on a channel; raises an event while detection is armed. */
    public synchronized void putCard(int channel, Card card) throws IOException {
        mField.put(channel, card);
        if (mEnabled && mArmed) {
            mArmed = false;
            send(0x80 | channel, 0, card.getDetectionData());
        }
    }

    public synchronized void removeCard(int channel) {
        mField.remove(channel);
    }

    public synchronized boolean isEnabled() {
        return mEnabled;
    }

    public synchronized byte[] getPollingParams() {
        return mPollingParams;
    }

    @Override
    protected synchronized void onFrame(byte[] frame) throws IOException {
        int channel = frame[0] & 0xFF;
        int command = frame[1] & 0xFF;
        byte[] data = Arrays.copyOfRange(frame, 4, frame.length);
        byte[] reply = new byte[0];
        int status = 0;
        if (channel == CHANNEL_MAIN && command == 0x10) {
            mEnabled = true;
            mArmed = true;
        } else if (channel == CHANNEL_MAIN && command == 1) {
            mEnabled = false;
        } else if (channel == CHANNEL_MAIN && command == 3) {
            mArmed = true;
        } else if (channel == CHANNEL_MAIN && command == 11) {
            mPollingParams = data;
        } else if (channel == CHANNEL_MAIN && command == 5) {
            Card card = mField.get(data[0] & 0xFF);
            if (card == null) {
                status = STATUS_NO_CARD;
            } else {
                reply = card.getDetectionData();
            }
        } else if (channel != CHANNEL_MAIN && command == 2) {
            Card card = mField.get(channel);
            byte[] answer = card == null ? null : card.transceive(data);
            if (answer == null) {
                status = STATUS_NO_CARD;
            } else if (channel == CHANNEL_FELICA) {
                // A FeliCa answer starts with its length byte.
                reply = new byte[answer.length + 1];
                reply[0] = (byte) reply.length;
                System.arraycopy(answer, 0, reply, 1, answer.length);
            } else {
                reply = answer;
            }
        } else {
            status = STATUS_INVALID_COMMAND;
        }
        byte[] packet = packet(channel, status, reply);
        // Enabling detection with a card in the field sends its event along with the reply.
        if (channel == CHANNEL_MAIN && command == 0x10 && !mField.isEmpty()) {
            Map.Entry<Integer, Card> card = mField.entrySet().iterator().next();
            mArmed = false;
            packet = concat(packet, packet(0x80 | card.getKey(), 0, card.getValue().getDetectionData()));
        }
        send(packet);
    }
}
