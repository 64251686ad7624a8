package com.mirivo.hub;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Talks to the hub over one byte stream pair. A receiver thread started by each constructor splits
 * incoming frames into command replies and slave events. Commands are serialized by the
 * synchronized transmit methods.
 */
public class Hub implements Closeable {
	/**
	 * The default timeout of the device.
	 */
	private static final int DEVICE_TIMEOUT = 5000;

	/**
	 * The minimum size of a packet from the slave hub.
	 */
	private static final int MIN_PACKET_SIZE = 6;

	/**
	 * The maximum size of a packet from the slave hub.
	 */
	private static final int MAX_PACKET_SIZE = 2048;

	/**
	 * The maximum size of the buffers used by devices.
	 */
	private static final int MAX_RECEIVE_BUFFER_SIZE = 8192;

	/**
	 * The hub error code: Invalid length.
	 */
	public static final int ERROR_INVALID_LENGTH = 0x02;

	/**
	 * The hub error code: Slave error.
	 */
	public static final int ERROR_SLAVE = 0x03;

	/**
	 * The hub error code: Invalid command.
	 */
	public static final int ERROR_INVALID_COMMAND = 0x04;

	/**
	 * The hub error code: Timeout.
	 */
	public static final int ERROR_TIMEOUT = 0x05;

	/**
	 * The hub error code: Slave communication fail.
	 */
	public static final int ERROR_COMMUNICATION = 0x13;

	/**
	 * The hub error code: NVRAM fail.
	 */
	public static final int ERROR_NVRAM = 0x14;

	/**
	 * The slave type code: USB.
	 */
	public static final int SLAVE_TYPE_USB = 0x01;

	/**
	 * The slave type code: RS-232.
	 */
	public static final int SLAVE_TYPE_RS232 = 0x02;

	/**
	 * The slave status code: Disconnected.
	 */
	public static final int SLAVE_STATE_DISCONNECTED = 0x00;

	/**
	 * The slave status code: Ready for communication.
	 */
	public static final int SLAVE_STATE_READY = 0x01;

	/**
	 * The slave status code: Unknown device.
	 */
	public static final int SLAVE_STATE_UNKNOWN = 0x02;

	/**
	 * The slave status code: Slave error.
	 */
	public static final int SLAVE_STATE_ERROR = 0x03;

	/**
	 * The command code: Write data.
	 */
	private static final int COMMAND_DATA_WRITE = 0x01;

	/**
	 * The command code: Get slave type.
	 */
	private static final int COMMAND_GET_SLAVE_TYPE = 0x02;

	/**
	 * The command code: Check slave connection.
	 */
	private static final int COMMAND_CHECK_SLAVE_CONNECTION = 0x03;

	/**
	 * The command code: Write NVRAM.
	 */
	private static final int COMMAND_WRITE_DATA_NVRAM = 0x04;

	/**
	 * The command code: Read NVRAM.
	 */
	private static final int COMMAND_READ_DATA_NVRAM = 0x05;

	/**
	 * The command code: Get device descriptor.
	 */
	private static final int COMMAND_GET_DEVICE_DESCRIPTOR = 0x10;

	/**
	 * The command code: Get string descriptor.
	 */
	private static final int COMMAND_GET_STRING_DESCRIPTOR = 0x11;

	/**
	 * The command code: Set Apple charge current.
	 */
	private static final int COMMAND_SET_APPLE_CHARGE = 0x12;

	/**
	 * The command code: Configure RS232 line.
	 */
	private static final int COMMAND_CONFIGURE_RS232_SETTINGS = 0x20;

	/**
	 * The event code: Slave connected.
	 */
	public static final int EVENT_SLAVE_CONNECTED = 0x01;

	/**
	 * The event code: Slave disconnected.
	 */
	public static final int EVENT_SLAVE_DISCONNECTED = 0x02;

	/**
	 * The event code: Slave data received.
	 */
	public static final int EVENT_SLAVE_DATA_RECEIVED = 0x03;

