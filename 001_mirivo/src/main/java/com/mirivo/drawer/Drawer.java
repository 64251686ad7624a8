package com.mirivo.drawer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Drawer class used to control electronic drawer.
 *
 */
public class Drawer {
	/**
	 * Debug mode.
	 */
	private static boolean sDebug = false;

	/**
	 * Communication packages header is 4 bytes.
	 */
	private static final int PACKET_HEADER_SIZE = 4;

	/**
	 * Communication packages data section is 2Kb.
	 */
	private static final int PACKET_DATA_SIZE = 2 * 1024;

	/**
	 * Maximum communication packages size is 
	 * packages header plus data section size.
	 */
	private static final int MAX_PACKET_SIZE = PACKET_HEADER_SIZE + PACKET_DATA_SIZE;

	/**
	 * Communication packages timeout is 4 seconds.
	 */
	private static final int PACKET_TIMEOUT = 4 * 1000;

	/** State changed event. */
	private static final int EVN_STATE_CHANGED = 0x01;

	/**
	 * State listener.
	 */
	private StateListener mStateListener;

	/**
	 * Socket input stream.
	 */
	private final InputStream mInputStream;

	/**
	 * Socket output stream.
	 */
	private final OutputStream mOutputStream;

	/**
	 * Receiver thread.
	 */
	private class ReceiverThread extends Thread {
		@Override
		public void run() {
			byte[] buffer = new byte[MAX_PACKET_SIZE];
			int bufferSize = 0;

			try {
				for (;;) {
					// The loop ends once an error has been recorded; in this class mLastError is
					// only set by this thread.
					if (mLastError != null) {
						break;
					}

					// read() returns 0 after a short sleep when nothing arrived, and throws at end
					// of stream, which ends this thread.
					bufferSize += read(buffer, bufferSize, buffer.length - bufferSize);

					// Parse input buffer packages.
					for (;;) {
						if (bufferSize < PACKET_HEADER_SIZE) {
							break;
						}

						// Bytes 2 and 3 hold the data length, big-endian, after the 4-byte header;
						// for 0x00 0x05 the whole packet is 4 + 5 = 9 bytes.
						int packetSize = PACKET_HEADER_SIZE + 
								(((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF));

						// A partial packet stays in the buffer until a later read completes it.
						if (bufferSize < packetSize) {
							break;
						}

						// Process packet.
						processPacket(buffer, packetSize);

						// Remove processed data from the buffer.
						System.arraycopy(buffer, packetSize, buffer, 0, bufferSize - packetSize);
						// The leftover bytes now start at index 0, so the next header is read from
						// the front again.
						bufferSize -= packetSize;

						if (mLastError != null) {
							break;
						}
					}
				}
			} catch (IOException e) {
				debug(e);

				// Socket error.
				if (mLastError == null) {
					mLastError = e;
				}
			} finally {
				// Runs on every exit, runtime exceptions included, so the connection listener
				// always hears that the receiver has stopped.
				raiseDisconnected();
			}

			debug("Device is disconnected");
		}
	}

	/**
	 * Incoming packets buffer.
	 */
	private final List<byte[]> mPacketBuffer;

	/**
	 * Last occurred error. Value null is set on success.
	 */
	private IOException mLastError;

	/**
	 * The StateListener interface used to receive notification about the incoming 
	 * state from drawer.
	 */
	public interface StateListener {
		/**
		 * Called every time when drawer state is changed.
		 * @param open true on opened state, otherwise false.
		 */
		void onStateChanged(boolean open);
	}

	/**
	 * The ConnectionListener interface used to receive notification 
	 * about the disconnected object.
	 */
	public interface ConnectionListener {
		/**
		 * Called every time when drawer object is disconnected.
		 */
		void onDisconnect();
	}

	/**
	 * Global logger object.
	 */
	private static final Logger logger = Logger.getLogger(Drawer.class.getName());

	/**
	 * ConnectionListener.
	 */
	private ConnectionListener mConnectionListener;

	/**
	 * Drawer object represent electronic drawer. It is possible to use 
	 * multiple Drawer class instances to control multiple devices.
	 * 
	 * @param inputStream Device input stream.
	 * @param outputStream Device output stream.
	 */
	public Drawer(InputStream inputStream, OutputStream outputStream) {
		if (inputStream == null) {
			throw new NullPointerException("The argument 'inputStream' is null");
		} else if (outputStream == null) {
			throw new NullPointerException("The argument 'outputStream' is null");
		}

		mInputStream = inputStream;
		mOutputStream = outputStream; 

		mPacketBuffer = new LinkedList<byte[]>();

		// Start the receiver thread
		ReceiverThread receiverThread = new ReceiverThread();
		// The receiver starts at once, so events that arrive before setStateListener() is called
		// are dropped.
		receiverThread.start();
	}

