/*
 * Runs a Drawer client against a DrawerStub over a socket and checks open times, state events,
 * replies under two threads, disconnect notice and timeout. connect builds a fresh stub and drawer
 * for each test and puts every state value the drawer reports into events, which tests poll with a
 * time limit. close shuts the drawer before the stub.
 */
package com.mirivo.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.mirivo.stubs.DrawerStub;

public class DrawerTest {
	private DrawerStub stub;
	private Drawer drawer;
	private final BlockingQueue<Boolean> events = new LinkedBlockingQueue<>();

	@Before
	public void connect() throws IOException {
		stub = new DrawerStub();
		Socket socket = stub.connect();
		drawer = new Drawer(socket.getInputStream(), socket.getOutputStream());
		drawer.setStateListener(events::add);
	}

	@After
	public void close() throws IOException {
		drawer.close();
		stub.close();
	}

	@Test
	public void openThenPushShutRaisesStateEvents() throws Exception {
		// State events stay off until this call; noEventsUnlessEnabled checks that none arrive
		// without it.
		drawer.enableEvents(true);
		drawer.open(45);
		assertTrue(drawer.getState());
		assertEquals(45, stub.getOpenTime());
		assertEquals(Boolean.TRUE, events.poll(2, TimeUnit.SECONDS));

		stub.pushShut();
		assertEquals(Boolean.FALSE, events.poll(2, TimeUnit.SECONDS));
		assertFalse(drawer.getState());
	}

	@Test
	public void noEventsUnlessEnabled() throws Exception {
		drawer.open();
		assertTrue(drawer.getState());
		// open() with no argument gives the stub an open time of 30, where open(45) above gave 45.
		assertEquals(30, stub.getOpenTime());
		assertNull(events.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void commandsFromTwoThreadsEachGetTheirReply() throws Exception {
		FutureTask<Void> other = new FutureTask<>(() -> {
			for (int i = 0; i < 100; i++) {
				assertFalse(drawer.getState());
			}
			return null;
		});
		new Thread(other).start();
		// Both threads share one connection, so these loops check that each reply stays with its
		// own command; other.get() rethrows any assertion failure from the second thread.
		for (int i = 0; i < 100; i++) {
			drawer.enableEvents(false);
		}
		other.get();
	}

	@Test
	public void closedConnectionRaisesDisconnect() throws Exception {
		BlockingQueue<String> disconnects = new LinkedBlockingQueue<>();
		drawer.setConnectionListener(() -> disconnects.add("gone"));
		stub.close();
		assertNotNull(disconnects.poll(2, TimeUnit.SECONDS));
	}

	@Test
	public void silentDrawerTimesOut() {
		stub.setSilent(true);
		// fail() throws AssertionError, which the IOException catch does not take, so a getState
		// that returns still fails the test; the drawer's timeout message is "timeout" in
		// lowercase.
		try {
			drawer.getState();
			fail();
		} catch (IOException e) {
			assertEquals("timeout", e.getMessage());
		}
	}
}