	/**
	 * The event code: Slave device overcurrent.
	 */
	public static final int EVENT_SLAVE_OVERCURRENT = 0x04;

	/**
	 * Enables the debug mode.
	 */
	private static boolean sDEBUG = false;

	/**
	 * The receiver thread.
	 */
	private class ReceiverThread extends Thread {

		@Override
		public void run() {
			byte[] buffer = new byte[MAX_PACKET_SIZE];
			int bufferPos = 0;

			try {
				do {
					// The requested size is never zero, because an unfinished frame is always
					// shorter than the buffer.
					bufferPos += read(buffer, bufferPos, buffer.length - bufferPos);

					while (bufferPos >= MIN_PACKET_SIZE) {
						// Frame layout: byte 0 marker, 1 command, 2 event ID or error code, 3-4
						// big-endian data length, 5 slave ID, data from 6. For example, 0x01 0x02
						// in bytes 3-4 means 258 data bytes and a 264-byte frame.
						int dataLen = ((buffer[3] & 0xFF) << 8) + (buffer[4] & 0xFF);
						// Capping data at 2042 bytes keeps a whole frame within the 2048-byte
						// buffer. The exception ends this thread and is kept in mLastError.
						if (dataLen > (MAX_PACKET_SIZE - MIN_PACKET_SIZE)) {
							throw new IOException("Invalid data size");
						}

						int packetLen = MIN_PACKET_SIZE + dataLen;
						if (bufferPos >= packetLen) {
							int command = buffer[1] & 0xFF;
							int eventID = buffer[2] & 0xFF;

							// A frame with command 0 and a non-zero byte 2 is an event. Any other
							// frame is taken as the reply to the pending transmit, which reads
							// byte 2 as an error code.
							if (command == 0 && eventID > 0)
								processEvent(eventID, buffer, packetLen);
							else {
								synchronized (mResponse) {
									// Only the latest reply is held. A reply arriving before
									// transmit reads the previous one overwrites it.
									System.arraycopy(buffer, 0, mResponse, 0, packetLen);
									mResponse.notify();
								}
							}

							// Moves the bytes of a partly received next frame to the start so
							// parsing resumes at offset 0.
							System.arraycopy(buffer, packetLen, buffer, 0, bufferPos - packetLen);
							bufferPos -= packetLen;
						} else {
							break;
						}

						if (mLastError != null)
							break;
					}
				} while (mLastError == null);
		} catch (IOException e) {
			// Keeps the first failure. Open input streams rethrow it from available().
			if (mLastError == null)
				mLastError = e;
		}
	}
	}

	private final byte mResponse[] = new byte[MAX_PACKET_SIZE];
	private final Map<Integer, LinkedList<Byte>> mReceiverBuffers = new HashMap<>();
	private final InputStream mBaseInputStream;
	private final OutputStream mBaseOutputStream;
	private final ReceiverThread mReceiver;
	private volatile IOException mLastError;
	private SlaveConnection mSlaveConnection;

	/**
	 * Constructor.
	 * 
	 * @param inputStream
	 * @param outputStream
	 */
	public Hub(final InputStream inputStream, OutputStream outputStream) {
		if (inputStream == null)
			throw new IllegalArgumentException("The parameter 'inputStream' can not be null");
		if (outputStream == null)
			throw new IllegalArgumentException("The parameter 'outputStream' can not be null");
		mBaseInputStream = inputStream;
		mBaseOutputStream = outputStream;
		mReceiver = new ReceiverThread();
		mReceiver.start();
	}

	/**
	 * Constructor.
	 * 
	 * @param fd
	 */
	public Hub(final FileDescriptor fd) {
		if (fd == null)
			throw new IllegalArgumentException("The parameter 'fd' can not be null");
		// Both directions use the same descriptor.
		mBaseInputStream = new FileInputStream(fd);
		mBaseOutputStream = new FileOutputStream(fd);
		mReceiver = new ReceiverThread();
		mReceiver.start();
	}

