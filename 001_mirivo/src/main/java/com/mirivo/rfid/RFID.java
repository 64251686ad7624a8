package com.mirivo.rfid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of an RFID reader connection. A thread reads the input stream and hands every chunk to
 * onDataReceived; the failure that ends it, end of stream included, is kept for getLastError.
 */
public abstract class RFID
{
    private final InputStream mInputStream;
    private final OutputStream mOutputStream;
    private volatile String mLastError;

    public RFID(InputStream in, OutputStream out)
    {
        mInputStream = in;
        mOutputStream = out;

        final Thread thread = new Thread(() -> {
            final byte[] buffer = new byte[1024];
            try {
                while (true) {
                    final int size = mInputStream.read(buffer);
                    if (size < 0) {
                        throw new IOException("End of stream");
                    }
                    onDataReceived(buffer, size);
                }
            }
            catch (IOException ex) {
                mLastError = ex.getMessage();
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    protected abstract void onDataReceived(byte[] data, int size);

    /**
     * Returns the message of the failure that ended the receive thread, or null while it runs.
     */
    public String getLastError()
    {
        return mLastError;
    }

    public void writeBlock(byte[] data, int length) throws IOException
    {
        mOutputStream.write(data, 0, length);
        mOutputStream.flush();
    }

    public abstract byte[] transmit(int channel, int command, byte[] data, int timeout) throws IOException, RFIDException;

    public abstract byte[] transmit(int channel, int command, byte[] data) throws IOException, RFIDException;
}
