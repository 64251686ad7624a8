package com.mirivo.universalreader;

import com.mirivo.smartcard.AnswerToReset;
import com.mirivo.smartcard.ResponseAPDU;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The UniversalReader class represents an object for control and read data from a
 * variety of different embedded readers(BARCODE, TOUCHSCREEN, SMARTCARD, GSM,MIFARE ect...)
 */
public final class UniversalReader
{
    /** The size in bytes of the packet array header. */
    private static final int PACKET_HEADER_SIZE = 4;

    /** The maximum size of the packet array. (Including the header) */
    private static final int PACKET_MAX_SIZE = 0x800;

    /** Default communication I/O time in milliseconds. */
    private static final int IO_TIME = 5000;

    /** Default barcode I/O time in milliseconds. */
    private static final int BARCODE_IO_TIME = 6000;

    /** The first byte in the status array indicates ERROR. */
    private static final int STATUS_ERROR = 0x01;

    /** The first byte in the status array indicates PRESSED. */
    private static final int STATUS_PRESSED = 0x02;

    /** The first byte in the status array indicates AUTO. */
    private static final int STATUS_AUTO = 0x04;

    /** The first byte in the status array indicates MULTI FRAME. */
    private static final int STATUS_MULTI_FRAME = 0x08;

    /** The COMMAND_IDENTIFICATION represents the identification request. */
    private static final int COMMAND_IDENTIFICATION = 0x01;

    /** The COMMAND_POWER represents the power request. */
    private static final int COMMAND_POWER = 0x02;

    /** The COMMAND_SMARTCARD represents the smartcard availability request. */
    private static final int COMMAND_SMARTCARD_AVAILABLE = 0x03;

    /** The COMMAND_SMARTCARD represents the get status request. */
    private static final int COMMAND_GET_STATUS = 0x05;

    /** The COMMAND_SMARTCARD represents the smartcard select request. */
    private static final int COMMAND_SMARTCARD_SELECT = 0x06;

    /** The COMMAND_SMARTCARD represents the smartcard reset request. */
    private static final int COMMAND_SMARTCARD_RESET = 0x10;

    /** The COMMAND_SMARTCARD represents the outgoing command APDU request. */
    private static final int COMMAND_SMARTCARD_APDU_OUT = 0x11;

    /** The COMMAND_SMARTCARD represents the incoming command APDU request. */
    private static final int COMMAND_SMARTCARD_APDU_IN = 0x12;

    /** The COMMAND_SMARTCARD represents the a command APDU transmits to a smart card request. */
    private static final int COMMAND_SMARTCARD_C_APDU = 0x13;

    /** The COMMAND_BARCODE represents the barcode reader request. */
    private static final int COMMAND_BARCODE_READ = 0x21;

    /** The COMMAND_TOUCHSCREEN represents the get touchscreen events. */
    private static final int COMMAND_TOUCHSCREEN_GET_COORDINATES = 0x31;

    /** The COMMAND_MIFARE represents the Mifare request. */
    private static final int COMMAND_MIFARE = 0x39;

    /** The COMMAND_CAPABILITIES represents the capabilities request. */
    private static final int COMMAND_CAPABILITIES = 0xFE;

    /** No error. */
    public static final int ERROR_0K = 0x00;

    /** The error if invalid command. */
    public static final int ERROR_INVALID = 0x01;

    /** The error if command not permitted. */
    public static final int ERROR_NOTPERMITTED = 0x02;

    /** The error if no card error (the card was not inserted or removed from the slot). */
    public static final int ERROR_CARD = 0x03;

    /** The error if data syntax error. */
    public static final int ERROR_SYNTAX = 0x04;

    /** The error if no responce error. */
    public static final int ERROR_NORESPONCE = 0x05;

    /** The error if no data error. */
    public static final int ERROR_NODATA = 0x06;

    /** The error if barcode reader error. */
    public static final int ERROR_BARCODE = 0x10;

    /** The error if barcode reader : no data error. */
    public static final int ERROR_BARCODE_NODATA = 0x11;

    /** The error if barcode reader: invalid data error. */
    public static final int ERROR_BARCODE_INVALID = 0x12;

    /** The error if barcode reader: barcode is not present. */
    public static final int ERROR_BARCODE_NOTPRESENT = 0x13;

    /**
     * Mifare status bytes are sign-extended when reported. A status of 0xFF arrives as -1
     * (TIMEOUT) and 0xF2 as -14 (VALUE).
     */
    public static final int ERROR_MIFARE_TIMEOUT = -1;
    public static final int ERROR_MIFARE_COLLISION = -2;
    public static final int ERROR_MIFARE_PARITY = -3;
    public static final int ERROR_MIFARE_FRAME = -4;
    public static final int ERROR_MIFARE_CRC = -5;
    public static final int ERROR_MIFARE_FIFO = -6;
    public static final int ERROR_MIFARE_EEPROM = -7;
    public static final int ERROR_MIFARE_KEY = -8;
    public static final int ERROR_MIFARE_GENERIC = -9;
    public static final int ERROR_MIFARE_AUTHENTICATION = -10;
    public static final int ERROR_MIFARE_CODE = -11;
    public static final int ERROR_MIFARE_BIT = -12;
    public static final int ERROR_MIFARE_ACCESS = -13;
    public static final int ERROR_MIFARE_VALUE = -14;

    /** Indicates the hardware supports the barcode reader. */
    public static final int CAPABILITY_BARCODE = 0x00000004;

    /** Indicates the hardware supports the smart card reader. */
    public static final int CAPABILITY_SMARTCARD = 0x00000002;

    /** Indicates the hardware supports the power button. */
    public static final int CAPABILITY_BUTTON = 0x00000040;

    /** Indicates the hardware supports the touchscreen. */
    public static final int CAPABILITY_TOUCHSCREEN = 0x00000008;

    /** Indicates the hardware supports the debug traffic. */
    public static final int CAPABILITY_DEBUG = 0x00000001;

    /** Indicates the hardware supports the GSM/GPRS. */
    public static final int CAPABILITY_GSM = 0x00000010;

    /** Indicates the hardware supports the Mifare. */
    public static final int CAPABILITY_MIFARE = 0x00000020;

    /** Indicates the hardware supports the two-dimension LCD(2x16). */
    public static final int CAPABILITY_LCD2X16 = 0x00000080;

    /** Indicates the hardware supports the firmware installer. */
    public static final int CAPABILITY_FIRMWARE = 0x00000100;

    /** Indicates the hardware supports the magnetic card reader. */
    public static final int CAPABILITY_MAGNETIC = 0x00000200;

    /** Indicates the hardware supports the EV15 capability. */
    public static final int CAPABILITY_EV15 = 0x00000400;

    /**
     * Indicate the button mode is disable. Button have no control on the
     * device.
     */
    public static final int BUTTON_MODE_NONE = 0;

    /**
     * Indicate the button mode is barcode. Pressing or releasing a button
     * initiates or halts a barcode scanning option.
     */
    public static final int BUTTON_MODE_BARCODE = 1;

    /**
     * Indicate the button mode is status. The button is get status at the end
     * of all requests including all data transfers and can be queried in
     * real-time.
     */
    public static final int BUTTON_MODE_STATUS = 2;

    /**
     * Defines a barcode listener.
     */
    public interface BarcodeListener
    {
        /**
         * This event is called when a barcode has been scanned.
         *
         * @param code The barcode type.
         * @param data The barcode data.
         */
        public void onReadBarcode(int code, byte[] data);
    }