	/**
	 * Close the connection.
	 */
	@Override
	public synchronized void close() throws IOException {
		// Errors from closing are ignored so both streams get closed. The receiver stops only when
		// its read fails.
		if (mBaseInputStream != null)
			try {
				mBaseInputStream.close();
			} catch (IOException e) {
			}
		if (mBaseOutputStream != null)
			try {
				mBaseOutputStream.close();
			} catch (IOException e) {
			}
	}

	/**
	 * Enable/disable the debug mode.
	 * 
	 * @param on
	 */
	public static void setDebug(boolean on) {
		sDEBUG = on;
	}

	/**
	 * Convert array of bytes to the hex string
	 * 
	 * @param data
	 * @param offset
	 * @param count
	 * @return String
	 */
	private static String byteArrayToHexString(byte[] data, int offset, int count) {
		char[] hex = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
		// Three chars per byte, including a trailing space, so {0x1F, 0xA0} gives "1F A0 ".
		char[] buf = new char[count * 3];
		int offs = 0;
		for (int i = 0; i < count; i++) {
			buf[offs++] = hex[(data[offset + i] >> 4) & 0x0F];
			buf[offs++] = hex[data[offset + i] & 0x0F];
			buf[offs++] = ' ';
		}
		return new String(buf, 0, offs);
	}

	/**
	 * Print a debug information.
	 * 
	 * @param message
	 * @param data
	 * @param offset
	 * @param len
	 */
	private static void debug(String message, byte[] data, int offset, int len) {
		if (sDEBUG) {
			System.out.println(message + byteArrayToHexString(data, offset, len) + "(" + len + ")");
		}
	}

