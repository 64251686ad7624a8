package com.mirivo.stubs;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the USB/RS-232 hub that hub.Hub drives. Requests are '>', command, 0, a 2-byte
 * length, the slave ID and the data; replies are '<', command, error, length, slave, data. Its
 * slaves are plugged in and out through its methods, and each echoes what is written to it back
 * as slave-data events, as a serial loopback device would.
 */
public class HubStub extends DeviceStub {
    public static final int ERROR_SLAVE = 0x03;
    public static final int ERROR_INVALID_COMMAND = 0x04;

    private static class Slave {
        int type;
        int state;
        byte[] deviceDescriptor;
        String stringDescriptor;
        byte[] nvram = new byte[128];
        int baudRate;
    }

    private final Map<Integer, Slave> mSlaves = new HashMap<>();
    private int mChargeCurrent;

    public HubStub() throws IOException {
        super();
    }

    @Override
    protected int frameLength(byte[] buffer, int size) {
        return size < 6 ? 0 : 6 + length(buffer, 3);
    }

    /** Plugs a slave in and reports it connected. */
    public synchronized void plug(int slaveID, int type, byte[] deviceDescriptor, String stringDescriptor) throws IOException {
        Slave slave = new Slave();
        slave.type = type;
        slave.state = 0x01; // ready
        slave.deviceDescriptor = deviceDescriptor;
        slave.stringDescriptor = stringDescriptor;
        mSlaves.put(slaveID, slave);
        event(0x01, slaveID, new byte[0]);
    }

    /** Removes a slave and reports it disconnected, or gone for overcurrent. */
    public synchronized void unplug(int slaveID, boolean overcurrent) throws IOException {
        mSlaves.remove(slaveID);
        event(overcurrent ? 0x04 : 0x02, slaveID, new byte[0]);
    }

    public synchronized int getBaudRate(int slaveID) {
        return mSlaves.get(slaveID).baudRate;
    }

    public synchronized int getChargeCurrent() {
        return mChargeCurrent;
    }

    private void event(int event, int slaveID, byte[] data) throws IOException {
        send(packet(0, event, slaveID, data));
    }

    private static byte[] packet(int command, int code, int slaveID, byte[] data) {
        byte[] packet = new byte[6 + data.length];
        packet[0] = '<';
        packet[1] = (byte) command;
        packet[2] = (byte) code;
        packet[3] = (byte) (data.length >> 8);
        packet[4] = (byte) data.length;
        packet[5] = (byte) slaveID;
        System.arraycopy(data, 0, packet, 6, data.length);
        return packet;
    }

    @Override
    protected synchronized void onFrame(byte[] frame) throws IOException {
        int command = frame[1] & 0xFF;
        int slaveID = frame[5] & 0xFF;
        byte[] data = Arrays.copyOfRange(frame, 6, frame.length);
        Slave slave = mSlaves.get(slaveID);
        byte[] reply = new byte[0];
        int error = 0;
        if (command == 0x12) { // the charge current is the hub's own, sent for slave 0
            mChargeCurrent = length(data, 0);
        } else if (slave == null && command == 0x03) {
            reply = new byte[] {0x00}; // an empty port is disconnected
        } else if (slave == null) {
            error = ERROR_SLAVE;
        } else {
            switch (command) {
            case 0x01:
                break;
            case 0x02:
                reply = new byte[] {(byte) slave.type};
                break;
            case 0x03:
                reply = new byte[] {(byte) slave.state};
                break;
            case 0x04:
                System.arraycopy(data, 0, slave.nvram, 0, data.length);
                break;
            case 0x05:
                reply = slave.nvram.clone();
                break;
            case 0x10:
                reply = slave.deviceDescriptor;
                break;
            case 0x11:
                reply = slave.stringDescriptor.getBytes();
                break;
            case 0x20:
                slave.baudRate = (length(data, 0) << 16) | length(data, 2);
                break;
            default:
                error = ERROR_INVALID_COMMAND;
            }
        }
        send(packet(command, error, slaveID, reply));
        if (command == 0x01 && error == 0) {
            event(0x03, slaveID, data);
        }
    }
}
