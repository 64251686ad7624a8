package com.mirivo.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the printer that printer.ProtocolAdapter drives. In protocol mode requests are
 * channel, code, a 2-byte length and the data, answered by channel | 0x80, the status bits, a
 * length and data; bytes sent on a channel are kept and a request returns them. Events are a
 * header without bit 0x80 whose length field holds the event bits. In plain mode it answers
 * nothing and keeps the raw bytes it receives.
 */
public class PrinterStub extends DeviceStub {
    public static final int STATUS_FAILED = 1 << 0;
    public static final int STATUS_FULL = 1 << 1;
    public static final int STATUS_INVALID = 1 << 2;
    public static final int STATUS_LOW_BATTERY = 1 << 3;
    public static final int STATUS_OVERHEATED = 1 << 4;
    public static final int STATUS_NO_PAPER = 1 << 5;

    public static final int EVENT_BARCODE = 1 << 0;
    public static final int EVENT_CARD = 1 << 1;
    public static final int EVENT_PAPER_IN = 1 << 2;
    public static final int EVENT_ENCRYPTED_CARD = 1 << 4;
    public static final int EVENT_PAPER_OUT = 1 << 5;

    private static class Channel {
        boolean open;
        int speed;
        int flow;
        int ledMode = -1;
        final ByteArrayOutputStream kept = new ByteArrayOutputStream();
    }

    private final boolean mProtocol;
    private final Map<Integer, Channel> mChannels = new HashMap<>();
    private final ByteArrayOutputStream mRaw = new ByteArrayOutputStream();
    private int mStatus;
    private boolean mFullOnce;

    public PrinterStub(boolean protocol) throws IOException {
        super();
        mProtocol = protocol;
    }

    @Override
    protected int frameLength(byte[] buffer, int size) {
        return mProtocol ? super.frameLength(buffer, size) : size;
    }

    /** Sets the status bits sent with every answer, STATUS_FULL aside. */
    public synchronized void setStatus(int status) {
        mStatus = status;
    }

    /** The next send is refused with STATUS_FULL, and its bytes are not kept. */
    public synchronized void setBufferFullOnce() {
        mFullOnce = true;
    }

    /** Sends an event on the printer channel; its length field carries the event bits. */
    public void sendEvent(int events) throws IOException {
        send(new byte[] {0x01, 0x00, (byte) (events >> 8), (byte) events});
    }

    private synchronized Channel channel(int number) {
        return mChannels.computeIfAbsent(number, n -> new Channel());
    }

    public synchronized boolean isOpen(int channel) {
        return channel(channel).open;
    }

    public synchronized int getLedMode(int channel) {
        return channel(channel).ledMode;
    }

    public synchronized int[] getPort(int channel) {
        return new int[] {channel(channel).speed, channel(channel).flow};
    }

    /** The raw bytes received in plain mode. */
    public synchronized byte[] getRaw() {
        return mRaw.toByteArray();
    }

    public void sendRaw(byte[] bytes) throws IOException {
        send(bytes);
    }

    @Override
    protected synchronized void onFrame(byte[] frame) throws IOException {
        if (!mProtocol) {
            mRaw.write(frame, 0, frame.length);
            return;
        }
        int number = frame[0] & 0xFF;
        int code = frame[1] & 0xFF;
        byte[] data = Arrays.copyOfRange(frame, 4, frame.length);
        Channel channel = channel(number);
        int status = mStatus;
        byte[] reply = new byte[0];
        switch (code) {
        case 0x00:
            channel.open = true;
            break;
        case 0x01:
            channel.open = false;
            break;
        case 0x02:
            if (mFullOnce) {
                mFullOnce = false;
                status |= STATUS_FULL;
            } else {
                channel.kept.write(data, 0, data.length);
            }
            break;
        case 0x03:
            // At most 2044 bytes a read, the driver's chunk size; the rest waits for the next.
            byte[] kept = channel.kept.toByteArray();
            reply = Arrays.copyOf(kept, Math.min(kept.length, 2044));
            channel.kept.reset();
            channel.kept.write(kept, reply.length, kept.length - reply.length);
            break;
        case 0x04:
            reply = new byte[] {(byte) status};
            break;
        case 0x05:
            // Two bytes set the port; one byte or none set LED modes 1 and 2.
            if (data.length == 2) {
                channel.speed = data[0] & 0xFF;
                channel.flow = data[1] & 0xFF;
            } else {
                channel.ledMode = data.length == 1 ? 1 : 2;
            }
            break;
        case 0x06:
            channel.ledMode = 0;
            break;
        default:
            status |= STATUS_INVALID;
        }
        send(number | 0x80, status, reply);
    }
}
