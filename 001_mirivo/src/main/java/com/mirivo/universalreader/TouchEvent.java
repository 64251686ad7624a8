package com.mirivo.universalreader;

/**
 * One touch reported by the touchscreen: whether it is pressed, and where.
 */
public final class TouchEvent
{
    /** The size in bytes of one touch record: state, X (2 bytes), Y (2 bytes). */
    private static final int RECORD_SIZE = 5;

    private final boolean mPressed;
    private final int mX;
    private final int mY;

    private TouchEvent(boolean pressed, int x, int y)
    {
        mPressed = pressed;
        mX = x;
        mY = y;
    }

    /**
     * Parses a run of 5-byte records, each a state byte (non-zero while pressed), then X and Y,
     * each 16-bit big-endian. A trailing partial record is ignored.
     */
    static TouchEvent[] obtainArray(byte[] data)
    {
        TouchEvent[] events = new TouchEvent[data.length / RECORD_SIZE];
        for (int i = 0, offset = 0; i < events.length; i++, offset += RECORD_SIZE)
        {
            int x = ((data[offset + 1] & 0xFF) << 8) | (data[offset + 2] & 0xFF);
            int y = ((data[offset + 3] & 0xFF) << 8) | (data[offset + 4] & 0xFF);
            events[i] = new TouchEvent(data[offset] != 0, x, y);
        }
        return events;
    }

    public boolean isPressed()
    {
        return mPressed;
    }

    public int getX()
    {
        return mX;
    }

    public int getY()
    {
        return mY;
    }
}
