/*
 * Checks the EMSR client against an EMSRStub created with name EMSR-TEST, version parts 2 and 5
 * and serial bytes 0x12 0x34. It covers device information, key loading and key information,
 * encryption type, enable and disable, card swipes, and error statuses. assertStatus runs a call
 * that must throw EMSRException and compares its status code; any other IOException passes out and
 * fails the test.
 */
package com.mirivo.emsr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.mirivo.stubs.EMSRStub;

public class EMSRTest {
	private EMSRStub stub;
	private EMSR emsr;

	@Before
	public void connect() throws IOException {
		stub = new EMSRStub("EMSR-TEST", 2, 5, new byte[] {0x12, 0x34});
		Socket socket = stub.connect();
		emsr = new EMSR(socket.getInputStream(), socket.getOutputStream());
	}

	@After
	public void close() throws IOException {
		emsr.close();
		stub.close();
	}

	private static void assertStatus(int status, ThrowingCall call) throws IOException {
		try {
			call.run();
			// AssertionError from fail() is not an EMSRException, so a call that returns normally
			// is not swallowed by the catch.
			fail();
		} catch (EMSRException e) {
			assertEquals(status, e.getStatusCode());
		}
	}

	private interface ThrowingCall {
		void run() throws IOException;
	}

	@Test
	public void information() throws Exception {
		EMSR.EMSRInformation info = emsr.getInformation();
		assertEquals("EMSR-TEST", info.name);
		// The version joins the stub's two numbers with a dot, and the serial gives each byte as
		// two hex digits and a space, so {0x12, 0x34} becomes "12 34 " with a trailing space.
		assertEquals("2.5", info.version);
		assertEquals("12 34 ", info.serial);
	}

	@Test
	public void loadedKeyInformation() throws Exception {
		emsr.loadKey(new byte[] {EMSRStub.KEY_LOAD, EMSR.KEY_AES_DATA_ENCRYPTION, 0, 0, 1, 2, 9, 9, 9, 9});
		EMSR.EMSRKeyInformation key = emsr.getKeyInformation(EMSR.KEY_AES_DATA_ENCRYPTION);
		// Version 258 comes from the bytes 1, 2 in the loaded key data: 1 × 256 + 2.
		assertEquals(258, key.version);
		assertFalse(key.tampered);
		stub.setTampered(true);
		assertTrue(emsr.getKeyInformation(EMSR.KEY_AES_DATA_ENCRYPTION).tampered);

		// Asking for KEY_TMK_AES, which this test never loaded, yields STATUS_EMSR_SYNTAX_ERROR
		// inside an EMSRException.
		assertStatus(EMSR.STATUS_EMSR_SYNTAX_ERROR, () -> emsr.getKeyInformation(EMSR.KEY_TMK_AES));
	}

	@Test
	public void encryptionTypeAndEnable() throws Exception {
		emsr.setEncryptionType(EMSR.ENCRYPTION_TYPE_AES256);
		assertEquals(EMSR.ENCRYPTION_TYPE_AES256, stub.getEncryptionType());
		emsr.enable();
		assertTrue(stub.isEnabled());
		emsr.disable();
		assertFalse(stub.isEnabled());

		// Enabling and disabling from one thread keep out of another thread's exchanges.
		FutureTask<Void> other = new FutureTask<>(() -> {
			for (int i = 0; i < 20; i++) {
				assertEquals("EMSR-TEST", emsr.getInformation().name);
			}
			return null;
		});
		new Thread(other).start();
		for (int i = 0; i < 20; i++) {
			emsr.enable();
			emsr.disable();
		}
		other.get();
	}

	@Test
	public void swipeThenTestAndReadCardData() throws Exception {
		emsr.enable();
		stub.swipe("%B4111111111111111^DOE/J^2512?".getBytes(), ";4111111111111111=2512?".getBytes(), null);
		assertEquals(1, emsr.test(1000));
		// After the swipe, test returns 1 and the stub reports the reader as disabled.
		assertFalse(stub.isEnabled());
		assertArrayEquals(";4111111111111111=2512?".getBytes(), emsr.readCardData(EMSR.MODE_READ_TRACK2));
		// Reading all three tracks joins track 1 and track 2; track 3 was swiped as null and adds
		// nothing.
		assertEquals("%B4111111111111111^DOE/J^2512?;4111111111111111=2512?",
				new String(emsr.readCardData(EMSR.MODE_READ_TRACK1 | EMSR.MODE_READ_TRACK2 | EMSR.MODE_READ_TRACK3)));
	}

	@Test
	public void errorStatusesAndSilence() throws Exception {
		// No card within the test time.
		assertStatus(EMSR.STATUS_EMSR_NO_DATA, () -> emsr.test(200));
		// A key load with a sub-command the reader does not know.
		assertStatus(EMSR.STATUS_EMSR_INVALID_COMMAND, () -> emsr.loadKey(new byte[] {0x77}));

		// Once the stub is silent, the next exchange fails with an IOException whose message is
		// exactly "Timeout".
		stub.setSilent(true);
		try {
			emsr.getInformation();
			fail();
		} catch (IOException e) {
			assertEquals("Timeout", e.getMessage());
		}
	}
}