    /** The interface for a magnetic card event listener. */
    public interface CardListener
    {
        /**
         * Thrown when a card is swiped in the slot.
         *
         * @param encrypted true if the card data is encrypted. The current implementation always passes false.
         */
        public void onReadCard(boolean encrypted);
    }

    /** The interface for a button press event listener. */
    public interface ButtonListener
    {
        /**
         * Thrown when a button state has been changed.
         *
         * @param pressed true if button is pressed;
         */
        public void OnButtonStateChanged(boolean pressed);
    }

    /** The interface for a connection listener. */
    public interface ConnectionListener
    {
        /**
         * Thrown when the connection is terminated.
         *
         * The library raises this event when the physical connection is
         * terminated and cannot continue to exchange data over the established
         * connection.
         */
        public void onDisconnect();
    }

    /** The wrapper for an input or output streams. */
    private final InputStream mBaseInputStream;
    /**
     * Both streams are closed by close(), and a failure while closing either one is ignored.
     */
    private final OutputStream mBaseOutputStream;

    /** The buffer contains the last exception. */
    private IOException mLastError;

    /** A buffer holding the received response packets. */
    private final byte[] mDataBuffer;
    /**
     * Counts queued bytes, headers included, and only whole packets are queued. It is changed only
     * under the mDataBuffer lock.
     */
    private int mDataBufferLength;

    /** The communication I/O time in milliseconds. */
    private int mIOTime = IO_TIME;

    /** The barcode reader I/O time in milliseconds. */
    private int mBarcodeIOTime = BARCODE_IO_TIME;

    /** The listeners for events. */
    private BarcodeListener mBarcodeListener;
    /**
     * Listeners may be null or replaced at any time; each event reads its field once.
     */
    private CardListener mCardListener;
    private ButtonListener mButtonListener;
    private ConnectionListener mConnListener;

    /** Holds the last 8-bit status. */
    private int mLastStatusByte1;
    /**
     * Second status byte of the last frame received; it is the error code when the ERROR bit is
     * set.
     */
    private int mLastStatusByte2;

    /** Indicates if debugging is turned on */
    private static boolean sDebug = false;

    /**
     * Initializes a new class instance with a specified low level communication
     * streams and starts the thread reading from the device.
     *
     * @param in
     *            a stream for reading from the device
     * @param out
     *            a stream for writing to the device
     */
    public UniversalReader(InputStream in, OutputStream out)
    {
        // Null streams are rejected before any thread is started.
        if (in == null)
        {
            throw new NullPointerException("The in is null.");
        }
        else
        {
            mBaseInputStream = in;
        }

        if (out == null)
        {
            throw new NullPointerException("The out is null.");
        }
        else
        {
            mBaseOutputStream = out;
        }


        // Initialize data buffers
        mDataBuffer = new byte[PACKET_MAX_SIZE * 8];

        // Start input thread
        Thread t = new Thread(()-> readDataThreadProc());
        // The thread starts only after both streams and the receive queue are assigned, since it
        // uses them at once. Thread.start makes those writes visible to it. It inherits daemon
        // status from the calling thread.
        t.start();
    }

    /**
     * Closes this UniversalReader object and releases any system resources
     * associated with it.
     *
     */
    public synchronized void close()
    {
        // Mark the object as closed so the reading thread stops
        mLastError = new IOException("The object is closed");

        // Close input stream
        try {
            // Closing the input stream is what usually ends a read blocked in the reader thread.
            // The flag set just before keeps that thread from recording the resulting exception.
            if (mBaseInputStream != null)
                mBaseInputStream.close();
        }
        catch(IOException e) {
            // Nothing
        }

        // Close output stream
        try {
            if (mBaseOutputStream != null)
                mBaseOutputStream.close();
        }
        catch(IOException e) {
            // Nothing
        }
    }

    /**
     * Enables the debug mode.
     *
     * @param on true if the debug mode is required or false otherwise.
     */
    public static void setDebug(boolean on)
    {
        sDebug = on;
    }

    /**
     * The method converts the binary data in a string as hexadecimal characters.
     *
     * @param data  the data
     * @param offset the start offset in the data
     * @param length the number of bytes to represent
     * @return a hexadecimal string
     */
    private static String byteArrayToHexString(byte[] data, int offset, int length)
    {
        final char[] hex = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        // Each byte takes three chars, two hex digits and a space, so {0x1F, 0xA0} becomes "1F A0
        // " with a trailing space.
        char[] buf = new char[length * 3];
        int offs = 0;

        for (int i = 0; i < length; i++)
        {
            // The mask after the shift is needed because the byte is sign-extended; without it,
            // 0xA0 >> 4 would be a negative index.
            buf[offs++] = hex[(data[offset + i] >> 4) & 0x0F];
            buf[offs++] = hex[data[offset + i] & 0x0F];
            buf[offs++] = ' ';
        }

        return new String(buf, 0, offs);
    }

    /**
     * Prints message to the standard output stream.
     *
     * @param text the message which will be printed
     */
    private void debug(String text)
    {
        if (sDebug)
        {
            System.out.println(text);
        }
    }

    /**
     * Prints message to the standard output stream.
     *
     * @param text    a text message to be printed.
     * @param buffer  is a byte array message to be printed.
     * @param offset  is the initial offset in this <tt>byte</tt> array.
     * @param count   is the number of <tt>bytes</tt> to be printed.
     */
    private void debug(String text, byte[] buffer, int offset, int count)
    {
        if (sDebug)
        {
            // The output is the prefix, the hex dump and the byte count in parentheses, as in
            // "<UniversalReader> >> 1F A0 (2)". It is only built while debugging is on.
            debug(text + byteArrayToHexString(buffer, offset, count) + "(" + count + ")");
        }
    }

    /**
     * Causes the running thread to sleep for the specified number of milliseconds.
     *
     * @param ms The time to sleep in milliseconds
     */
    private void delay(long ms)
    {
        try
        {
            // An interrupt is swallowed, and because sleep clears the interrupt status when it
            // throws, callers cannot see it.
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            // Nothing
        }
    }

    /**
     * Writes data to the underlying output stream as a sequence of bytes. The
     * data will be flushed immediately.
     *
     * @param b       the data buffer
     * @param offset  the start offset in the data
     * @param length  the number of bytes to write
     * @throws IOException if an error occurs
     */
    private void write(byte[] b, int offset, int length) throws IOException
    {
        mBaseOutputStream.write(b, offset, length);
        // Flushing on each write keeps a command from sitting in a buffered stream while its
        // answer is awaited.
        mBaseOutputStream.flush();

        debug("<UniversalReader> >> ", b, offset, length);
    }

    /**
     * Reads data from the underlying input buffer to the specified buffer.
     *
     * @param buffer the buffer into which the data is read.
     * @param offset the start offset in the destination <code>buffer</code>
     * @param length the maximum number of bytes to read.
     * @return The total number of bytes read into the buffer.
     * @throws IOException if an error occurs or the end of the stream has been reached
     */
    private int read(byte[] buffer, int offset, int length) throws IOException
    {
        // This may return fewer bytes than asked, or none; the reader thread adds up the counts.
        int n = mBaseInputStream.read(buffer, offset, length);

        // End of stream becomes an IOException, which ends the reader thread and raises the
        // disconnect event.
        if (n == -1)
        {
            throw new IOException("The end of the stream is reached");
        }

        if (n > 0)
        {
            debug("<UniversalReader> << ", buffer, offset, n);
        }

        return n;
    }

