package com.mirivo.emsr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * The EMSR class used to read magnetic cards.
 *
 */
public class EMSR {
	/**
	 * Default command timeout value is 1 second.
	 */
	private static final int DEFAULT_TIMEOUT = 1000;

	/**
	 * Status codes offset.
	 */
	private static final int STATUS_EMSR_OFFSET = 0;

	/**
	 * Invalid command (for example, trying to set master key in open mode).
	 */
	public static final int STATUS_EMSR_INVALID_COMMAND = STATUS_EMSR_OFFSET + 0x01;

	/**
	 * Functionality not allowed in the current mode (for example if tried to 
	 * set master key in open mode).
	 */
	public static final int STATUS_EMSR_NO_PERMISSION = STATUS_EMSR_OFFSET + 0x02;

	/**
	 * Card error
	 */
	public static final int STATUS_EMSR_CARD_ERROR    = STATUS_EMSR_OFFSET + 0x03;

	/**
	 * Player command syntax error.
	 */
	public static final int STATUS_EMSR_SYNTAX_ERROR  = STATUS_EMSR_OFFSET + 0x04;

	/**
	 * No response.
	 */
	public static final int STATUS_EMSR_NO_RESPONSE   = STATUS_EMSR_OFFSET + 0x05;

	/**
	 * No data from swipe card or Barcode.
	 */
	public static final int STATUS_EMSR_NO_DATA       = STATUS_EMSR_OFFSET + 0x06;

	/**
	 * Bad array allocation.
	 */
	public static final int STATUS_EMSR_BAD_ARRAY     = STATUS_EMSR_OFFSET + 0x10;

	/**
	 * No barcode has been read.
	 */
	public static final int STATUS_EMSR_NO_BARCODE_READ = STATUS_EMSR_OFFSET + 0x11;

	/**
	 * Description: No barcode scanner EE.
	 */
	public static final int STATUS_EMSR_BARCODE_MISHMASH = STATUS_EMSR_OFFSET + 0x12;

	/**
	 * No barcode scanner installed explicit error code.
	 */
	public static final int STATUS_EMSR_BARCODE_NO_READER = STATUS_EMSR_OFFSET + 0x13;

	/**
	 * Description: Invalid length of the data.
	 */
	public static final int STATUS_EMSR_INVALID_LENGTH = STATUS_EMSR_OFFSET + 0x14;

	/**
	 * Tampered EEPROM of RBA1 – EEPROM is fail, RBA1 is broken.
	 */
	public static final int STATUS_EMSR_TAMPERED = STATUS_EMSR_OFFSET + 0x15;

	/**
	 * Invalid digital signature.
	 */
	public static final int STATUS_EMSR_INVALID_SIGNATURE = STATUS_EMSR_OFFSET + 0x16;

	/**
	 * Hard error.
	 */
	public static final int STATUS_EMSR_HARD   = STATUS_EMSR_OFFSET + 0x17;

	/**
	 * AES authentication key number.
	 */
	public static final int KEY_AES_AUTHENTICATION = 0x00;

	/**
	 * AES data encryption key number.
	 */
	public static final int KEY_AES_DATA_ENCRYPTION = 0x01;

	/**
	 * AES key-encryption-key number.
	 */
	public static final int KEY_AES_KEK = 0x02;

	/**
	 * TMK of AES key number.
	 */
	public static final int KEY_TMK_AES = 0x10;

	/**
	 * Master derivedUniqueKeyPerTransaction key number (DUKPT) number.
	 */
	public static final int KEY_DUKPT_MASTER = 0x20;

	/**
	 * No key set.
	 */
	public static final int KEY_NO_KEY = 0xFF;

	/**
	 * OLD RSA.
	 */
	public static final int ENCRYPTION_TYPE_OLD_RSA = 0x00;

	/**
	 * RSA.
	 */
	public static final int ENCRYPTION_TYPE_RSA = 0x05;

	/**
	 * Use AES-256.
	 */
	public static final int ENCRYPTION_TYPE_AES256 = 0x02;

	/**
	 * IDTECH encryption type.
	 */
	public static final int ENCRYPTION_TYPE_IDTECH = 0x03;

	/**
	 * Read track 1 data.
	 */
	public static final int MODE_READ_TRACK1 = 1 << 0;

	/**
	 * Read track 2 data.
	 */
	public static final int MODE_READ_TRACK2 = 1 << 1;