	/**
	 * Close communication channel with device.
	 * @throws IOException Input/Output error is occurred.
	 */
	public synchronized void close() throws IOException {
		// Each stream is closed on its own with failures ignored, so an error closing the input
		// still lets the output be closed.
		try {
			if (mInputStream != null) {
				mInputStream.close();
			}
		} catch (IOException e) {
		}
		try {
			if (mOutputStream != null) {
				mOutputStream.close();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Enable or disable debug mode.
	 * @param debug True is on debug mode, otherwise false.
	 */
	public static void setDebug(boolean debug) {
		// The flag is static, so it switches logging for every Drawer instance.
		sDebug = debug;
	}

	/**
	 * Convert binary data from array to string in hex format.
	 * @param data
	 * @param offset
	 * @param count
	 * @return Array as hex string.
	 */
	private static String byteArrayToHexString(byte[] data, int offset, int count) {
		final char[] HEX_CHARS = new char[] {'0', '1', '2', '3', '4', '5', '6', '7', 
				'8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
		// Three characters per byte, trailing space included; {0x1F, 0xA0} gives "1F A0 ".
		char[] buf = new char[count * 3];
		int bufCount = 0;

		for (int i = 0; i < count; i++) {
			// The mask drops sign extension: for (byte)0xA0 the shift gives -6, and -6 & 0xF is
			// 0xA.
			buf[bufCount++] = HEX_CHARS[(data[offset + i] >> 4) & 0xF];
			buf[bufCount++] = HEX_CHARS[data[offset + i] & 0xF];
			buf[bufCount++] = ' ';
		}

		return new String(buf, 0, bufCount);
	}

	/**
	 * Print debug message into system out.
	 * @param message
	 */
	private static void debug(String message) {
		if (sDebug) {
			System.out.println(message);
		}
	}

	/**
	 * Print debug message into system out.
	 * @param e
	 */
	private static void debug(Exception e) {
		if (sDebug) {
			logger.log(Level.SEVERE, "An exception occurred", e);
		}
	}

	/**
	 * Print debug message into system out.
	 * @param message
	 * @param buffer
	 * @param offset
	 * @param count
	 */
	private static void debug(String message, byte[] buffer, int offset, int count) {
		if (sDebug) {
			message += byteArrayToHexString(buffer, offset, count);
			message += " (" + count + ")";
			System.out.println(message);
		}
	}

	/**
	 * This method reads from device input stream into buffer array 
	 * start at offset with byteCount length of data.
	 * 
	 * @param buffer
	 * @param offset
	 * @param byteCount
	 * @return Bytes read from input stream of the device.
	 * @throws IOException Input/output error occurred.
	 */
	private int read(byte[] buffer, int offset, int byteCount) throws IOException {
		int res = mInputStream.read(buffer, offset, byteCount);
		// Sleeping on an empty read keeps the receiver loop from spinning.
		if (res == 0) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		} else if (res < 0) {
			throw new IOException("The end of stream is reached");
		} else {
			debug("<< ", buffer, offset, res);
		}
		return res;
	}

	/**
	 * This method writes in device output stream all data from array buffer start at offset 
	 * with byteCount length of data.
	 * 
	 * @param buffer
	 * @param offset
	 * @param byteCount
	 * @throws IOException Input/output error occurred.
	 */
	private void write(byte[] buffer, int offset, int byteCount) throws IOException {
		mOutputStream.write(buffer, offset, byteCount);
		// Flushed so the command is on its way before transmit() starts its timeout.
		mOutputStream.flush();
		debug(">> ", buffer, offset, byteCount);
	}

	/**
	 * Transmits specified command to the device. 
	 * 
	 * @param command Command to be executed.
	 * @param data Command data.
	 * @return Data returned by device.
	 * @throws IOException Input/output error occurred.
	 */
	private synchronized byte[] transmit(int command, byte[] data) throws IOException {
		// Stale replies are dropped before sending, so a late reply to an earlier command that
		// timed out is not taken as the answer to this one.
		synchronized (mPacketBuffer) {
			mPacketBuffer.clear();
		}

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		buffer.write(command); // Command code.
		buffer.write(0x00); // Logical device address.
		// ByteArrayOutputStream keeps only the low 8 bits of each write, so these two lines send
		// the length big-endian and lengths above 65535 lose their high bits; 2 bytes of data give
		// 0x00 0x02.
		buffer.write(data.length >> 8); // Data length MSB.
		buffer.write(data.length); // Data length LSB.
		buffer.write(data);

		byte[] tmp = buffer.toByteArray();
		write(tmp, 0, tmp.length);

		// The 4 second deadline starts only after the command has been written.
		long start = System.currentTimeMillis() + PACKET_TIMEOUT;
		byte[] packet = null;
		for (;;) {
			synchronized (mPacketBuffer) {
				if (!mPacketBuffer.isEmpty()) {
					packet = mPacketBuffer.remove(0);
					break;
				}
				try {
					// wait() releases the lock so the receiver can queue the reply; the 10 ms
					// bound keeps the deadline check below running.
					mPacketBuffer.wait(10);
				} catch (InterruptedException e) {
				}
			}

			if (start < System.currentTimeMillis()) {
				throw new IOException("timeout");
			}
		}

		// Copy packet data to buffer.
		byte[] result = new byte[packet.length - PACKET_HEADER_SIZE];
		// Only the data section is returned; a 6-byte packet gives 2 bytes.
		System.arraycopy(packet, PACKET_HEADER_SIZE, result, 0, result.length);

		return result;
	}

	/**
	 * Notify the state listener about the drawer state.
	 * @param open true on opened state, otherwise false.
	 */
	private void raiseStateChanged(boolean open) {
		// Read once so a concurrent setStateListener(null) cannot take effect between the check
		// and the call.
		StateListener listener = mStateListener;
		if (listener != null) {
			// The listener runs on its own thread so it cannot stall the receiver; a listener
			// calling getState() on the receiver thread would never get its reply parsed and would
			// hit the timeout.
			new Thread(() -> listener.onStateChanged(open)).start();
		}
	}

	/**
	 * Process packet.
	 * @param buffer
	 * @param length
	 */
	private void processPacket(byte[] buffer, int length) {
		// A first byte of 0x01 marks an unsolicited event; anything else is a reply for
		// transmit(). For a state event, the first data byte after the header is 0x01 when the
		// drawer is open.
		boolean event = buffer[0] == 0x01;
		if (event) {
			int eventId = buffer[1] & 0xFF; 
			if (eventId == EVN_STATE_CHANGED) {
				boolean state = buffer[4] == 0x01;
				raiseStateChanged(state);
			}
		} else {
			// Copy packet to buffer.
			byte[] tmp = new byte[length];
			System.arraycopy(buffer, 0, tmp, 0, tmp.length);

			synchronized (mPacketBuffer) {
				mPacketBuffer.add(tmp);
				// Wakes a transmit() waiting on this list before its 10 ms wait runs out.
				mPacketBuffer.notify();
			}
		}
	}

	/**
	 * Notify listeners for disconnected object.
	 */
	private void raiseDisconnected() {
		ConnectionListener listener = mConnectionListener;
		if (listener != null) {
			// Run on a separate thread, like state events, so the listener does not run inside the
			// receiver's finally block.
			new Thread(() -> listener.onDisconnect()).start();
		}
	}

	/**
	 * Set the ConnectionListener.
	 * @param listener
	 */
	public void setConnectionListener(ConnectionListener listener) {
		mConnectionListener = listener;
	}

	/**
	 * Set the StateListener.
	 * @param listener
	 */
	public void setStateListener(StateListener listener) {
		mStateListener = listener;
	}

	/**
	 * Get drawer state.
	 * @return Drawer state.
	 * @throws IOException Input/output error occurred 
	 * or command is not supported.
	 */
	public boolean getState() throws IOException {
		byte[] buffer = transmit(0x02, new byte[0]);
		// An empty reply reads as closed.
		return (buffer.length > 0 && buffer[0] == 1);
	}

	/**
	 * Open drawer.
	 * 
	 * @param time
	 * @throws IOException Input/output error occurred
	 * or command is not supported.
	 */
	public void open(int time) throws IOException {
		byte[] buffer = new byte[2];
		// time is sent as a 16-bit big-endian value; 30 gives 0x00 0x1E and bits above 16 are
		// dropped.
		buffer[0] = (byte)(time >> 8);
		buffer[1] = (byte)time;
		transmit(0x01, buffer);
	}

	/**
	 * Open drawer.
	 * 
	 * @throws IOException Input/output error occurred
	 * or command is not supported.
	 */
	public void open() throws IOException {
		open(30);
	}

	/**
	 * Enable or disable drawer events.
	 *  
	 * @param enable
	 * @throws IOException Input/output error occurred 
	 * or command is not supported.
	 */
	public void enableEvents(boolean enable) throws IOException {
		// The single data byte is 1 to enable and 0 to disable.
		transmit(0x03, new byte[] { (byte)(enable ? 1 : 0) });
	}
}
