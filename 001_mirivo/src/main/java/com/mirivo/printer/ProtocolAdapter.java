package com.mirivo.printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Adapter class which convert pure I/O streams to protocol capable I/O streams. Protocol is a
 * thin layer of information exchange between device and PC and is capable to manage service state.
 * For example, device can signal if barcode was scanned if manager is capable to prompt and
 * manage such event.
 * <p/>
 * Every device supporting protocol is capable to multiplex its I/O. Multiplexing is the way to
 * exchange data packets of different sources. For example, barcode scanned data is multiplexed with
 * service events and device own printer commands.
 * <p/>
 * Protocol implements set of events:
 * <ul>
 * <li>Barcode scanned (a)
 * <li>Magnetic card swiped (b)
 * <li>Paper inserted (c)
 * <li>Paper removed (c)
 * <li>Battery state (c)
 * </ul>
 * <p/>
 * <p/>
 * <b>(a)</b> If barcode is scanned then protocol will raise event to barcode listener interface.
 * <p/>
 * <b>(b)</b> If magnetic card is swiped then protocol will raise event to card listener interface
 * for further processing.
 * <p/>
 * <b>(c)</b> A state event is delivered to the listener only if the new state differs from the
 * last delivered state, to avoid duplicated events.
 * <p/>
 * In addition, protocol is able to open multiple channels for additional device extensions. You can
 * create communication channel with device and exchange data with it. First, you need
 * {@link #getChannel(int)} to obtain communication channel object. Second, you have to open
 * communication channel using {@link Channel#open()} and prepare device communication socket for
 * data exchange. Now you can obtain standard {@link InputStream} and {@link OutputStream} from the
 * open communication channel and exchange data as you are using ordinary device. Third, once you
 * are done, call {@link Channel#close()} to close protocol layer communication channel.
 */
public final class ProtocolAdapter {
    /**
     * Event listener interface for barcode scanner events.
     */
    public interface BarcodeListener {
        /**
         * Called when barcode was successfully scanned.
         */
        void onReadBarcode();
    }

    /**
     * Event listener interface for magnetic card reader events.
     */
    public interface CardListener {
        /**
         * Called when magnetic card was swiped.
         *
         * @param encrypted {@code true} if card is encrypted or {@code false} otherwise.
         */
        void onReadCard(boolean encrypted);
    }

    /**
     * Event listener interface for printer status.
     */
    public interface PrinterListener {
        /**
         * Called when battery state changes.
         *
         * @param state {@code true} if battery is low, otherwise {@code false}
         */
        void onBatteryStateChanged(boolean state);

        /**
         * Called when thermal head state changes. The thermal head can be in overheated state.
         *
         * @param state {@code true} if thermal head is overheated, otherwise {@code false}
         */
        void onThermalHeadStateChanged(boolean state);

        /**
         * Called when paper state changes.
         *
         * @param state the new paper state.
         */
        void onPaperStateChanged(boolean state);
    }

    /**
     * Communication channel used for data exchange via protocol.
     */
    public class Channel {
        private final int mChannel;
        private boolean mSuspended;

        private Channel(int ch) {
            mChannel = ch;
        }

        /**
         * Return channel identifier used by this channel.
         *
         * @return the channel identifier.
         */
        public int getChannel() {
            return mChannel;
        }

        /**
         * Prepare the internal channel resources for data exchange. This method must be called
         * always on first access to the channel.
         *
         * @throws IOException If I/O related exception occurs during communication with device.
         */
        public void open() throws IOException {
            // Locks the adapter, so the command and its response form one exchange.
            synchronized (ProtocolAdapter.this) {
                writePacket(mChannel, COMMAND_OPEN);
                readPacket(mChannel);
            }
        }

        /**
         * Close the internal channel resources.
         *
         * @throws IOException If I/O related exception occurs during communication with device.
         */
        public void close() throws IOException {
            synchronized (ProtocolAdapter.this) {
                writePacket(mChannel, COMMAND_CLOSE);
                readPacket(mChannel);
            }
        }

        /**
         * Set communication parameters of the channel port.
         *
         * @param speed The port speed.
         * @param flow  The flow setting.
         * @throws IOException If I/O related exception occurs during communication with device.
         */
        public void setChannel(int speed, int flow) throws IOException {
            // Only the low 8 bits of speed and flow are sent.
            byte[] dataBuffer = new byte[]{(byte) speed, (byte) flow};

            synchronized (ProtocolAdapter.this) {
                writePacket(mChannel, COMMAND_SET_PORT, dataBuffer, 0, dataBuffer.length);
                readPacket(mChannel);
            }
        }

        /**
         * Set the state of LED. The mode can be 0..2, other values only read the response.
         *
         * @param mode The LED light mode.
         * @throws IOException If I/O related exception occurs during communication with device.
         */
        public void setLedMode(int mode) throws IOException {
            synchronized (ProtocolAdapter.this) {
                // Mode 0 sends code 0x06, mode 1 sends 0x05 with payload byte 1, and mode 2 sends
                // 0x05 with no payload. Any other mode sends nothing but still waits for a packet
                // on this channel and times out after DEFAULT_TIMEOUT if none arrives.
                switch (mode) {
                    case 0:
                        writePacket(mChannel, 0x06);
                        break;

                    case 1:
                        writePacket(mChannel, 0x05, new byte[]{1});
                        break;

                    case 2:
                        writePacket(mChannel, 0x05);
                        break;
                }
                readPacket(mChannel);
            }
        }

        /**
         * Get the status bytes of the communication channel.
         *
         * @return the status of communication channel.
         * @throws IOException If I/O related exception occurs during communication with device.
         */
        public byte[] getStatus() throws IOException {
            synchronized (ProtocolAdapter.this) {
                writePacket(mChannel, COMMAND_GET_STATUS);
                return readPacket(mChannel);
            }
        }

        /**
         * Suspend communication channel.
         */
        public void suspend() {
            // Checked only by input streams created from this Channel object. getChannel() returns
            // a new object on every call, so suspending one leaves the others running, and output
            // is unaffected.
            mSuspended = true;
        }

        /**
         * Resume communication channel.
         */
        public void resume() {
            mSuspended = false;
        }

        /**
         * Return a new input stream compatible with Java API which reads data from this channel.
         */
        public InputStream getInputStream() {
            return new InputStream() {
                // Sized DATA_SIZE; readFromChannel throws if a response payload is larger than
                // this.
                private final byte[] mBuffer = new byte[DATA_SIZE];

                private int mOffset = 0;
                private int mLength = 0;
                private IOException mIOException;

                /**
                 * {@inheritDoc}
                 */
                @Override
                public synchronized int available() throws IOException {
                    // Raise the last exception
                    if (mIOException != null) {
                        throw mIOException;
                    }

                    // A new block is fetched only when the current one is used up. While suspended
                    // this returns 0 without contacting the device, so read() keeps polling until
                    // resumed.
                    if (mLength == 0) {
                        try {
                            mOffset = 0;
                            if (!mSuspended) {
                                // Load data from channel
                                mLength = readFromChannel(mChannel, mBuffer, 0, mBuffer.length);
                            }
                        } catch (IOException e) {
                            // Raise any I/O related exception
                            mIOException = e;
                            throw e;
                        }
                    }

                    return mLength;
                }

                private void delay() {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public synchronized int read(byte[] b, int off, int len) throws IOException {
                    // Block if needed
                    while (available() == 0) {
                        delay();
                    }

                    int chunkSize = Math.min(mLength, len);
                    System.arraycopy(mBuffer, mOffset, b, off, chunkSize);

                    mOffset += chunkSize;
                    mLength -= chunkSize;

                    return chunkSize;
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public synchronized int read(byte[] buffer) throws IOException {
                    return read(buffer, 0, buffer.length);
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public synchronized int read() throws IOException {
                    byte[] buffer = new byte[1];
                    int size = read(buffer);
                    if (size != 1) {
                        throw new RuntimeException();
                    }

                    return buffer[0] & 0xFF;
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void close() {
                    // Further access raises an exception
                    if (mIOException == null) {
                        mIOException = new IOException("The stream is closed");
                    }
                }
            };
        }

        /**
         * Return a new output stream compatible with Java API which writes data to this channel.
         */
        public OutputStream getOutputStream() {
            return new OutputStream() {
                private IOException mIOException;

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    // Raise previously occurred exception
                    if (mIOException != null) {
                        throw mIOException;
                    }

                    try {
                        writeToChannel(mChannel, b, off, len);
                    } catch (IOException e) {
                        // Save I/O related exception
                        mIOException = e;
                        throw e;
                    }
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void write(byte[] b) throws IOException {
                    write(b, 0, b.length);
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void write(int b) throws IOException {
                    write(new byte[]{(byte) b});
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void close() {
                    // Further access raises an exception
                    if (mIOException == null) {
                        mIOException = new IOException("The stream is closed");
                    }
                }
            };
        }
    }

    /* Private constants */
    private static final int MAX_PACKET_SIZE = 2048;

    private static final int DEFAULT_TIMEOUT = 5000;
    private static final int HEADER_SIZE = 4;
    private static final int PACKET_SIZE = 2048;
    private static final int DATA_SIZE = PACKET_SIZE - HEADER_SIZE;

    public static final int CHANNEL_PRINTER = 1;

    private static final int EVENT_BARCODE = (1 << 0);
    private static final int EVENT_MSR = (1 << 1);
    private static final int EVENT_PAPER_IN = (1 << 2);
    private static final int EVENT_ENCRYPTED_MSR = (1 << 4);
    private static final int EVENT_PAPER_OUT = (1 << 5);

    public static final int CHANNEL_EMSR = 15;
    public static final int CHANNEL_UNIVERSAL_READER = 16;
    public static final int CHANNEL_RFID = 13;

    private static final int STATUS_FAILED = (1 << 0);
    private static final int STATUS_FULL = (1 << 1);
    private static final int STATUS_INVALID = (1 << 2);
    private static final int STATUS_LOW_BATTERY = (1 << 3);
    private static final int STATUS_OVERHEATED = (1 << 4);

    private static final int STATUS_NOPAPER = (1 << 5);

    private static final int COMMAND_OPEN = 0x00;
    private static final int COMMAND_CLOSE = 0x01;
    private static final int COMMAND_SEND = 0x02;
    private static final int COMMAND_REQUEST = 0x03;
    private static final int COMMAND_GET_STATUS = 0x04;
    private static final int COMMAND_SET_PORT = 0x05;
    private final InputStream mBaseInputStream;
    private final OutputStream mBaseOutputStream;
    private final byte[] mDataBuffer;
    private final boolean mProtoEnabled;
    private BarcodeListener mBarcodeListener;
    private CardListener mCardListener;
    private PrinterListener mPrinterListener;
    private boolean mLastPaperState;
    private boolean mLastBatteryState;
    private boolean mLastThermalHeadState;
    private long mLastAccessTime;
    private int mLastStatus;
    private volatile IOException mLastError;
    /**
     * Create protocol adapter which use base streams for data exchange.
     *
     * @param in  The base input stream.
     * @param out The base output stream.
     * @throws IOException If I/O related exception occurs while detecting the protocol mode.
     */
    public ProtocolAdapter(InputStream in, OutputStream out) throws IOException {
        if (in == null) {
            throw new NullPointerException("The in is null");
        }
        if (out == null) {
            throw new NullPointerException("The out is null");
        }

        mBaseInputStream = in;
        mBaseOutputStream = out;
        mDataBuffer = new byte[4096];
        mDataBufferLen = 0;
        mLastPaperState = false;
        mLastBatteryState = false;
        mLastThermalHeadState = false;
        mLastAccessTime = System.currentTimeMillis();
        // This thread is the only reader of the base input stream. It appends everything into
        // mDataBuffer, which all packet parsing and the raw stream read from. It runs until
        // mLastError is set; a failure after close() is not stored, because an error is already
        // present.
        Thread t = new Thread(() -> {
            byte[] buffer = new byte[PACKET_SIZE];
            try {
                while (mLastError == null) {
                    // Reads no more than the 4096-byte buffer has free, so no byte is dropped;
                    // while it is full, nothing is read until the buffered data is consumed.
                    int length = read(buffer, 0, Math.min(buffer.length, mDataBuffer.length - pending()));
                    if (length > 0) {
                        synchronized (mDataBuffer) {
                            length = Math.min(mDataBuffer.length - mDataBufferLen, length);
                            System.arraycopy(buffer, 0, mDataBuffer, mDataBufferLen, length);
                            mDataBufferLen += length;
                        }
                    } else {
                        delay(10);
                    }
                }
            } catch (IOException e) {
                if (mLastError == null) {
                    mLastError = e;
                }
            }
        });
        // Started before getProtocolMode(), which depends on this thread to fill mDataBuffer.
        t.start();
        mProtoEnabled = getProtocolMode();
    }

    private static boolean sDebug = false;

    public synchronized void close() {
        mLastError = new IOException("The object is closed");
        try {
            mBaseInputStream.close();
        } catch (IOException ignored) {
        }
        try {
            mBaseOutputStream.close();
        } catch (IOException ignored) {
        }
    }

    public static void setDebug(boolean f) {
        sDebug = f;
    }

    private void debug(String line) {
        if (sDebug) {
            System.out.println("<ProtocolAdapter> " + line);
        }
    }

    private void delay(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    private void debug(String info, byte[] buffer, int offset, int size) {
        if (sDebug) {
            debug(info + byteArrayToHexString(buffer, offset, size) + "(" + size + ")");
        }
    }

    private static String byteArrayToHexString(byte[] array, int offset, int size) {
        final char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

        char[] buffer = new char[size * 3];
        int offs = 0;
        for (int i = 0; i < size; i++) {
            // Two hex digits plus a space per byte. Example: {0x1F, 0xA0} gives "1F A0 ".
            buffer[offs++] = digits[(array[offset + i] >> 4) & 0x0F];
            buffer[offs++] = digits[array[offset + i] & 0x0F];
            buffer[offs++] = ' ';
        }

        return new String(buffer, 0, offs);
    }

    private void write(byte[] buffer, int offset, int length) throws IOException {
        mBaseOutputStream.write(buffer, offset, length);
        mBaseOutputStream.flush();
        debug(">> ", buffer, offset, length);
    }

    private int read(byte[] buffer, int offset, int length) throws IOException {
        int result = mBaseInputStream.read(buffer, offset, length);
        if (result < 0) {
            throw new IOException("The end of the stream is reached");
        }
        // Rejects a count larger than requested from the base stream.
        if (result > length) {
            throw new IOException("Invalid stream result " + result);
        }
        if (result > 0) {
            debug("<< ", buffer, offset, result);
        }
        return result;
    }

    private void request(int size, int timeout) throws IOException {
        long beginTime = System.currentTimeMillis();
        while (true) {
            synchronized (mDataBuffer) {
                // Polls every 10 ms. Buffered data is checked before the stored error, so bytes
                // that arrived before a failure can still be parsed.
                if (mDataBufferLen >= size) {
                    break;
                }
            }
            if (mLastError != null) {
                throw mLastError;
            }
            long currentTime = System.currentTimeMillis();
            if (beginTime + timeout < currentTime) {
                throw new IOException("Timeout");
            }
            delay(10);
        }
    }

    private int mDataBufferLen;

    private void consume(int size) {
        synchronized (mDataBuffer) {
            // Size is clamped to the buffered count. The remaining bytes are shifted to the front,
            // so index 0 is always the oldest unread byte.
            if (size > mDataBufferLen) {
                size = mDataBufferLen;
            }
            mDataBufferLen -= size;
            System.arraycopy(mDataBuffer, size, mDataBuffer, 0, mDataBufferLen);
        }
    }

    private int pending() {
        synchronized (mDataBuffer) {
            return mDataBufferLen;
        }
    }

    private boolean getProtocolMode() throws IOException {
        debug("Get protocol mode status");

        // Drains stale bytes until 50 ms pass with nothing new, so earlier output is not mistaken
        // for a reply.
        do {
            consume(MAX_PACKET_SIZE);
            delay(50);
        } while (pending() > 0);

        // An empty SEND on the printer channel is the probe. Any 4 bytes within 1500 ms (30% of
        // DEFAULT_TIMEOUT) mean protocol mode; silence or a stored error means plain mode, not a
        // failure.
        writePacket(CHANNEL_PRINTER, COMMAND_SEND);
        try {
            request(HEADER_SIZE, DEFAULT_TIMEOUT * 3 / 10);
        } catch (IOException e) {
            debug("Protocol mode is disabled");
            return false;
        }
        consume(MAX_PACKET_SIZE);
        debug("Protocol mode is enabled");
        return true;
    }

    private void raiseReadBarcode() {
        // The listener is copied to a local, so a concurrent setter cannot clear it between the
        // null check and the call. Each event is delivered on a new thread, so callbacks may
        // overlap and their order is not fixed.
        BarcodeListener l = mBarcodeListener;
        if (l != null) {
            new Thread(() -> l.onReadBarcode()).start();
        }
    }

    private void raiseReadCard(boolean encrypted) {
        CardListener l = mCardListener;
        if (l != null) {
            new Thread(() -> l.onReadCard(encrypted)).start();
        }
    }

    private void raiseBatteryStateChanged(boolean state) {
        PrinterListener l = mPrinterListener;
        // The last state is recorded only when a listener is set and the value differs. A change
        // seen while no listener is set leaves the stored state untouched.
        if (l != null && (mLastBatteryState != state)) {
            mLastBatteryState = state;
            new Thread(() -> l.onBatteryStateChanged(state)).start();
        }
    }

    private void raisePaperStateChanged(boolean state) {
        PrinterListener l = mPrinterListener;
        if (l != null && (mLastPaperState != state)) {
            mLastPaperState = state;
            new Thread(() -> l.onPaperStateChanged(state)).start();
        }
    }

    private void raiseThermalHeadStateChanged(boolean state) {
        PrinterListener l = mPrinterListener;
        if (l != null && (mLastThermalHeadState != state)) {
            mLastThermalHeadState = state;
            new Thread(() -> l.onThermalHeadStateChanged(state)).start();
        }
    }

    private void processEvent(int event) {
        if ((event & EVENT_BARCODE) != 0) {
            raiseReadBarcode();
        }

        if ((event & EVENT_MSR) != 0) {
            raiseReadCard(false);
        }

        // If both paper bits arrive in one event, paper-out is handled last, so the stored paper
        // state ends as false.
        if ((event & EVENT_PAPER_IN) != 0) {
            raisePaperStateChanged(true);
        }

        if ((event & EVENT_PAPER_OUT) != 0) {
            raisePaperStateChanged(false);
        }

        if ((event & EVENT_ENCRYPTED_MSR) != 0) {
            raiseReadCard(true);
        }
    }

    private void suspendTransmit(int delay) {
        // Sleeps only for the part of the gap still missing. Example: last access 3 ms ago with
        // delay 10 sleeps 7 ms.
        long elapsed = System.currentTimeMillis() - mLastAccessTime;
        if (elapsed < delay) {
            delay(delay - elapsed);
        }
    }

    /**
     * A packet is a 4-byte header followed by the payload. Example: channel 1, SEND, 300 data
     * bytes gives 01 02 01 2C, then the data. Only the low 16 bits of length fit the two length
     * bytes.
     */
    private void writePacket(int channel, int code, byte[] buffer, int offset, int length) throws IOException {
        byte[] packet = new byte[HEADER_SIZE + length];
        packet[0] = (byte) channel;
        packet[1] = (byte) code;
        packet[2] = (byte) (length >> 8);
        packet[3] = (byte) (length & 0xFF);
        System.arraycopy(buffer, offset, packet, HEADER_SIZE, length);
        write(packet, 0, packet.length);
    }

    private void writePacket(int channel, int code, byte[] buffer) throws IOException {
        writePacket(channel, code, buffer, 0, buffer.length);
    }

    private void writePacket(int channel, int code) throws IOException {
        writePacket(channel, code, new byte[0]);
    }

    private byte[] readPacket(int channel) throws IOException {
        while (true) {
            // Leading '+' bytes are dropped one at a time before a header is parsed, so they are
            // never taken as the start of a packet.
            if ((mDataBufferLen > 0) && (mDataBuffer[0] == '+')) {
                // Skip leading '+' bytes
                consume(1);
                continue;
            }

            // Header layout: byte 0 is the channel, with bit 0x80 set on responses; byte 1 holds
            // status bits; bytes 2-3 hold a big-endian length. This waits up to DEFAULT_TIMEOUT
            // for all 4 header bytes.
            request(HEADER_SIZE, DEFAULT_TIMEOUT);

            int packetChannel = mDataBuffer[0] & 0xFF;
            int status = mDataBuffer[1] & 0xFF;
            int length = ((mDataBuffer[2] & 0xFF) << 8) | (mDataBuffer[3] & 0xFF);
            byte[] data = EMPTY;

            // A header without bit 0x80 is an event. Its length field carries EVENT_* bits, not a
            // payload size, so no payload is read and only the 4 header bytes are consumed.
            // Example: length bytes 00 21 (bits 0 and 5) raise a barcode event and a paper-out
            // event.
            if ((packetChannel & 0x80) == 0) {
                // Event packet
                processEvent(length);
                length = 0;
            } else if (length > 0) {
                // Waits until header and payload are both buffered, then copies the payload out
                // before consume() shifts the buffer.
                request(HEADER_SIZE + length, DEFAULT_TIMEOUT);
                data = new byte[length];
                System.arraycopy(mDataBuffer, HEADER_SIZE, data, 0, data.length);
            }

            consume(HEADER_SIZE + length);

            // Clears the response bit. Responses for another channel, and events (bit 0x80 now
            // set) for the channel numbers defined here, do not match, so they are discarded and
            // the loop reads the next packet.
            packetChannel ^= 0x80;
            if (packetChannel == channel) {
                // mLastStatus is stored before the failure checks, so a failed response still
                // updates it. Only STATUS_FAILED and STATUS_INVALID throw here; STATUS_FULL is
                // left to writeToChannel. State callbacks fire only from a response on the
                // requested channel.
                mLastStatus = status;
                if ((status & STATUS_FAILED) > 0) {
                    throw new IOException("Command failed");
                }
                if ((status & STATUS_INVALID) > 0) {
                    throw new IOException("Invalid command");
                }
                raiseBatteryStateChanged((status & STATUS_LOW_BATTERY) > 0);
                raiseThermalHeadStateChanged((status & STATUS_OVERHEATED) > 0);
                raisePaperStateChanged((status & STATUS_NOPAPER) == 0);
                return data;
            }
        }
    }

    /**
     * Synchronized on the adapter, the same monitor the Channel commands lock. A packet and its
     * response are therefore never interleaved with another thread's exchange.
     */
    private synchronized void writeToChannel(int channel, byte[] buffer, int offset, int length) throws IOException {
        // Keeps at least 10 ms between channel transfers.
        suspendTransmit(10);
        while (length > 0) {
            // Chunks are at most DATA_SIZE (2044) bytes, so header plus payload never exceeds
            // PACKET_SIZE. Example: 5000 bytes go out as 2044, 2044 and 912.
            int bytesToTransfer = Math.min(length, DATA_SIZE);
            writePacket(channel, COMMAND_SEND, buffer, offset, bytesToTransfer);
            //can be written, but not saved - repeat
            readPacket(channel);
            // On STATUS_FULL the same chunk is sent again after 50 ms. offset and length advance
            // only once a chunk is accepted, so this loop waits as long as the device keeps
            // reporting full.
            if ((mLastStatus & STATUS_FULL) != 0) {
                delay(50);
                continue;
            }
            offset += bytesToTransfer;
            length -= bytesToTransfer;
        }
        mLastAccessTime = System.currentTimeMillis();
    }

    private synchronized int readFromChannel(int channel, byte[] buffer, int offset, int length) throws IOException {
        suspendTransmit(10);
        writePacket(channel, COMMAND_REQUEST);
        // The whole response payload is returned in one piece; a payload longer than length raises
        // an IOException instead of being split.
        byte[] response = readPacket(channel);
        if (response.length > length) {
            throw new IOException("Insufficient buffer size");
        }
        mLastAccessTime = System.currentTimeMillis();
        System.arraycopy(response, 0, buffer, offset, response.length);
        return response.length;
    }

    private static final byte[] EMPTY = {};

    /**
     * Set barcode event listener.
     *
     * @param barcodeListener the event listener or {@code null} to remove the current event
     *                        listener if any.
     */
    public void setBarcodeListener(BarcodeListener barcodeListener) {
        mBarcodeListener = barcodeListener;
    }

    /**
     * Set magnetic card event listener.
     *
     * @param cardListener the event listener or {@code null} to remove the current event listener
     *                     if any.
     */
    public void setCardListener(CardListener cardListener) {
        mCardListener = cardListener;
    }

    /**
     * Set printer event listener.
     *
     * @param printerListener the event listener or {@code null} to remove the current event
     *                        listener if any.
     */
    public void setPrinterListener(PrinterListener printerListener) {
        mPrinterListener = printerListener;
    }

    /**
     * Return {@code true} if protocol mode is enabled.
     *
     * @return {@code true} if protocol mode is enabled, otherwise {@code false}.
     */
    public boolean isProtocolEnabled() {
        return mProtoEnabled;
    }

    /**
     * Return the channel object by its identifier.
     *
     * @param channel the channel identifier.
     * @return Channel object.
     */
    public Channel getChannel(int channel) {
        // Channels exist only when protocol mode was detected at construction; otherwise an
        // IllegalAccessError is thrown.
        if (!isProtocolEnabled()) {
            throw new IllegalAccessError("Protocol mode is not supported");
        }

        return new Channel(channel);
    }

    private InputStream mRawInputStream;

    /**
     * Return the raw input stream. Note, we recommend to use {@link Channel#getInputStream()}
     * instead.
     */
    public InputStream getRawInputStream() {
        if (mRawInputStream == null) {
            // Reads straight from the shared buffer, so bytes taken here are no longer seen by
            // readPacket. Created once and then reused.
            mRawInputStream = new InputStream() {
                @Override
                public int available() throws IOException {
                    if (mLastError != null) {
                        throw mLastError;
                    }
                    return pending();
                }

                @Override
                public int read() throws IOException {
                    byte[] buffer = new byte[1];
                    if (read(buffer) != 1) {
                        throw new RuntimeException();
                    }
                    return buffer[0] & 0xFF;
                }

                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    int size;
                    while ((size = available()) == 0) {
                        if (mLastError != null) {
                            throw mLastError;
                        }
                        delay(10);
                    }
                    length = Math.min(length, size);
                    System.arraycopy(mDataBuffer, 0, buffer, offset, length);
                    consume(length);
                    return length;
                }

                @Override
                public int read(byte[] buffer) throws IOException {
                    return read(buffer, 0, buffer.length);
                }

                @Override
                public void close() throws IOException {
                    mBaseInputStream.close();
                }
            };
        }
        return mRawInputStream;
    }

    private OutputStream mRawOutputStream;

    /**
     * Return the raw output stream. Note, we recommend to use {@link Channel#getOutputStream()}
     * instead.
     */
    public OutputStream getRawOutputStream() {
        if (mRawOutputStream == null) {
            mRawOutputStream = mBaseOutputStream;
        }
        return mRawOutputStream;
    }
}