	/**
	 * Read track 3 data.
	 */
	public static final int MODE_READ_TRACK3 = 1 << 2;

	/**
	 * Read JIS data.
	 */
	public static final int MODE_READ_JIS = 1 << 5;

	/**
	 * Raw data read from the card reader.
	 */
	public static final int MODE_READ_RAW = 1 << 6;

	/**
	 * Value of <0><prefix><magnetic data><0>.
	 */
	public static final int MODE_READ_PREFIX = 1 << 7;

	/**
	 * Base EMSR communication input stream.
	 */
	private final InputStream mBaseInputStream;

	/**
	 * Base EMSR communication output stream.
	 */
	private final OutputStream mBaseOutputStream;

	/**
	 * Data buffer.
	 */
	private final List<Byte> mDataQueue;

	/**
	 * Last occurred stream exception.
	 */
	private IOException mBaseInputStreamException;

	/**
	 * Debug mode.
	 */
	private static boolean sDebug = false;

	/**
	 * Creates EMSR object over the given streams and starts the reading thread.
	 *
	 * @param in The given InputStream.
	 * @param out The given OutputStream.
	 * @throws IOException
	 */
	public EMSR(InputStream in, OutputStream out) throws IOException {
		// Both streams are checked before the reader thread starts.
		if (in == null) {
			throw new NullPointerException("The in is null");
		}

		if (out == null) {
			throw new NullPointerException("The out is null");
		}

		mBaseInputStream = in;
		mBaseOutputStream = out;
		// Synchronized because the reader thread adds while readByte() removes on caller threads.
		mDataQueue = Collections.synchronizedList(new LinkedList<Byte>());

		// Reader thread: moves every received byte into mDataQueue until an error is recorded or a
		// read fails; readByte() rethrows that error once the queue is drained.
		Thread readerThread = new Thread(() -> {
	        byte[] buffer = new byte[1024];

	        try {
	            while (mBaseInputStreamException == null) {
		            // A read of 0 bytes adds nothing and the loop goes on.
		            int bytesRead = read(buffer, 0, buffer.length);

		            for (int i = 0; i < bytesRead; i++) {
		                mDataQueue.add(buffer[i]);
		            }

		            // Sleeps after every read, including ones that returned data.
		            delay();
	            }
	        } catch (IOException e) {
	        	// An error recorded earlier, such as the one from close(), is kept rather than
	        	// replaced by the read failure that follows it.
	        	if (mBaseInputStreamException == null) {
	        		mBaseInputStreamException = e;
	        	}
	        }
	    });
	    readerThread.start();
	}