    /**
     * Handles barcode readed event.
     *
     * @param type the barcode type
     * @param barcode the barcode byte, not string.
     */
    private void raiseReadBarcode(int type, byte[] barcode)
    {
        // The field is read once into a local, so a listener cleared by another thread between the
        // check and the call is never invoked as null. Each event runs on a new thread, so the
        // reader thread never waits on listener code, and the order in which events are delivered
        // is not guaranteed.
        BarcodeListener l = mBarcodeListener;

        if (l != null)
        {
            new Thread(()->l.onReadBarcode(type, barcode)).start();
        }
    }


    /**
     * Handles card event.
     *
     * @param encrypted true if the card data is encrypted.
     */
    private void raiseReadCard(boolean encrypted)
    {
        // Same pattern as raiseReadBarcode: take the field once, then call it on a new thread.
        CardListener l = mCardListener;

        if (l != null)
        {
            new Thread(() -> l.onReadCard(encrypted)).start();
        }
    }

    /**
     * Handles button state changed event.
     *
     * @param pressed true if the button is pressed.
     */
    private void raiseButtonStateChanged(boolean pressed)
    {
        // Same pattern as raiseReadBarcode: take the field once, then call it on a new thread.
        ButtonListener l = mButtonListener;

        if (l != null)
        {
            new Thread(()-> l.OnButtonStateChanged(pressed)).start();
        }
    }

    /**
     * Handles disconnect event.
     *
     */
    private void raiseDisconnect()
    {
        // Same pattern as raiseReadBarcode: take the field once, then call it on a new thread.
        ConnectionListener l = mConnListener;

        if (l != null)
        {
            new Thread(()-> l.onDisconnect()).start();
        }
    }

