package com.dravilio.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** net.Client against a bare listening socket. */
class ClientTest {

	@Test
	void leavingWhileStillConnectingClosesTheConnection() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			Client c = new Client("localhost", server.getLocalPort(), "ALICE");
			c.close();
			try (Socket s = server.accept()) {
				// A HELLO may still go out, but then the stream ends rather than staying open.
				s.setSoTimeout(5000);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				for (String line; (line = in.readLine()) != null; ) {
					assertTrue(line.startsWith("HELLO "), line);
				}
			}
			assertEquals(Client.State.CLOSED, c.state());
			assertEquals("left", c.error());
		}
	}
}
