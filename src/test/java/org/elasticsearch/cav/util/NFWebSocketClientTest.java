/*
 * Each test sends a controller message from the client and waits on a semaphore until the echoed
 * copy has gone through the client's own handling, then reads the client's status. The reconnect
 * tests count onError calls to learn how many attempts were made.
 */
package org.elasticsearch.cav.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The controller is played by a WebSocket server on 127.0.0.1 that sends back each message the tests
 * make up. Sending it from the client keeps it after the server's side of the handshake.
 */
class NFWebSocketClientTest {

	private static WebSocketServer controller;

	@BeforeAll
	static void startController() throws InterruptedException {
		CountDownLatch started = new CountDownLatch(1);
		// Port 0 lets the system choose a free loopback port, which the tests read back through
		// getPort.
		controller = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
			public void onOpen(WebSocket conn, ClientHandshake handshake) {
			}

			public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			}

			public void onMessage(WebSocket conn, String message) {
				conn.send(message);
			}

			public void onError(WebSocket conn, Exception ex) {
			}

			public void onStart() {
				started.countDown();
			}
		};
		controller.start();
		// start runs the server on its own thread, so the latch holds the tests until the server
		// is listening.
		assertTrue(started.await(10, TimeUnit.SECONDS));
	}

	@AfterAll
	static void stopController() throws InterruptedException {
		controller.stop();
	}

	/**
	 * The client under test, counting the messages it has handled and the errors it has met.
	 */
	private static class CountingClient extends NFWebSocketClient {
		final Semaphore handled = new Semaphore(0);
		final AtomicInteger errors = new AtomicInteger();

		CountingClient(int port) {
			super(URI.create("ws://127.0.0.1:" + port));
		}

		@Override
		public void onMessage(String message) {
			// The inherited handling runs first, so the semaphore is released only after the
			// status has been updated.
			super.onMessage(message);
			handled.release();
		}

		@Override
		public void onError(Exception ex) {
			super.onError(ex);
			errors.incrementAndGet();
		}

		String statusAfter(String message) throws InterruptedException {
			send(message);
			// The call fails rather than hangs if no echo is handled within ten seconds, and each
			// call takes one permit to match its one message.
			assertTrue(handled.tryAcquire(10, TimeUnit.SECONDS));
			return getStatus();
		}
	}

	@Test
	void statusFollowsTheResultToken() throws Exception {
		CountingClient client = new CountingClient(controller.getPort());
		assertTrue(client.connectBlocking(10, TimeUnit.SECONDS));
		try {
			assertEquals("SUCCESS", client.statusAfter("cmon_ctrl_msg_type:resp;cmon_ctrl_msg_resp:result=SUCCESS;id=7"));
			// A message with no result token leaves the status from the previous message in place.
			assertEquals("SUCCESS", client.statusAfter("cmon_ctrl_msg_type:heartbeat;id=8"));
			// When the result token carries no value, the status is expected to be the token text
			// itself.
			assertEquals("cmon_ctrl_msg_resp:result", client.statusAfter("id=9;cmon_ctrl_msg_resp:result"));
		} finally {
			client.closeBlocking();
		}
	}

	@Test
	void reconnectSucceedsWhenTheControllerIsUp() throws Exception {
		CountingClient client = new CountingClient(controller.getPort());
		assertTrue(client.connectBlocking(10, TimeUnit.SECONDS));
		try {
			assertTrue(client.reconnectClient(3, 0, client));
		} finally {
			client.closeBlocking();
		}
	}

	@Test
	void reconnectGivesUpAfterMaxTryWhenNothingListens() throws Exception {
		int port;
		// The port is taken from a socket that is closed right away, so nothing listens on it when
		// the client connects.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		CountingClient client = new CountingClient(port);
		assertFalse(client.connectBlocking(10, TimeUnit.SECONDS));
		// The counter is reset so that only errors from the reconnect attempts are counted: three
		// tries give three errors.
		client.errors.set(0);
		assertFalse(client.reconnectClient(3, 0, client));
		assertEquals(3, client.errors.get());
	}
}