	/**
	 * Closes all communication channels with the device.
	 */
	public synchronized void close() {
		// Set before the streams close so readByte() reports the object as closed and the reader
		// loop stops.
		mBaseInputStreamException = new IOException("The object is closed");

		// Each stream is closed separately with failures ignored, so the output is closed even if
		// closing the input fails.
		try {
			if (mBaseInputStream != null) {
				mBaseInputStream.close();
			}
		} catch (IOException e) {
		}

		try {
			if (mBaseOutputStream != null) {
				mBaseOutputStream.close();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Short delay.
	 */
	private void delay() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Enable or disable debug mode.
	 *
	 * @param debug True is on debug mode, otherwise false.
	 */
	public static void setDebug(boolean debug) {
		// Static, so it affects every EMSR instance.
		sDebug = debug;
	}

	/**
	 * Print debug message into system out.
	 *
	 * @param message
	 */
	private void debug(String message) {
		if (sDebug) {
			System.out.println(message);
		}
	}

	/**
	 * Print debug message into system out.
	 *
	 * @param message
	 * @param buffer
	 * @param offset
	 * @param count
	 */
	private void debug(String message, byte[] buffer, int offset, int count) {
		if (sDebug) {
			message += byteArrayToHexString(buffer, offset, count);
			message += "(" + count + ")";
			debug(message);
		}
	}

	/**
	 * Returns data array converted to string in hex format.
	 *
	 * @param data Data array.
	 * @param offset Data offset.
	 * @param length Data length.
	 * @return Data converted to string.
	 */
	private static String byteArrayToHexString(byte[] data, int offset, int length) {
		final char[] HEX_CHARS = new char[] {
			'0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
		};

		// Three characters per byte, trailing space included.
		char[] buf = new char[length * 3];
		int bufCount = 0;

		for (int i = 0; i < length; i++) {
		    // The mask removes sign extension from the shift, so 0xA0 gives 'A' rather than a
		    // negative index.
		    buf[bufCount++] = HEX_CHARS[(data[offset + i] >> 4) & 0xF];
		    buf[bufCount++] = HEX_CHARS[data[offset + i] & 0xF];
			buf[bufCount++] = ' ';
		}

		return new String(buf, 0, bufCount);
	}

	/**
	 * Returns data array converted to string in hex format.
	 *
	 * @param data Data array.
	 * @return Data converted to string.
	 */
	private static String byteArrayToHexString(byte[] data) {
		return byteArrayToHexString(data, 0, data.length);
	}

	/**
	 * Writes data buffer to the output stream.
	 *
	 * @param buffer Data array.
	 * @param offset Data offset.
	 * @param byteCount Data length.
	 * @throws IOException
	 */
	private synchronized void write(byte[] buffer, int offset, int byteCount) throws IOException {
		// Synchronized so two writes are not interleaved on the stream.
		mBaseOutputStream.write(buffer, offset, byteCount);
		mBaseOutputStream.flush();
		debug("<EMSR> >> ", buffer, offset, byteCount);
	}

	/**
	 * Reads the specified length of data to the buffer.
	 *
	 * @param buffer Data array.
	 * @param offset Data offset.
	 * @param byteCount Data length.
	 * @return Return the total number of bytes to the buffer.
	 * @throws IOException
	 */
	private int read(byte[] buffer, int offset, int byteCount) throws IOException {
		int res = mBaseInputStream.read(buffer, offset, byteCount);
		// End of stream becomes an IOException, which stops the reader thread; 0 is returned as
		// is.
		if (res == -1) {
			throw new IOException("The end of the stream is reached");
		} else if (res > 0) {
			debug("<EMSR> << ", buffer, offset, res);
		}
		return res;
	}

	/**
	 * Reads a byte from the data buffer.
	 *
	 * @param timeout The time interval in milliseconds.
	 * @return Returns the byte data.
	 * @throws IOException
	 */
	private int readByte(int timeout) throws IOException {
		// The deadline covers this one byte only.
		long start = System.currentTimeMillis() + timeout;

		if (mDataQueue == null) {
			throw new IOException("The input stream is null");
		}

		// Buffered bytes are still returned after an error; the error surfaces only once the queue
		// is empty.
		while (mDataQueue.isEmpty()) {
			if (mBaseInputStreamException != null) {
				throw mBaseInputStreamException;
			}

			if (start < System.currentTimeMillis()) {
				throw new IOException("Timeout");
			} else {
				delay();
			}
		}

		// Masked to 0..255 so the byte is not sign-extended.
		return mDataQueue.remove(0) & 0xFF;
	}

	/**
	 * Low level communication with the EMSR.
	 *
	 * @param packet The input data array.
	 * @return Returns data received from the EMSR.
	 * @throws IOException
	 */
	public synchronized byte[] transmitEMSR(byte[] packet) throws IOException {
        // Reply layout: two leading bytes, the second being the status, then a 2-byte big-endian
        // data length, then that many data bytes. Each byte gets its own 1 second timeout, so a
        // long reply may take longer in total.
        write(packet, 0, packet.length);

        // Receive mag reader response
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        out.write(readByte(DEFAULT_TIMEOUT));
        out.write(readByte(DEFAULT_TIMEOUT));

        // Receive mag reader response length.
        int length = readByte(DEFAULT_TIMEOUT);
        out.write(length);
        // Combines the two length bytes; 0x01 then 0x2C gives 300.
        length = (length << 8) + readByte(DEFAULT_TIMEOUT);
        // write() keeps only the low 8 bits, so this stores the length LSB (0x2C for 300) and the
        // header is rebuilt exactly as received.
        out.write(length);

        // Receive mag reader response data.
        for (int i = 0; i < length; i++) {
        	out.write(readByte(DEFAULT_TIMEOUT));
        }

        return out.toByteArray();
    }

	/**
	 * Transmits specified command to the device.
	 *
	 * @param command Command to be executed.
	 * @param data Command data.
	 * @return Data returned by device.
	 * @throws EMSRException
	 * @throws IOException
	 */
	private byte[] transmitEMSR(int command, byte[] data) throws EMSRException, IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		buffer.write(command); // Command code.
		buffer.write(0x00); // Logical device address.
		buffer.write(data.length >> 8); // Data length MSB.
		buffer.write(data.length); // Data length LSB.
		buffer.write(data);

		byte[] result = transmitEMSR(buffer.toByteArray());
		// The second reply byte is the status; with the offset at 0, a code of 0x06 becomes
		// STATUS_EMSR_NO_DATA.
		int code = result[1] & 0xFF;

		if (code != 0) { // Device reported an error status.
			throw new EMSRException(STATUS_EMSR_OFFSET + code);
		}

		int length  = ((result[2] & 0xFF) << 8) + (result[3] & 0xFF); // Read length.

		// The declared length must match the bytes actually collected after the 4-byte header.
		if (length != result.length - 4) {
			throw new IOException("Invalid packet content");
		}

		byte[] buffer1 = new byte[length];
		// Only the data after the 4-byte header is returned.
		System.arraycopy(result, 4, buffer1, 0, buffer1.length);
		return buffer1;
	}

	/**
	 * Transmits specified command to the device.
	 *
	 * @param command Command to be executed.
	 * @param subCommand Specific command data.
	 * @param data Command data.
	 * @return Data returned by the device.
	 * @throws EMSRException
	 * @throws IOException
	 */
	private byte[] transmitEMSR(int command, int subCommand, byte[] data) throws EMSRException, IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The sub-command becomes the first data byte, so the length sent is 1 + data.length.
		out.write(subCommand);
		out.write(data);

		return transmitEMSR(command, out.toByteArray());
	}

	/**
	 * Transmits specified command to the device.
	 *
	 * @param command Command to be executed.
	 * @param subCommand Specific command data.
	 * @return Data returned by the device.
	 * @throws EMSRException
	 * @throws IOException
	 */
	private byte[] transmitEMSR(int command, int subCommand) throws EMSRException, IOException {
		return transmitEMSR(command, subCommand, new byte[0]);
	}

	/**
	 * Enables the EMSR.
	 *
	 * @throws EMSRException
	 * @throws IOException
	 */
	public void enable() throws EMSRException, IOException {
		// A data byte of 1 enables; disable() sends 0 with the same sub-command.
		transmitEMSR(0x51, 0x01, new byte[] { 0x01 });
	}

	/**
	 * Disables the EMSR.
	 *
	 * @throws EMSRException
	 * @throws IOException
	 */
	public void disable() throws EMSRException, IOException {
		transmitEMSR(0x51, 0x01, new byte[] { 0x00 });
	}

	/**
	 * The Structure EMSRInformation is used to return information when calling the get information method.
	 *
	 */
	public static class EMSRInformation {
		/**
		 * The name of the object.
		 */
		public final String name;

		/**
		 * The version of the object.
		 */
		public final String version;

		/**
		 * The serial number of the object.
		 */
		public final String serial;

		/**
		 * Constructor EMSRInformation.
		 *
		 * @param name The name of the object.
		 * @param version The version of the object.
		 * @param serial The serial number of the object.
		 */
		EMSRInformation(String name, String version, String serial) {
			this.name = name;
			this.version = version;
			this.serial = serial;
		}

		/**
		 * Get information string.
		 */
		public String toString() {
			return "EMSRInformation[name=" + name + ",version=" + version + ",serial=" + serial + "]";
		}
	}

	/**
	 * Get EMSR information. This command works both in open mode and in secure mode.
	 *
	 * @return Return information from the EMSR.
	 * @throws EMSRException
	 * @throws IOException
	 */
	public synchronized EMSRInformation getInformation() throws EMSRException, IOException {
		// Get name.
		byte[] tmp = transmitEMSR(0x01, 0x01);
		// Bytes 0 to 15 hold the name, decoded with the platform default charset and trimmed;
		// bytes 18 and 19 give the version, so 2 and 5 read as "2.5". The reply needs at least 20
		// bytes.
		String name = new String(tmp, 0, 16).trim();
		String version = (tmp[18] & 0xFF) + "." + (tmp[19] & 0xFF);

		// Device serial number.
		tmp = transmitEMSR(0x02, 0x0C);
		// The serial is hex with a space after every byte, trailing one included, e.g. "12 34 ".
		String sn = byteArrayToHexString(tmp);

		return new EMSRInformation(name, version, sn);
	}

	/**
	 * The Structure EMSRKeyInformation is used to return information when calling the get key information method.
	 *
	 */
	public static class EMSRKeyInformation {
		/**
		 * The key "tampered".
		 */
		public final boolean tampered;

		/**
		 * Version of the key.
		 */
		public final int version;

		/**
		 * Constructor EMSRKeyInformation.
		 *
		 * @param tam The key "tampered".
		 * @param ver Version of the key.
		 */
		EMSRKeyInformation(boolean tam, int ver) {
			tampered = tam;
			version = ver;
		}

		/**
		 * Get key information string.
		 */
		public String toString() {
			return "EMSRKeyInformation[tampered=" + tampered + ",version=" + version + "]";
		}
	}

	/**
	 * Get information about key.
	 *
	 * @param keyId Identifier of a stored key, specific for each EMSR.
	 * @return Return information about the key.
	 * @throws EMSRException
	 * @throws IOException
	 */
	public synchronized EMSRKeyInformation getKeyInformation(final int keyId) throws EMSRException, IOException {
		byte[] result = transmitEMSR(0x51, 0x28 , new byte[] { (byte)keyId });

		// Any nonzero first byte means tampered; byte 1 is not used.
		boolean isTamper = result[0] != 0;

		// Bytes 2 to 5 form a big-endian 32-bit version; 00 00 01 02 gives 258, and a top byte of
		// 0x80 or more gives a negative value.
		int version = (((result[2] & 0xFF) << 24)
					+ ((result[3] & 0xFF) << 16)
					+ ((result[4] & 0xFF) << 8)
					+ (result[5] & 0xFF));

		return new EMSRKeyInformation(isTamper, version);
	}

	/**
	 * Load key into EMSR. This command works in open mode only.
	 *
	 * @param input Input data array.
	 * @throws EMSRException
	 * @throws IOException
	 */
	public synchronized void loadKey(final byte[] input) throws EMSRException, IOException {
		// input is sent as the whole data section after command 0x51, so it must begin with its
		// own sub-command byte.
		transmitEMSR(0x51, input);
	}

	/**
	 * Set encryption type.
	 *
	 * @param type Type of the encryption.
	 * @throws EMSRException
	 * @throws IOException
	 */
	public synchronized void setEncryptionType(final int type) throws EMSRException, IOException {
		// Only the low 8 bits of type are sent.
		transmitEMSR(0x51, 0x31, new byte[] { (byte)type });
	}

	/**
	 * EMSR card detection.
	 *
	 * @param timeout The time interval in milliseconds during which will wait for card swipe.
	 * @return Return card swiped count.
	 * @throws EMSRException
	 * @throws IOException
	 */
	public synchronized int test(final int timeout) throws EMSRException, IOException {
		byte[] result = null;

		long t = System.currentTimeMillis() + timeout;
		// Enables the reader for the poll; it is disabled again after the loop.
		transmitEMSR(0x51, 0x01, new byte[] { 0x01 });
		while (t >= System.currentTimeMillis()) {
			try {
				// STATUS_EMSR_NO_DATA means no card yet, and the loop polls again without pausing;
				// any other status ends the test with that exception.
				transmitEMSR(0x51, 0x02);
			} catch (EMSRException e) {
				if (e.getStatusCode() != EMSR.STATUS_EMSR_NO_DATA) {
					throw e;
				}
				// No card data yet, poll again.
				continue;
			}

			result = transmitEMSR(0x51, 0x04);

			// transmitEMSR returns an array whenever it does not throw, so the first successful
			// poll ends the loop.
			if (result != null) {
				break;
			}
		}
		transmitEMSR(0x51, 0x01, new byte[] { 0x00 });

		// result stays null if the deadline passes without a card, which is reported as
		// STATUS_EMSR_NO_DATA.
		if (result == null || result.length == 0) {
			throw new EMSRException(EMSR.STATUS_EMSR_NO_DATA);
		}

		return result[0] & 0xFF;
	}

	/**
	 * Read track 1, 2 and 3 data from the Card
	 *
	 * @param mode Mode of reading.
	 * @return Return data from the card 1, 2 and 3.
	 * @throws EMSRException
	 * @throws IOException
	 */
	public synchronized byte[] readCardData(final int mode) throws EMSRException, IOException {
		// mode is an OR of MODE_READ_* flags sent as one byte; MODE_READ_TRACK1 | MODE_READ_TRACK2
		// gives 0x03.
		return transmitEMSR(0x51, 0x22, new byte[] { (byte)mode });
	}

}