	/**
	 * Sleeps the current thread for the specified amount of time.
	 * 
	 * @param msec
	 */
	private void delay(int msec) {
		try {
			Thread.sleep(msec);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Write data to the slave hub.
	 * 
	 * @param b
	 * @throws IOException
	 */
	private void write(byte[] b) throws IOException {
		mBaseOutputStream.write(b);
		mBaseOutputStream.flush();
		debug(">> ", b, 0, b.length);
	}

	/**
	 * Read data from the slave hub.
	 * 
	 * @param b
	 * @param offset
	 * @param size
	 * @return
	 * @throws IOException
	 */
	private int read(byte[] b, int offset, int size) throws IOException {
		int nbr = mBaseInputStream.read(b, offset, size);
		// End of stream is turned into an exception, which stops the receiver thread.
		if (nbr < 0) // Is end of stream reached ?
			throw new IOException("The end of stream has been reached");
		if (nbr > 0)
			debug("<< ", b, offset, nbr);
		else
			delay(10);
		return nbr;
	}

	/**
	 * Process the events from the slave hub.
	 * 
	 * @param event
	 * @param packet
	 * @param length
	 */
	private void processEvent(int event, byte[] packet, int length) {
		final int slaveID = packet[5] & 0xFF;
		switch (event) {
		case EVENT_SLAVE_CONNECTED:
			raiseSlaveConnected(slaveID);
			break;
		case EVENT_SLAVE_DISCONNECTED:
			// The buffer is removed before the listener is told. Blocked readers then fail with
			// "Connection is closed".
			deleteReceiverBuffer(slaveID);
			raiseSlaveDisconnected(slaveID, false);
			break;
		case EVENT_SLAVE_OVERCURRENT:
			deleteReceiverBuffer(slaveID);
			raiseSlaveDisconnected(slaveID, true);
			break;
		case EVENT_SLAVE_DATA_RECEIVED:
			// The payload starts after the 6-byte header.
			addReceiverBuffer(slaveID, packet, MIN_PACKET_SIZE, length - MIN_PACKET_SIZE);
			break;
		}
	}

	/**
	 * Raise event slave was connected.
	 * 
	 * @param slaveID
	 */
	private void raiseSlaveConnected(final int slaveID) {
		// Reads the field once, so a concurrent setSlaveConnectionListener cannot swap it between
		// the check and the call.
		final SlaveConnection connection = mSlaveConnection;
		if (connection != null) {
			// The callback runs on a new thread so the receiver keeps reading. Locking the
			// listener stops its callbacks from overlapping, but two events may reach it in either
			// order.
			new Thread(() -> {
				synchronized (connection) {
					connection.onSlaveConnected(slaveID);
				}
			}).start();
		}
	}

	/**
	 * Raise event slave was disconnected.
	 * 
	 * @param slaveID
	 * @param overcurrent
	 */
	private void raiseSlaveDisconnected(final int slaveID, final boolean overcurrent) {
		final SlaveConnection connection = mSlaveConnection;
		if (connection != null) {
			new Thread(() -> {
				synchronized (connection) {
					connection.onSlaveDisconnected(slaveID, overcurrent);
				}
			}).start();
		}
	}

	/**
	 * Create a receiver buffer.
	 * 
	 * @param slaveID
	 * @return
	 */
	private boolean createReceiverBuffer(int slaveID) {
		synchronized (mReceiverBuffers) {
			// Only one input stream per slave can be open. Another request fails with "Busy" until
			// close.
			if (mReceiverBuffers.containsKey(slaveID))
				return false;
			mReceiverBuffers.put(slaveID, new LinkedList<Byte>());
			return true;
		}
	}

	/**
	 * Delete the receiver buffer of connection.
	 * 
	 * @param slaveID
	 */
	private void deleteReceiverBuffer(int slaveID) {
		synchronized (mReceiverBuffers) {
			mReceiverBuffers.remove(slaveID);
			mReceiverBuffers.notifyAll();
		}
	}

	/**
	 * Add received data to the receiver buffer.
	 * 
	 * @param slaveID
	 * @param buffer
	 * @param offset
	 * @param size
	 */
	private void addReceiverBuffer(int slaveID, byte[] buffer, int offset, int size) {
		synchronized (mReceiverBuffers) {
			LinkedList<Byte> receiverBuffer = mReceiverBuffers.get(slaveID);
			if (receiverBuffer != null) {
				for (int i = 0; i < size; i++) {
					// Holds at most 8192 bytes per slave. When full, the oldest byte is dropped
					// for each new one.
					if (receiverBuffer.size() == MAX_RECEIVE_BUFFER_SIZE)
						receiverBuffer.removeFirst();
					receiverBuffer.add(buffer[offset + i]);
				}
			}
			// Wakes waiting readers even when the slave has no open input stream and its data is
			// discarded.
			mReceiverBuffers.notifyAll();
		}
	}

	/**
	 * The transmit
	 *
	 * @param command
	 * @param slaveID
	 * @param data
	 * @param offset
	 * @param length
	 * @return
	 * @throws IOException
	 */
	private synchronized byte[] transmit(int command, int slaveID, byte[] data, int offset, int length)
			throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		buffer.write('>');
		buffer.write(command);
		buffer.write(0);
		// The length goes out as two big-endian bytes. ByteArrayOutputStream keeps only the low 8
		// bits of each write(int).
		buffer.write(length >> 8);
		buffer.write(length);
		buffer.write(slaveID);
		buffer.write(data, offset, length);
		synchronized (mResponse) {
			// Clears the marker before sending, so an older reply is not taken as the answer to
			// this command.
			mResponse[0] = 0;
		}
		write(buffer.toByteArray());

		// The receiver may already have stored the reply. Skipping the wait then avoids a full
		// timeout.
		if (mResponse[0] != '<') {
			try {
				synchronized (mResponse) {
					// Waits at most 5000 ms. The marker is checked again under the lock, so a reply
					// stored since the check above is not waited for, and again below, because a
					// notify or the timeout both end the wait.
					if (mResponse[0] != '<')
						mResponse.wait(DEVICE_TIMEOUT);
				}
			} catch (InterruptedException e) {
			}
		}

		synchronized (mResponse) {
			if (mResponse[0] != '<') {
				throw new IOException("Timeout");
			}
			// Clears the marker so the next call cannot reuse this reply.
			mResponse[0] = 0;
			// A non-zero byte 2 is a hub error code such as ERROR_TIMEOUT (0x05).
			if (mResponse[2] != 0) {
				throw new HubException(mResponse[2] & 0xFF);
			}

			int dataLen = ((mResponse[3] & 0xFF) << 8) + (mResponse[4] & 0xFF);
			buffer.reset();
			buffer.write(mResponse, MIN_PACKET_SIZE, dataLen);
			return buffer.toByteArray();
		}
	}

	/**
	 * The transmit
	 * 
	 * @param command
	 * @param slaveID
	 * @param data
	 * @return
	 * @throws IOException
	 */
	private synchronized byte[] transmit(int command, int slaveID, byte[] data) throws IOException {
		return transmit(command, slaveID, data, 0, data.length);
	}

	/**
	 * The transmit.
	 * 
	 * @param command
	 * @param slaveID
	 * @return
	 * @throws IOException
	 */
	private synchronized byte[] transmit(int command, int slaveID) throws IOException {
		return transmit(command, slaveID, new byte[0]);
	}

	/**
	 * Register slave connection listener.
	 * 
	 * @param connection
	 */
	public void setSlaveConnectionListener(SlaveConnection connection) {
		mSlaveConnection = connection;
	}

	/**
	 * Get slave type.
	 * 
	 * @param slaveID
	 * @return The hub response if return a slave type
	 * @throws IOException
	 */
	public int getSlaveType(int slaveID) throws IOException {
		byte[] response = transmit(COMMAND_GET_SLAVE_TYPE, slaveID);
		// An empty reply makes this throw ArrayIndexOutOfBoundsException.
		return response[0] & 0xFF;
	}

	/**
	 * Get slave status.
	 * 
	 * @param slaveID
	 * @return The hub return a slave status
	 * @throws IOException
	 */
	public int getSlaveState(int slaveID) throws IOException {
		byte[] response = transmit(COMMAND_CHECK_SLAVE_CONNECTION, slaveID);
		return response[0] & 0xFF;
	}

	/**
	 * Write NVRAM. Up to 128 bytes to write the internal hub memory.
	 * 
	 * @param slaveID
	 * @param data
	 * @throws IOException
	 */
	public void writeNVRAM(int slaveID, byte[] data) throws IOException {
		// Allows 0 to 128 bytes.
		if (data.length > 128)
			throw new IllegalArgumentException("The data length is invalid");
		transmit(COMMAND_WRITE_DATA_NVRAM, slaveID, data);
	}

	/**
	 * Read NVRAM. Reads the internal hub memory.
	 * 
	 * @param slaveID
	 * @return The hub return a data
	 * @throws IOException
	 */
	public byte[] readNVRAM(int slaveID) throws IOException {
		return transmit(COMMAND_READ_DATA_NVRAM, slaveID);
	}

	/**
	 * Set baud rate. The command changes the baud rate speed on RS232 connection.
	 * 
	 * @param slaveID
	 * @param baudRate
	 * @throws IOException
	 */
	public void setBaudRate(int slaveID, int baudRate) throws IOException {
		byte[] data = new byte[4];
		// Sends big-endian, for example 115200 = 0x0001C200 as 00 01 C2 00.
		data[0] = (byte) ((baudRate >> 24) & 0xFF);
		data[1] = (byte) ((baudRate >> 16) & 0xFF);
		data[2] = (byte) ((baudRate >> 8) & 0xFF);
		data[3] = (byte) (baudRate & 0xFF);
		transmit(COMMAND_CONFIGURE_RS232_SETTINGS, slaveID, data);
	}

	/**
	 * Get USB device descriptor..
	 * 
	 * @param slaveID
	 * @return The hub return a device descriptor
	 * @throws IOException
	 */
	public byte[] getUsbDeviceDescriptor(int slaveID) throws IOException {
		return transmit(COMMAND_GET_DEVICE_DESCRIPTOR, slaveID);
	}

	/**
	 * Get USB string descriptor.
	 * 
	 * @param slaveID
	 * @return The hub return a string descriptor
	 * @throws IOException
	 */
	public String getUsbStringDescriptor(int slaveID) throws IOException {
		// Decodes with the platform default charset.
		return new String(transmit(COMMAND_GET_STRING_DESCRIPTOR, slaveID));
	}

	/**
	 * Set Apple charge current
	 * 
	 * @param current
	 *            Maximum allowed current
	 * @throws IOException
	 */
	public void setAppleChargeCurrent(int current) throws IOException {
		byte[] data = new byte[2];
		// Only the low 16 bits are sent, big-endian. The command always goes to slave ID 0.
		data[0] = (byte) ((current >> 8) & 0xFF);
		data[1] = (byte) (current & 0xFF);
		transmit(COMMAND_SET_APPLE_CHARGE, 0, data);
	}

	/**
	 * Get data output stream.
	 * 
	 * @param slaveID
	 * @return The buffered output stream of the slave
	 */
	public OutputStream getDataOutputStream(final int slaveID) throws IOException {
		return new BufferedOutputStream(new OutputStream() {
			private boolean mClosed = false;

			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b });
			}

			@Override
			public void write(byte[] b) throws IOException {
				write(b, 0, b.length);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				if (mClosed)
					throw new IOException("The stream is closed");
				for (int pos = 0; pos < len; pos += MAX_PACKET_SIZE - MIN_PACKET_SIZE)
					transmit(COMMAND_DATA_WRITE, slaveID, b, off + pos, Math.min(len - pos, MAX_PACKET_SIZE - MIN_PACKET_SIZE));
			}

			@Override
			public void close() throws IOException {
				// Only marks this stream closed. The hub connection stays open.
				mClosed = true;
			}
		}, MAX_PACKET_SIZE - MIN_PACKET_SIZE);
	}

	/**
	 * Get data input stream.
	 * 
	 * @param slaveID
	 * @return The input stream of the slave
	 */
	public InputStream getDataInputStream(final int slaveID) throws IOException {
		if (!createReceiverBuffer(slaveID))
			throw new IOException("Busy");
		return new InputStream() {
			private boolean mClosed = false;

			@Override
			public int available() throws IOException {
				if (mClosed)
					throw new IOException("The stream is closed");
				if (mLastError != null)
					throw mLastError;
				synchronized (mReceiverBuffers) {
					LinkedList<Byte> receiverBuffer = mReceiverBuffers.get(slaveID);
					if (receiverBuffer == null)
						throw new IOException("Connection is closed");
					return receiverBuffer.size();
				}
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// Polls every 100 ms until data arrives. available() throws once the stream is
				// closed, the buffer is deleted or the receiver failed. Even a zero-length read
				// waits for data. The stream never returns -1.
				while (available() == 0) {
					try {
						synchronized (mReceiverBuffers) {
							mReceiverBuffers.wait(100);
						}
					} catch (InterruptedException e) {
					}
				}
				synchronized (mReceiverBuffers) {
					LinkedList<Byte> receiverBuffer = mReceiverBuffers.get(slaveID);
					if (receiverBuffer == null)
						throw new IOException("Connection is closed");
					int size = Math.min(receiverBuffer.size(), len);
					for (int i = 0; i < size; i++) {
						b[off + i] = receiverBuffer.removeFirst();
					}
					return size;
				}
			}

			@Override
			public int read(byte[] b) throws IOException {
				return read(b, 0, b.length);
			}

			@Override
			public int read() throws IOException {
				byte[] buffer = new byte[1];
				// read(byte[]) returns at least 1 once it returns at all, so this loop exits after
				// one pass or by exception.
				while (read(buffer) != 1)
					;
				return buffer[0] & 0xFF;
			}

			@Override
			public void close() {
				// Removing the buffer wakes other threads waiting on it and makes them fail.
				deleteReceiverBuffer(slaveID);
				mClosed = true;
			}
		};
	}
}
