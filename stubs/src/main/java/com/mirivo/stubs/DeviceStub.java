package com.mirivo.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for a device: base of the stand-ins. It listens on a loopback port, takes one driver
 * connection, cuts what the driver sends into frames and hands each to the device. Most devices
 * frame as two bytes, a 2-byte big-endian length at bytes 2-3, then the data.
 */
public abstract class DeviceStub implements Closeable {
    private final ServerSocket mServer;
    private volatile Socket mSocket;
    private volatile OutputStream mOutput;
    private volatile boolean mSilent;
    private final CountDownLatch mAccepted = new CountDownLatch(1);

    protected DeviceStub() throws IOException {
        mServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    /** Opens the driver's end of the connection, once the device has taken it. */
    public Socket connect() throws IOException {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), mServer.getLocalPort());
        try {
            mAccepted.await();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return socket;
    }

    /** A silent device takes frames but answers none. */
    public void setSilent(boolean silent) {
        mSilent = silent;
    }

    private void serve() {
        try (Socket socket = mServer.accept()) {
            mSocket = socket;
            mOutput = socket.getOutputStream();
            mAccepted.countDown();
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[8192];
            int size = 0;
            int n;
            while ((n = in.read(buffer, size, buffer.length - size)) > 0) {
                size += n;
                int length;
                while ((length = frameLength(buffer, size)) > 0 && length <= size) {
                    byte[] frame = Arrays.copyOf(buffer, length);
                    System.arraycopy(buffer, length, buffer, 0, size - length);
                    size -= length;
                    if (!mSilent) {
                        onFrame(frame);
                    }
                }
            }
        } catch (IOException e) {
            // The driver went away.
        }
    }

    /** Length of the frame at the start of the buffer, or 0 while its header is incomplete. */
    protected int frameLength(byte[] buffer, int size) {
        return size < 4 ? 0 : 4 + length(buffer, 2);
    }

    protected static int length(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xFF) << 8) | (buffer[offset + 1] & 0xFF);
    }

    protected abstract void onFrame(byte[] frame) throws IOException;

    /** a followed by b. */
    static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    protected synchronized void send(byte[] bytes) throws IOException {
        OutputStream out = mOutput;
        if (out == null) {
            throw new IOException("No driver is connected");
        }
        out.write(bytes);
        out.flush();
    }

    /** Sends two header bytes, the big-endian length of data, then data. */
    protected void send(int first, int second, byte[] data) throws IOException {
        send(packet(first, second, data));
    }

    protected static byte[] packet(int first, int second, byte[] data) {
        byte[] packet = new byte[4 + data.length];
        packet[0] = (byte) first;
        packet[1] = (byte) second;
        packet[2] = (byte) (data.length >> 8);
        packet[3] = (byte) data.length;
        System.arraycopy(data, 0, packet, 4, data.length);
        return packet;
    }

    @Override
    public void close() throws IOException {
        mServer.close();
        Socket socket = mSocket;
        if (socket != null) {
            socket.close();
        }
    }
}
