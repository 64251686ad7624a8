/*
 * Exercises the Hub client against a HubStub. It covers slave type and state, USB descriptors,
 * NVRAM, baud rate and charge current, a data round trip through a slave, plug and unplug events,
 * and error and timeout paths. connect registers a SlaveConnection listener that turns each
 * callback into a string in events. It then plugs an RS232 slave with id 1 and waits for that
 * slave's connected event, so every test starts with the slave ready.
 */
package com.mirivo.hub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.mirivo.stubs.HubStub;

public class HubTest {
	private static final byte[] DEVICE_DESCRIPTOR = {0x12, 0x01, 0x00, 0x02};

	private HubStub stub;
	private Hub hub;
	private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

	@Before
	public void connect() throws Exception {
		stub = new HubStub();
		Socket socket = stub.connect();
		hub = new Hub(socket.getInputStream(), socket.getOutputStream());
		hub.setSlaveConnectionListener(new SlaveConnection() {
			@Override
			public void onSlaveConnected(int slaveID) {
				events.add("connected " + slaveID);
			}

			@Override
			public void onSlaveDisconnected(int slaveID, boolean overcurrent) {
				events.add((overcurrent ? "overcurrent " : "disconnected ") + slaveID);
			}
		});
		stub.plug(1, Hub.SLAVE_TYPE_RS232, DEVICE_DESCRIPTOR, "Loopback");
		assertEquals("connected 1", events.poll(2, TimeUnit.SECONDS));
	}

	@After
	public void close() throws IOException {
		hub.close();
		stub.close();
	}

	@Test
	public void slaveSettingsAndDescriptors() throws Exception {
		assertEquals(Hub.SLAVE_TYPE_RS232, hub.getSlaveType(1));
		assertEquals(Hub.SLAVE_STATE_READY, hub.getSlaveState(1));
		assertArrayEquals(DEVICE_DESCRIPTOR, hub.getUsbDeviceDescriptor(1));
		assertEquals("Loopback", hub.getUsbStringDescriptor(1));

		hub.writeNVRAM(1, new byte[] {1, 2, 3});
		byte[] nvram = hub.readNVRAM(1);
		// readNVRAM returns all 128 bytes; after writing {1, 2, 3}, the fourth byte reads as zero.
		assertEquals(128, nvram.length);
		assertArrayEquals(new byte[] {1, 2, 3, 0}, Arrays.copyOf(nvram, 4));

		hub.setBaudRate(1, 115200);
		assertEquals(115200, stub.getBaudRate(1));
		hub.setAppleChargeCurrent(2100);
		assertEquals(2100, stub.getChargeCurrent());
	}

	@Test
	public void bytesRoundTripThroughTheSlave() throws Exception {
		InputStream in = hub.getDataInputStream(1);
		OutputStream out = hub.getDataOutputStream(1);
		byte[] data = new byte[3000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		out.write("ping".getBytes());
		out.write(data); // more than one packet in one call
		out.flush();
		byte[] buffer = new byte[4 + data.length];
		int n = 0;
		// read may return fewer bytes than asked, so the loop keeps reading at offset n until all
		// 4 + 3000 = 3004 bytes are in.
		while (n < buffer.length) {
			n += in.read(buffer, n, buffer.length - n);
		}
		assertEquals("ping", new String(buffer, 0, 4));
		assertArrayEquals(data, Arrays.copyOfRange(buffer, 4, buffer.length));
	}

	@Test
	public void disconnectAndOvercurrentReachTheListener() throws Exception {
		// unplug with false is reported as a plain disconnect; unplug with true is reported
		// through the overcurrent flag, which the listener writes as "overcurrent 2".
		stub.unplug(1, false);
		assertEquals("disconnected 1", events.poll(2, TimeUnit.SECONDS));
		assertEquals(Hub.SLAVE_STATE_DISCONNECTED, hub.getSlaveState(1));
		stub.plug(2, Hub.SLAVE_TYPE_USB, DEVICE_DESCRIPTOR, "Scanner");
		assertEquals("connected 2", events.poll(2, TimeUnit.SECONDS));
		stub.unplug(2, true);
		assertEquals("overcurrent 2", events.poll(2, TimeUnit.SECONDS));
	}

	@Test
	public void hubErrorAndSilence() throws Exception {
		try {
			// Slave 9 was never plugged; the hub's error comes back as a HubException carrying
			// ERROR_SLAVE.
			hub.getSlaveType(9);
			fail();
		} catch (HubException e) {
			assertEquals(Hub.ERROR_SLAVE, e.getErrorCode());
		}

		// With the stub silent, a query fails with an IOException whose message is "Timeout".
		stub.setSilent(true);
		try {
			hub.getSlaveState(1);
			fail();
		} catch (IOException e) {
			assertEquals("Timeout", e.getMessage());
		}
	}
}