    /**
     * Routine method for reading received data.
     */
    private void readDataThreadProc()
    {
        byte[] buffer = new byte[PACKET_MAX_SIZE];
        int length = 0;

        try
        {
            // mLastError doubles as the stop flag. close() sets it, and the loop ends at its next
            // check, after the current read returns.
            while (mLastError == null)
            {
                length += read(buffer, length, buffer.length - length);

                // Each packet is a 4-byte header followed by the payload. The header holds status
                // byte 1, status byte 2, and the payload length as high byte then low byte. This
                // loop peels off as many whole packets as the buffer holds.
                while (length >= PACKET_HEADER_SIZE)
                {
                    // The length is unsigned big-endian, so header bytes 0x01 0x2C mean a 300-byte
                    // payload and a 304-byte packet.
                    int size = ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);

                    // A length that could never fit the 0x800-byte receive buffer means the stream
                    // is out of step. For example, 0x07FD gives 2045 + 4 = 2049 bytes. Every byte
                    // received so far is dropped instead of waiting forever for the rest.
                    if ((PACKET_HEADER_SIZE + size) > buffer.length)
                    {
                        // The packet size is invalid. Reset the received data.
                        length = 0;
                        break;
                    }

                    // A partial packet stays at the front of the buffer, and the next read appends
                    // after it.
                    if (length < (PACKET_HEADER_SIZE + size))
                    {
                        // The packet is not fully received yet
                        break;
                    }

                    // Packets with the AUTO bit are unsolicited device events and never enter the
                    // response queue. A command waiting in response() therefore cannot take one as
                    // its answer.
                    if ((buffer[0] & STATUS_AUTO) != 0)
                    {
                        processEvent(buffer, PACKET_HEADER_SIZE + size);
                    }
                    else
                    {
                        // Move the packet to the buffer
                        synchronized(mDataBuffer)
                        {
                            // If the new packet would not fit the 16384-byte queue, all queued
                            // packets are discarded and the new one is stored at the start. Any
                            // earlier frames of a pending answer are lost.
                            if (mDataBufferLength + PACKET_HEADER_SIZE + size > mDataBuffer.length)
                            {
                                // The buffer is over flowing. Reset the received data.
                                mDataBufferLength = 0;
                            }

                            // Move the packet to the buffer
                            System.arraycopy(buffer, 0, mDataBuffer, mDataBufferLength,
                                PACKET_HEADER_SIZE + size);
                            mDataBufferLength += PACKET_HEADER_SIZE + size;
                        }
                    }

                    // Shift the unconsumed bytes down so the next header always starts at index 0.
                    length -= (PACKET_HEADER_SIZE + size);
                    System.arraycopy(buffer, (PACKET_HEADER_SIZE + size), buffer, 0, length);
                }

                // Short pause between reads; an interrupt during it is ignored.
                delay(10);
            }
        }
        catch (IOException e)
        {
            // The first error is kept. After close(), the stored error stays "The object is
            // closed" rather than the exception caused by reading a closed stream.
            if (mLastError == null)
            {
                mLastError = e;
            }
        }
        finally
        {
            // This runs on every exit of the reader thread, including one caused by close(). The
            // connection listener is told each time.
            raiseDisconnect();
        }
    }

    /**
     * Processes events.
     *
     * @param buffer the data array.
     * @param length the number of bytes to process
     */
    private void processEvent(byte[] buffer, int length)
    {
        int sb1 = (buffer[0] & 0xFF);
        int sb2 = (buffer[1] & 0xFF);

        // Status byte 2 selects the event kind. Values other than 0x00 and 0x82 are dropped
        // without notice.
        switch (sb2)
        {
            case 0x00:
                // A payload marks a barcode: its first byte is the type and the rest is the data.
                // A 10-byte packet (4 header bytes, a type byte and 5 data bytes) yields a 5-byte
                // barcode.
                if (length > PACKET_HEADER_SIZE)
                {
                    int type = (buffer[4] & 0xFF);
                    byte[] barcode = new byte[length - PACKET_HEADER_SIZE - 1];

                    System.arraycopy(buffer, 5, barcode, 0, barcode.length);
                    raiseReadBarcode(type, barcode);
                }
                else
                {
                    // A header-only packet reports the button through the PRESSED bit of status
                    // byte 1. It does not update the status that isButtonPressed(false) reads.
                    raiseButtonStateChanged((sb1 & STATUS_PRESSED) != 0);
                }
                break;

            case 0x82:
                raiseReadCard(false);
                break;
        }
    }

    /**
     * The method flushes the data input buffer.
     */
    private void clear()
    {
        synchronized(mDataBuffer)
        {
            // Drops every queued packet, whether or not it was part of a finished answer.
            mDataBufferLength = 0;
        }
    }

    /**
     * Sends a request to a device with the specified parameters.
     *
     * @param command the command code
     * @param data    the command parameters
     * @throws IOException
     */
    private void request(int command, byte[] data) throws IOException
    {
        // The header is the command code, a zero byte, and the payload length big-endian. A 2-byte
        // payload gives length bytes 0x00 0x02 and a 6-byte packet.
        byte[] buffer = new byte[PACKET_HEADER_SIZE + data.length];

        // The payload may be at most 0x800 - 4 = 2044 bytes, so the whole packet fits
        // PACKET_MAX_SIZE.
        if (data.length > PACKET_MAX_SIZE - PACKET_HEADER_SIZE)
        {
            throw new IllegalArgumentException("Invalid packet size");
        }

        buffer[0] = (byte) command;
        buffer[1] = 0x00;
        buffer[2] = (byte) ((data.length) >> 8);
        buffer[3] = (byte) (data.length);
        System.arraycopy(data, 0, buffer, PACKET_HEADER_SIZE, data.length);

        write(buffer, 0, buffer.length);
    }

    /**
     * Gets a response from a device.
     *
     * @param timeout the request timeout
     * @return the responce an array of bytes
     * @throws IOException
     */
    private byte[] response(int timeout) throws IOException
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(PACKET_MAX_SIZE);
        long deadline = System.currentTimeMillis() + timeout;

        while (true)
        {
            // Frames are taken from the front of the queue in arrival order. Because executeCmd
            // clears the queue before sending, the first frame taken belongs to the current
            // request.
            if (mDataBufferLength > 0)
            {
                synchronized(mDataBuffer)
                {
                    // Every frame overwrites both status bytes, so after a multi-frame answer they
                    // hold the status of the last frame.
                    mLastStatusByte1 = (mDataBuffer[0] & 0xFF);
                    mLastStatusByte2 = (mDataBuffer[1] & 0xFF);

                    int size = ((mDataBuffer[2] & 0xFF) << 8) | (mDataBuffer[3] & 0xFF);

                    // The payload of each frame is appended. Three frames of 100, 100 and 40 bytes
                    // return one 240-byte array.
                    buffer.write(mDataBuffer, PACKET_HEADER_SIZE, size);

                    mDataBufferLength -= PACKET_HEADER_SIZE + size;
                    System.arraycopy(mDataBuffer, PACKET_HEADER_SIZE + size, mDataBuffer, 0,
                        mDataBufferLength);

                    // continue skips the break and waits for the next frame. The timeout still
                    // counts from the start of the call, so all frames together must arrive within
                    // it.
                    if ((mLastStatusByte1 & STATUS_MULTI_FRAME) != 0)
                    {
                        // More frames follow
                        continue;
                    }
                }

                break;
            }

            // The timeout is checked only while no frame is queued. It surfaces as an IOException,
            // not a UniversalReaderException.
            if (deadline < System.currentTimeMillis())
            {
                throw new IOException("Timeout");
            }

            delay(10);
        }

        return buffer.toByteArray();
    }

    /**
     * Sends a request and gets a response to/from a device with the specified parameters and timeout value.
     *
     * @param command the command code
     * @param data    the command parameters
     * @param timeout Specifies the timeout value, in milliseconds.
     * @return the new processed message from a device
     * @throws UniversalReaderException
     * @throws IOException
     */
    private synchronized byte[] executeCmd(int command, byte[] data, int timeout) throws UniversalReaderException, IOException
    {
        // This is synchronized on the reader, so one request/response exchange runs at a time; the
        // other two overloads end here.
        byte[] responce;

        // Cleanup data input buffer
        clear();

        // Send request
        request(command, data);

        // Get answer
        responce = response(timeout);

        // Check  message status
        if ((mLastStatusByte1 & STATUS_ERROR) != 0)
        {
            // The error code is status byte 2 as an unsigned value from 0 to 255, to be compared
            // with the ERROR_ constants such as ERROR_CARD.
            throw new UniversalReaderException(mLastStatusByte2);
        }

        return responce;
    }

    /**
     * Sends a request and gets a response to/from a device with the specified parameters and the default timeout.
     *
     * @param command the command code
     * @param data    the command parameters
     * @return the new processed message from a device
     * @throws UniversalReaderException
     * @throws IOException
     */
    private synchronized byte[] executeCmd(int command, byte[] data) throws UniversalReaderException, IOException
    {
        return executeCmd(command, data, mIOTime);
    }

    /**
     * Sends a request without parameters and gets a response to/from a device.
     *
     * @param command the command code
     * @return the new processed message from a device
     * @throws UniversalReaderException
     * @throws IOException
     */
    private synchronized byte[] executeCmd(int command) throws UniversalReaderException, IOException
    {
        return executeCmd(command, new byte[0]);
    }

    /**
     * Returns the package IO time in milliseconds.
     *
     * @return The package IO time in milliseconds.
     */
    public int getIOTime()
    {
        return mIOTime;
    }

    /**
     * Sets the package IO time in milliseconds.
     *
     * This method sets the package IO time in milliseconds. The default value
     * of the package IO time is 5000 ms.
     *
     * @param ms
     *            The package IO time in milliseconds.
     */
    public void setIOTime(int ms)
    {
        // Used by every command except the barcode read, and per APDU in batched transmit. There
        // is no range check: a value of 0 or less fails at the first check unless a frame is
        // already queued.
        mIOTime = ms;
    }

    /**
     * Returns the barcode reader package IO time in milliseconds.
     *
     * @return The package IO time in milliseconds.
     */
    public int getBarcodeIOTime()
    {
        return mBarcodeIOTime;
    }

    /**
     * Sets the barcode reader package IO time in milliseconds.
     *
     * This method sets the barcode reader package IO time in milliseconds. The default value
     * of the barcode reader package IO time is 6000 ms.
     *
     * @param ms
     *            The package IO time in milliseconds.
     */
    public void setBarcodeIOTime(int ms)
    {
        // Only BarcodeReader.read() uses this value.
        mBarcodeIOTime = ms;
    }

    /**
     * Sets a new bar code listener.
     *
     * @param listener the bar code listener.
     */
    public void setBarcodeListener(BarcodeListener listener)
    {
        mBarcodeListener = listener;
    }

    /**
     * Sets a new card listener.
     *
     * @param listener the card listener.
     */
    public void setCardListener(CardListener listener)
    {
        mCardListener = listener;
    }

    /**
     * Sets a new button listener.
     *
     * @param listener the button listener.
     */
    public void setButtonListener(ButtonListener listener)
    {
        mButtonListener = listener;
    }

    /**
     * Sets a new connection listener.
     *
     * @param listener the connection listener.
     */
    public void setConnectionListener(ConnectionListener listener)
    {
        mConnListener = listener;
    }

    /**
     * Enables the state or disabled the state of the reading magnetic card.
     *
     * @param enable true to enable the magnetic card reader.
     */
    public void enableMagneticCardReader(boolean enable) throws UniversalReaderException, IOException
    {
        byte[] buffer = new byte[] {
            0x01,
            (byte) (enable ? 0x01 : 0x00),
        };

        // Command 0x49 is shared with readTrackData and the event switch; only the subfunction
        // byte tells them apart.
        executeCmd(0x49, buffer);
    }

    /**
     * Enables the state or disabled the state of the reading magnetic card events.
     *
     * @param enable true to enable the magnetic card reader events.
     */
    public void enableMagneticCardReaderEvents(boolean enable) throws UniversalReaderException, IOException
    {
        byte[] buffer = new byte[] {
            0x05,
            (byte) (enable ? 0x01 : 0x00),
        };

        // Same command as enableMagneticCardReader, with subfunction 0x05.
        executeCmd(0x49, buffer);
    }

    /**
     * Sets a button mode.
     *
     * @param mode the button mode.
     *
     * @throws UniversalReaderException
     * @throws IOException
     */
    public void setButton(int mode) throws UniversalReaderException, IOException
    {
        // Subfunction 0x08 of COMMAND_POWER. mode is one of the BUTTON_MODE_ values, and only its
        // low byte is sent.
        executeCmd(COMMAND_POWER, new byte[] {0x08, (byte) mode});
    }

    /**
     * Reads magnetic card specified track data.
     *
     * @param track the track number
     *
     * @throws UniversalReaderException
     * @throws IOException
     */
    public byte[] readTrackData(int track) throws UniversalReaderException, IOException
           {
        // Only the low byte of track is sent, and the whole payload is returned as-is.
        return executeCmd(0x49, new byte[] {0x03, (byte) track});
    }

    /**
     * Gets a device identifier.
     *
     * @return The device identifier readed from the device
     * @throws UniversalReaderException
     * @throws IOException
     */
    public String getIdentification() throws UniversalReaderException, IOException
    {
        byte[] buf = executeCmd(COMMAND_IDENTIFICATION);
        // The last two payload bytes are not part of the text, and a payload shorter than 2 bytes
        // throws. The text is decoded with the platform default charset.
        return new String(buf, 0, buf.length - 2);
    }

    /**
     * Gets button state.
     *
     * @return true if the button is pressed; otherwise, false.
     * @throws UniversalReaderException
     * @throws IOException
     */
    public boolean isButtonPressed() throws UniversalReaderException, IOException
    {
        return isButtonPressed(true);
    }

    /**
     * Gets button state.
     *
     * @param update true to request a new status from the device first.
     * @return true if the button is pressed; otherwise, false.
     * @throws UniversalReaderException
     * @throws IOException
     */
    public boolean isButtonPressed(boolean update) throws UniversalReaderException, IOException
    {
        if (update)
        {
            // Get new status
            executeCmd(COMMAND_GET_STATUS);
        }

        // With update false, this is the PRESSED bit of the last frame received by a command, not
        // one from button events.
        return (mLastStatusByte1 & STATUS_PRESSED) != 0;
    }

    /**
     * Turns the device off.
     *
     * @throws UniversalReaderException
     * @throws IOException
     */
    public void turnOff() throws UniversalReaderException, IOException
    {
        byte[] buf = {
            0x03, // The subfunction turn device off
        };
        executeCmd(COMMAND_POWER, buf);
    }

    /**
     * Sets an automatic turn off time.
     *
     * @param time the auto off time.
     *
     * @throws UniversalReaderException
     * @throws IOException
     */
    public void setAutoOff(int time) throws UniversalReaderException, IOException
    {
        // time is sent as 16-bit big-endian: 300 gives 0x01 0x2C, and values above 65535 keep only
        // their low 16 bits.
        byte[] buf = {
            0x04, // The subfunction set auto off
            (byte) (time >> 8), (byte) time
        };
        executeCmd(COMMAND_POWER, buf);
    }

    /**
     * Emits a sound signal.
     *
     * @param frequency the emits frequency in Hz.
     * @param duration the emits time in ms.
     *
     * @throws UniversalReaderException
     * @throws IOException
     */
    public void playSound(int frequency, int duration) throws UniversalReaderException, IOException
    {
        // Layout: subfunction, a zero byte, then frequency and duration, each 16-bit big-endian.
        // 1000 Hz for 200 ms gives 0x03 0xE8 0x00 0xC8.
        byte[] buf = {
            0x09, // The subfunction play sound
            0,
            (byte) (frequency >> 8), (byte) frequency, (byte) (duration >> 8), (byte) duration
        };

        executeCmd(COMMAND_POWER, buf);
    }

    /**
     * Displays the text in the two-dimension LCD.
     *
     * @param first text to be display in first row (up to 16 bytes are used).
     * @param second text to be display in second row (up to 16 bytes are used).
     *
     * @throws UniversalReaderException
     * @throws IOException
     */
    public void displayText(String first, String second) throws UniversalReaderException, IOException
    {
        // Both strings use the platform default charset, and a null argument throws
        // NullPointerException.
        byte[] buf1 = first.getBytes();
        byte[] buf2 = second.getBytes();
        // 33 bytes: the subfunction, then two fixed 16-byte rows. Shorter text leaves zero bytes;
        // longer text is cut at 16 bytes, which can split a multibyte character.
        byte[] buf = new byte[33];

        buf[0] = 0x0A; // The subfunction display text

        // Copy first line in the buffer
        for (int i = 0; (i < 16) && (i < buf1.length); i++)
        {
            buf[1 + i] = buf1[i];
        }

        // Copy second line in the buffer
        for (int i = 0; (i < 16) && (i < buf2.length); i++)
        {
            buf[17 + i] = buf2[i];
        }

        executeCmd(COMMAND_POWER, buf);
    }

    /**
     * Gets a device serial number.
     *
     * @return The device serial number readed from the device
     * @throws UniversalReaderException
     * @throws IOException
     */
    public String getSerialNumber() throws UniversalReaderException, IOException
    {
        byte[] buf = {
            0x0C, // The subfunction get serial number
        };
        buf = executeCmd(COMMAND_POWER, buf);

        StringBuilder sb = new StringBuilder(16);
        // Reading stops at the first zero byte or the end of the payload, and each byte becomes
        // one char.
        for (int i = 0; i < buf.length && buf[i] != 0; i++)
        {
            sb.append((char) buf[i]);
        }

        return sb.toString();
    }

    /**
     * Gets a device capabilities flags.
     *
     * @return A set of capabilities flags.
     * @throws UniversalReaderException
     * @throws IOException
     */
    public int getCapabilities() throws UniversalReaderException, IOException
    {
        byte[] b = executeCmd(COMMAND_CAPABILITIES, new byte[0]);

        // Four bytes big-endian form the CAPABILITY_ mask. 00 00 00 06 gives 6, which is SMARTCARD
        // plus BARCODE. Fewer than 4 bytes throws ArrayIndexOutOfBoundsException.
        return ((b[0] & 0xFF) << 24) | ((b[1]& 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }

    /**
     * The class controls the embedded barcode scanner reader.
     *
     */
    public final class BarcodeReader
    {
        /**
         * Initializes a barcode reader object.
         *
         */
        private BarcodeReader()
        {
            // Nothing
        }

        /**
         * Enables a barcode scanner laser light and wait for barcode.
         * Returns after a barcode is scanned or a timeout event occurs.
         *
         * @return the barcode data.
         * @throws UniversalReaderException
         * @throws IOException
         */
        public String read() throws UniversalReaderException, IOException
        {
            // This waits mBarcodeIOTime instead of the general IO time, because the answer comes
            // only after a scan or the device gives up.
            byte[] buf = executeCmd(COMMAND_BARCODE_READ, new byte[0], mBarcodeIOTime);

            // Decoded with the platform default charset.
            return new String(buf);
        }
    }

    /**
     * Returns an object to control the barcode reader.
     *
     * @return An object to perform barcode reader operations.
     */
    public BarcodeReader getBarcodeReader()
    {
        return new BarcodeReader();
    }

    /**
     * The class controls the embedded smart card reader.
     *
     */
    public final class SmartCardReader
    {
        /**
         * Initializes a smart card reader object.
         *
         */
        private SmartCardReader()
        {
            // Nothing
        }

        /**
         * Sets a smart card reader slot power on/off state.
         *
         * @param on true to turn on the slot power.
         * @throws UniversalReaderException
         * @throws IOException
         * @see #reset()
         */
        public void setPower(boolean on) throws UniversalReaderException, IOException
        {
            byte[] buf;

            if (on)
            {
                buf = new byte[] {0x01};
            }
            else
            {
                buf = new byte[] {0x00};
            }

            // Shares COMMAND_POWER with turnOff, setAutoOff and the other device functions. Here
            // 0x01 or 0x00 is the whole payload.
            executeCmd(COMMAND_POWER, buf);
        }

        /**
         * Reset a smart card in a slot and returns the answer to reset.
         *
         * @return The answer to reset
         * @throws UniversalReaderException
         * @throws IOException
         * @see com.mirivo.smartcard.AnswerToReset
         */
        public AnswerToReset reset() throws UniversalReaderException, IOException
        {
            byte[] buf = executeCmd(COMMAND_SMARTCARD_RESET);

            return new AnswerToReset(buf);
        }

        /**
         * Sends an outgoing command APDU.
         *
         * @param cla  CLA value
         * @param ins  INS value
         * @param p1   P1 value
         * @param p2   P2 value
         * @param data the command data
         * @return Initialized object with a response APDU parameters
         */
        public ResponseAPDU write(int cla, int ins, int p1, int p2, byte[] data) throws UniversalReaderException, IOException
        {
            // Null data here still produces the length byte, set to 0, so the command is always 5
            // bytes plus the data.
            int datalen = (data != null) ? data.length : 0;

            byte[] buf = new byte[5 + datalen];

            buf[0] = (byte) (cla & 0xFF);
            buf[1] = (byte) (ins & 0xFF);
            buf[2] = (byte) (p1 & 0xFF);
            buf[3] = (byte) (p2 & 0xFF);
            buf[4] = (byte) (datalen & 0xFF);
            if (datalen > 0)
            {
                System.arraycopy(data, 0, buf, 5, datalen);
            }

            buf = executeCmd(COMMAND_SMARTCARD_APDU_OUT, buf);

            return new ResponseAPDU(buf);
        }

        /**
         * Sends an outgoing command APDU.
         *
         * @param data The command APDU as an array of bytes.
         * @return Initialized object with a response APDU parameters
         */
        public ResponseAPDU write(byte[] data) throws UniversalReaderException, IOException
        {
            if (data == null)
            {
                throw new NullPointerException("The data is null.");
            }

            byte[] buf = executeCmd(COMMAND_SMARTCARD_APDU_OUT, data);

            return new ResponseAPDU(buf);
        }

        /**
         * Sends an incoming command APDU.
         *
         * @param cla CLA value
         * @param ins INS value
         * @param p1  P1 value
         * @param p2  P2 value
         * @param lc  the length byte of the command
         * @return Initialized object with a response APDU parameters
         */
        public ResponseAPDU read(int cla, int ins, int p1, int p2, int lc) throws IOException, UniversalReaderException
        {
            byte[] buf = new byte[5];

            buf[0] = (byte) (cla & 0xFF);
            buf[1] = (byte) (ins & 0xFF);
            buf[2] = (byte) (p1 & 0xFF);
            buf[3] = (byte) (p2 & 0xFF);
            // lc is the fifth byte, and no data follows it.
            buf[4] = (byte) (lc & 0xFF);

            buf = executeCmd(COMMAND_SMARTCARD_APDU_IN, buf);

            return new ResponseAPDU(buf);
        }

        /**
         * Sends an incoming command APDU.
         *
         * @param data The command APDU as an array of bytes.
         * @return Initialized object with a response APDU parameters
         */
        public ResponseAPDU read(byte[] data) throws UniversalReaderException, IOException
        {
            if (data == null)
            {
                throw new NullPointerException("The data is null.");
            }

            byte[] buf = executeCmd(COMMAND_SMARTCARD_APDU_IN, data);

            return new ResponseAPDU(buf);
        }

        /**
         * Sends a command APDU to the smart card.
         *
         * @param cla  CLA value
         * @param ins  INS value
         * @param p1   P1 value
         * @param p2   P2 value
         * @param data the command data or NULL
         * @return Initialized object with a response APDU parameters
         * @throws UniversalReaderException
         * @throws IOException
         * @see #setPower(boolean)
         */
        public ResponseAPDU transmit(int cla, int ins, int p1, int p2, byte[] data) throws UniversalReaderException, IOException
        {
            // Null data gives -1, so the command is only CLA INS P1 P2 (4 bytes) with no length
            // byte. With data, a fifth byte carries the length: 3 data bytes give an 8-byte
            // command.
            int datalen = (data != null) ? data.length : -1;

            byte[] buf = new byte[5 + datalen];

            buf[0] = (byte) (cla & 0xFF);
            buf[1] = (byte) (ins & 0xFF);
            buf[2] = (byte) (p1 & 0xFF);
            buf[3] = (byte) (p2 & 0xFF);

            if (datalen > -1)
            {
                // Only the low 8 bits of the length are sent, so 256 data bytes give a length byte
                // of 0x00.
                buf[4] = (byte) (datalen & 0xFF);
                System.arraycopy(data, 0, buf, 5, datalen);
            }

            buf = executeCmd(COMMAND_SMARTCARD_C_APDU, buf);

            return new ResponseAPDU(buf);
        }

        /**
         * Sends a command APDU to the smart card.
         *
         * @param data the command APDU as a byte array
         * @return Initialized object with a response APDU parameters
         * @throws UniversalReaderException
         * @throws IOException
         * @see #setPower(boolean)
         */
        public ResponseAPDU transmit(byte[] data) throws UniversalReaderException, IOException
        {
            if (data == null)
            {
                throw new NullPointerException("The data is null.");
            }

            byte[] buf = executeCmd(COMMAND_SMARTCARD_C_APDU, data);

            return new ResponseAPDU(buf);
        }

        /**
         * Sends a few command APDUs to the smart card.
         *
         * @param data a few command APDUs as a byte arrays
         * @return a list of response APDUs
         * @throws UniversalReaderException
         * @throws IOException
         * @see #setPower(boolean)
         */
        public List<ResponseAPDU> transmit(List<byte[]> data) throws UniversalReaderException, IOException
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(PACKET_MAX_SIZE);
            List<ResponseAPDU> responces = new ArrayList<ResponseAPDU>(data.size());
            int itemCount = 0;

            synchronized(UniversalReader.this)
            {
                // Clear the queue first so stale packets from earlier commands are not read as the
                // first answer.
                clear();

                // Each APDU is framed exactly as request() frames it. All frames go out in one
                // write, back to back, in list order.
                for (byte[] tmp : data)
                {
                    buffer.write(COMMAND_SMARTCARD_C_APDU);
                    buffer.write(0x00);
                    buffer.write(tmp.length >> 8);
                    buffer.write(tmp.length);
                    buffer.write(tmp);

                    itemCount++;
                }

                byte[] b = buffer.toByteArray();

                // Send request
                UniversalReader.this.write(b, 0, b.length);

                // One response is read per APDU, in list order, and each one gets the full IO time
                // on its own.
                for (int n = 0; n < itemCount; n++)
                {
                    // Get answer
                    byte[] tmp = response(mIOTime);

                    // Check the response header
                    if ((mLastStatusByte1 & STATUS_ERROR) != 0)
                    {
                        // An error on any APDU aborts the batch. Answers to the remaining APDUs
                        // stay queued until the next command clears them.
                        throw new UniversalReaderException(mLastStatusByte2);
                    }

                    // Add to responce list.
                    responces.add(new ResponseAPDU(tmp));
                }
            }

            return responces;
        }

        /**
         * Verifies if a card is present in the smart card reader slot.
         *
         * @return True if a card is present; otherwise false is returned
         * @throws UniversalReaderException
         * @throws IOException
         */
        public boolean isCardPresent() throws UniversalReaderException, IOException
        {
            byte[] buf = executeCmd(COMMAND_SMARTCARD_AVAILABLE);

            // Any non-zero first byte counts as present, and an empty payload throws.
            return buf[0] != 0;
        }

        /**
         * Select slot.
         *
         * @param slot the number of slot.
         * @throws UniversalReaderException
         * @throws IOException
         */
        public void select(int slot) throws UniversalReaderException, IOException
        {
            // Only the low 8 bits of slot are sent.
            byte[] buf = new byte[] {(byte) (slot & 0xff)};
            executeCmd(COMMAND_SMARTCARD_SELECT, buf);
        }
    }

    /**
     * Returns an object to control the smart card readers embedded in the device.
     *
     * @return An object to perform smart card reader operations.
     */
    public SmartCardReader getSmartCardReader()
    {
        return new SmartCardReader();
    }

    /**
     * The class controls the touchscreen.
     *
     */
    public final class TouchScreen
    {
        /**
         * Initializes a touch screen object.
         *
         */
        private TouchScreen()
        {
            // Nothing
        }

        /**
         * Gets a list of touch event since the last call to this method.
         *
         * @return the touch events, or null if there are none.
         * @throws UniversalReaderException
         * @throws IOException
         */
        public TouchEvent[] getEvents() throws UniversalReaderException, IOException
        {
            byte[] buf = executeCmd(COMMAND_TOUCHSCREEN_GET_COORDINATES);
            // An empty answer gives null rather than an empty array, so callers must check for it.
            if (buf.length == 0)
            {
                return null;
            }

            return TouchEvent.obtainArray(buf);
        }
    }

    /**
     * Returns an object to control the touchscreen embedded in the device.
     *
     * @return An object to perform touchscreen operations.
     */
    public TouchScreen getTouchScreen()
    {
        return new TouchScreen();
    }

    /**
     * The class controls the Mifare card reader objects.
     *
     */
    public final class MifareReader
    {
        /**
         * Initializes Mifare card reader object.
         *
         */
        private MifareReader()
        {
            // Nothing
        }

        /**
         * Sets a Mifare card reader power on/off state.
         *
         * @param on true to turn on the reader power.
         * @throws UniversalReaderException
         * @throws IOException
         */
        public void setPower(boolean on) throws UniversalReaderException, IOException
        {
            byte[] buf;

            if (on)
            {
                // Mifare requests all use one command code and start with a subfunction byte. 0x00
                // is power, followed by on or off.
                buf = new byte[] {0x00, 0x01};
            }
            else
            {
                buf = new byte[] {0x00, 0x00};
            }

            executeCmd(COMMAND_MIFARE, buf);
        }

        /**
         * Every Mifare answer starts with a status byte, and any non-zero value aborts the call.
         * The byte is widened with its sign, unlike command errors from executeCmd, which pass
         * status byte 2 unsigned. An empty answer throws ArrayIndexOutOfBoundsException at buf[0]
         * in the callers.
         */
        private void checkMifareStatus(byte status) throws UniversalReaderException
        {
            if (status != 0)
            {
                throw new UniversalReaderException(status);
            }
        }

        /**
         * Configures the Mifare reader.
         *
         * @throws UniversalReaderException
         * @throws IOException
         */
        public void config() throws UniversalReaderException, IOException
        {
            byte[] buf = new byte[] {0x01};

            // Execute request
            buf = executeCmd(COMMAND_MIFARE, buf);

            // Check responce
            checkMifareStatus(buf[0]);
        }

        /**
         * Requests the tags in the field.
         *
         * @param all true to request all tags.
         * @return the tag type.
         *
         * @throws UniversalReaderException
         * @throws IOException
         */
        public int request(boolean all) throws UniversalReaderException, IOException
        {
            byte[] buf = new byte[] {0x02, (byte) (all ? 1 : 0)};

            // Execute request
            buf = executeCmd(COMMAND_MIFARE, buf);

            // Check responce
            checkMifareStatus(buf[0]);

            // The tag type is 16-bit big-endian from bytes 1 and 2, so 0x00 0x04 gives 4.
            return ((buf[1] & 0xFF) << 8) + (buf[2] & 0xFF);
        }

        /**
         * Prevent a collision on the channel, make sure only one card enter in the fields.
         *
         * @return the serial number of the card.
         * @throws UniversalReaderException
         * @throws IOException
         */
        public int anticollision() throws UniversalReaderException, IOException
        {
            byte[] buf = new byte[] {0x03};

            // Execute request
            buf = executeCmd(COMMAND_MIFARE, buf);

            // Check responce
            checkMifareStatus(buf[0]);

            // Four bytes big-endian. + gives the same result as | here because the bytes do not
            // overlap, and a top byte of 0x80 or more makes the result negative.
            return ((buf[1] & 0xFF) << 24) + ((buf[2] & 0xFF) << 16) + ((buf[3] & 0xFF) << 8) + (buf[4] & 0xFF);
        }

        /**
         * Select sn of one card to operation.
         *
         * @param sn the serial number of the card choosed.
         *
         * @throws UniversalReaderException
         * @throws IOException
         */
        public int select(int sn) throws UniversalReaderException, IOException
        {
            // The serial is sent big-endian, the order anticollision returns it in, so its result
            // can be passed straight in.
            byte[] buf = new byte[] {
                0x04, (byte) (sn >> 24), (byte) (sn >> 16), (byte) (sn >> 8), (byte) (sn & 0xFF)
            };

            // Execute request
            buf = executeCmd(COMMAND_MIFARE, buf);

            // Check responce
            checkMifareStatus(buf[0]);

            // Returns response byte 1 as an unsigned value from 0 to 255.
            return buf[1] & 0xFF;
        }

        /**
         * Authenticates the card with the given key.
         *
         * @param sn the serial number of the card choosed.
         * @param block the address to verify the key.
         * @param type the key type A or B.
         * @param key the 6byte access code for MIFARE.
         *
         * @throws UniversalReaderException
         * @throws IOException
         */
        public void authenticate(int sn, int block, int type, byte[] key) throws IOException, UniversalReaderException
        {
            if (key == null)
            {
                throw new NullPointerException("The key is null");
            }

            if (key.length != 6)
            {
                throw new IllegalArgumentException("The key.length is invalid");
            }

            // Layout: subfunction, 6 key bytes, type low byte, serial big-endian, block low byte,
            // 13 bytes in all.
            byte[] buf = new byte[] {
                0x05, key[0], key[1], key[2], key[3], key[4], key[5], (byte) (type & 0xFF), (byte) (sn >> 24),
                (byte) (sn >> 16), (byte) (sn >> 8), (byte) (sn & 0xFF), (byte) (block & 0xFF)
            };

            // Execute request
            buf = executeCmd(COMMAND_MIFARE, buf);

            // Check responce
            checkMifareStatus(buf[0]);
        }

        /**
         * Read block addr in a tag.
         *
         * @param block the address to read.
         *
         * @throws UniversalReaderException
         * @throws IOException
         */
        public byte[] read(int block) throws UniversalReaderException, IOException
        {
            byte[] buf = new byte[] {0x06, (byte) (block & 0xFF)};

            // Execute request
            buf = executeCmd(COMMAND_MIFARE, buf);

            // Check responce
            checkMifareStatus(buf[0]);

            // Get a responce data
            byte[] tbuf = new byte[buf.length - 1];
            // The data is everything after the status byte; an answer with only the status byte
            // gives an empty array.
            System.arraycopy(buf, 1, tbuf, 0, tbuf.length);
            return tbuf;
        }

        /**
         * Write block addr in a tag.
         *
         * @param block the address to write.
         * @param data 16-byte data to write.
         *
         * @throws UniversalReaderException
         * @throws IOException
         */
        public void write(int block, byte[] data) throws UniversalReaderException, IOException
        {
            if (data == null)
            {
                throw new NullPointerException("The data is null");
            }

            // The data must be exactly 16 bytes, and any other length is rejected before sending.
            if (data.length != 16)
            {
                throw new IllegalArgumentException("The data.length is invalid");
            }

            byte[] buf = new byte[18];
            buf[0] = 0x07;
            buf[1] = (byte) (block & 0xFF);
            System.arraycopy(data, 0, buf, 2, data.length);

            // Execute request
            buf = executeCmd(COMMAND_MIFARE, buf);

            // Check responce
            checkMifareStatus(buf[0]);
        }

        /**
         * Increases a value stored in a block and transfers it to a temporary register.
         *
         * @param src the address of the label that is to be increased.
         * @param dst the temporary register address for the subsequent back-up operation and transfer operation.
         * @param value data from 4 bytes.
         *
         * @throws UniversalReaderException
         * @throws IOException
         */
        public void increment(int src, int dst, int value) throws IOException, UniversalReaderException
        {
            // Subfunction 0x08 covers value operations, and the second byte picks the operation:
            // 0xC1 increment, 0xC0 decrement, 0xC2 restore. value is 4 bytes big-endian, so 1000
            // gives 00 00 03 E8.
            byte[] buf = new byte[] {
                0x08, (byte) 0xC1, (byte) (src & 0xFF), (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8),
                (byte) (value & 0xFF), (byte) (dst & 0xFF)
            };

            // Execute request
            buf = executeCmd(COMMAND_MIFARE, buf);

            // Check responce
            checkMifareStatus(buf[0]);
        }

        /**
         * Decreases a value stored in a block and transfers it to a temporary register.
         *
         * @param src the address of the label that is to be decreased.
         * @param dst the temporary register address for the subsequent back-up operation and transfer operation.
         * @param value data from 4 bytes.
         *
         * @throws UniversalReaderException
         * @throws IOException
         */
        public void decrement(int src, int dst, int value) throws IOException, UniversalReaderException
        {
            // Same layout as increment, with 0xC0.
            byte[] buf = new byte[] {
                0x08, (byte) 0xC0, (byte) (src & 0xFF), (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8),
                (byte) (value & 0xFF), (byte) (dst & 0xFF)
            };

            // Execute request
            buf = executeCmd(COMMAND_MIFARE, buf);

            // Check responce
            checkMifareStatus(buf[0]);
        }

        /**
         * Reads the value of a block and stores it in a temporary register.
         *
         * @param src the address where the label is located.
         * @param dst the temporary register address for the subsequent back-up operation and transfer operation.
         * @param value data from 4 bytes.
         *
         * @throws UniversalReaderException
         * @throws IOException
         */
        public void restore(int src, int dst, int value) throws IOException, UniversalReaderException
        {
            // Same layout as increment, with 0xC2, and value is still sent.
            byte[] buf = new byte[] {
                0x08, (byte) 0xC2, (byte) (src & 0xFF), (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8),
                (byte) (value & 0xFF), (byte) (dst & 0xFF)
            };

            // Execute request
            buf = executeCmd(COMMAND_MIFARE, buf);

            // Check responce
            checkMifareStatus(buf[0]);
        }

        /**
         * Halts the operating tag, so that it will skip this tag and wont process this card.
         *
         * @throws UniversalReaderException
         * @throws IOException
         */
        public void halt() throws UniversalReaderException, IOException
        {
            byte[] buf = new byte[1];
            buf[0] = 0x09;

            // Execute request
            buf = executeCmd(COMMAND_MIFARE, buf);

            // Check responce
            checkMifareStatus(buf[0]);
        }

        /**
         * Get serial number of one tag.
         *
         * @throws UniversalReaderException
         * @throws IOException
         */
        public int getSerialNumber() throws UniversalReaderException, IOException
        {
            byte[] buf = new byte[] {0x0A};

            // Execute request
            buf = executeCmd(COMMAND_MIFARE, buf);

            // Check responce
            checkMifareStatus(buf[0]);

            return ((buf[1] & 0xFF) << 24) + ((buf[2] & 0xFF) << 16) + ((buf[3] & 0xFF) << 8) + (buf[4] & 0xFF);
        }

        /**
         * Write values to eeprom address.
         *
         * @param address the address to store data.
         * @param data data to write into eeprom.
         *
         * @throws UniversalReaderException
         * @throws IOException
         */
        public void writeEeprom(int address, byte[] data) throws IOException, UniversalReaderException
        {
            if (data == null)
            {
                throw new NullPointerException("The data is null");
            }

            // 1 to 255 data bytes, so 3 + data.length never passes 258.
            if ((data.length < 1) || (data.length > 255))
            {
                throw new IllegalArgumentException("The data.length is invalid");
            }

            byte[] buf = new byte[3 + data.length];
            buf[0] = 0x0B;
            // The address is 16-bit big-endian, so bits above 16 are dropped.
            buf[1] = (byte) (address >> 8);
            buf[2] = (byte) (address & 0xFF);
            System.arraycopy(data, 0, buf, 3, data.length);

            // Execute request
            buf = executeCmd(COMMAND_MIFARE, buf);

            // Check responce
            checkMifareStatus(buf[0]);
        }

        /**
         * Writes a 4-byte value to a block.
         *
         * @param block the block address.
         * @param data the value to write.
         *
         * @throws UniversalReaderException
         * @throws IOException
         */
        public void write(int block, int data) throws UniversalReaderException, IOException
        {
            // Layout: subfunction, block low byte, then the 4-byte value big-endian.
            byte[] buf = new byte[] {
                0x0C, (byte) (block & 0xFF), (byte) (data >> 24), (byte) (data >> 16), (byte) (data >> 8), (byte) (data & 0xFF)
            };

            // Execute request
            buf = executeCmd(COMMAND_MIFARE, buf);

            // Check responce
            checkMifareStatus(buf[0]);
        }

        /**
         * Loads a key into the reader.
         *
         * @param selector the key selector.
         * @param key 6-byte key to load into the reader.
         *
         * @throws UniversalReaderException
         * @throws IOException
         */
        public void loadKey(int selector, byte[] key) throws UniversalReaderException, IOException
        {
            if (key == null)
            {
                throw new NullPointerException("The key is null");
            }

            if (key.length != 6)
            {
                throw new IllegalArgumentException("The key.length is invalid");
            }

            // Layout: subfunction, selector low byte, then the 6 key bytes.
            byte[] buf = new byte[] {
                0x0D, (byte) (selector & 0xFF), key[0], key[1], key[2], key[3], key[4], key[5]
            };

            // Execute request
            buf = executeCmd(COMMAND_MIFARE, buf);

            // Check responce
            checkMifareStatus(buf[0]);
        }

        /**
         * Authenticates the card with a key previously loaded into the reader.
         *
         * @param sn the serial number of the card choosed.
         * @param block the addres of data to access.
         * @param type the authentication key type.
         * @param selector the selector of the loaded key.
         *
         * @throws UniversalReaderException
         * @throws IOException
         */
        public void authenticate(int sn, int block, int type, int selector) throws IOException, UniversalReaderException
        {
            // The order differs from the key-based authenticate: type, serial big-endian,
            // selector, then block.
            byte[] buf = new byte[] {0x0E, (byte) (type & 0xFF), (byte) (sn >> 24), (byte) (sn >> 16), (byte) (sn >> 8), (byte) (sn & 0xFF), (byte) (selector & 0xFF), (byte) (block & 0xFF)};

            // Execute request
            buf = executeCmd(COMMAND_MIFARE, buf);

            // Check responce
            checkMifareStatus(buf[0]);
        }

        /**
         * Read data form eeprom address.
         *
         * @param address the address to read.
         * @param length the length of reading bytes.
         *
         * @throws UniversalReaderException
         * @throws IOException
         */
        public byte[] readEeprom(int address, int length) throws IOException, UniversalReaderException
        {
            // Only the low 8 bits of length are sent, so 256 sends 0.
            byte[] buf = new byte[] {0x0F, (byte) (address >> 8), (byte) (address & 0xFF), (byte) (length & 0xFF)};

            // Execute request
            buf = executeCmd(COMMAND_MIFARE, buf);

            // Check responce
            checkMifareStatus(buf[0]);

            // Get a responce data
            byte[] tbuf = new byte[buf.length - 1];
            System.arraycopy(buf, 1, tbuf, 0, tbuf.length);
            return tbuf;
        }
    }

    /**
     * Returns an object to control the Mifare card reader embedded in the device.
     *
     * @return An object to perform Mifare card reader operations.
     */
    public MifareReader getMifareReader()
    {
        return new MifareReader();
    }
}
