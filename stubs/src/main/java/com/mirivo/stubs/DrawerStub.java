package com.mirivo.stubs;

import java.io.IOException;

/**
 * Stand-in for the cash drawer that drawer.Drawer drives. Command 0x01 opens it, 0x02 reads its
 * state, 0x03 turns state events on or off; the drawer is pushed shut through pushShut().
 */
public class DrawerStub extends DeviceStub {
    private boolean mOpen;
    private boolean mEvents;
    private int mOpenTime;

    public DrawerStub() throws IOException {
        super();
    }

    @Override
    protected synchronized void onFrame(byte[] frame) throws IOException {
        int command = frame[0] & 0xFF;
        byte[] reply = new byte[0];
        switch (command) {
        case 0x01:
            mOpenTime = length(frame, 4);
            break;
        case 0x02:
            reply = new byte[] {(byte) (mOpen ? 1 : 0)};
            break;
        case 0x03:
            mEvents = frame[4] != 0;
            break;
        }
        // Replies carry the command with bit 7 set, so none starts with the event marker 0x01.
        send(command | 0x80, 0x00, reply);
        if (command == 0x01) {
            setOpen(true);
        }
    }

    private synchronized void setOpen(boolean open) throws IOException {
        if (mOpen != open) {
            mOpen = open;
            if (mEvents) {
                send(0x01, 0x01, new byte[] {(byte) (open ? 1 : 0)});
            }
        }
    }

    public void pushShut() throws IOException {
        setOpen(false);
    }

    public synchronized boolean isOpen() {
        return mOpen;
    }

    /** The open time that the last open command asked for. */
    public synchronized int getOpenTime() {
        return mOpenTime;
    }
}
