package com.dravilio.net;

import com.dravilio.app.Log;
import com.dravilio.player.Controls;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The client's connection to the server. A daemon thread connects and reads: lines arriving from
 * the server wait in a queue that the game drains with {@link #poll()}, and outgoing lines are
 * written straight to the socket.
 *
 * <p>The first line sent is {@code HELLO} with the protocol version and the player's name. When the
 * connection ends the reason is kept in {@link #error()}, and {@link #state()} becomes
 * {@link State#FAILED} if the server could not be reached or {@link State#CLOSED} otherwise.
 */
public final class Client {

	/**
	 * FAILED and CLOSED are final: once either is set, fail() ignores every later call.
	 */
	public enum State { CONNECTING, CONNECTED, FAILED, CLOSED }

	/** Connection-opening timeout; past it the server is assumed unreachable and this turns failed. */
	private static final int CONNECT_TIMEOUT_MS = 5000;

	private final String host;
	private final int port;
	private final String name;

	/**
	 * Filled by the net thread and drained by the game thread, which is why the queue is
	 * concurrent.
	 */
	private final ConcurrentLinkedQueue<String> inbox = new ConcurrentLinkedQueue<>();
	private final StringBuilder sb = new StringBuilder(128); // builds every outgoing line
	private final char[] chars = new char[512];              // longer outgoing lines are cut to this
	private volatile BufferedWriter out;
	private volatile Socket socket;
	private volatile State state = State.CONNECTING;
	private volatile String error = "";

	public Client(String host, int port, String name) {
		this.host = host;
		this.port = port;
		this.name = name;
		Thread t = new Thread(this::connectAndRead, "net"); // its own thread, never the game's
		// A daemon thread does not keep the JVM alive when the game exits.
		t.setDaemon(true);
		t.start();
	}

	public State state()   { return state; }
	public String error()  { return error; }
	public String host()   { return host; }
	public int port()      { return port; }

	/** @return the next line from the server (without its newline), or null when there is none yet */
	public String poll() {
		// Never blocks, so it can be called each frame until it returns null.
		return inbox.poll();
	}

	/** Sends one input command. */
	public void sendInput(Controls c) {
		sb.setLength(0);
		sb.append("IN ").append(c.seq).append(' ').append(c.moveX).append(' ').append(c.moveZ).append(' ')
				.append(c.yawQ).append(' ').append(c.pitchQ).append(' ').append(c.flags()).append(' ')
				.append(c.slot).append(' ').append(c.drops).append('\n');
		write();
	}

	/** Sends a chat line. */
	public void sendChat(String text) {
		sb.setLength(0);
		sb.append("SAY ").append(text).append('\n');
		write();
	}

	public void sendPong(long token) {
		sb.setLength(0);
		sb.append("PONG ").append(token).append('\n');
		write();
	}

	public void sendPing(long token) {
		sb.setLength(0);
		sb.append("PING ").append(token).append('\n');
		write();
	}

	private void write() {
		BufferedWriter w = out;
		if (w == null || state != State.CONNECTED) return; // not connected: the line is dropped
		try {
			int n = Math.min(sb.length(), chars.length);
			sb.getChars(0, n, chars, 0);
			chars[n - 1] = '\n'; // a cut line still ends, so it cannot run into the next one
			w.write(chars, 0, n);
			w.flush();
		} catch (IOException e) {
			// Writing only happens while connected, so a failure here means an established
			// connection dropped.
			fail(State.CLOSED, "connection lost");
		}
	}

	/** Leaves deliberately, closing the socket. */
	public void close() {
		fail(State.CLOSED, "left");
	}

	/**
	 * Records the reason and the final state and closes the socket. Does nothing once the connection
	 * has already failed or closed, so the first reason is kept.
	 * @param s   the final state
	 * @param why the reason reported by {@link #error()}
	 */
	private synchronized void fail(State s, String why) {
		if (state == State.FAILED || state == State.CLOSED) return;
		error = why;
		state = s;
		Socket sock = socket;
		// Closing the socket also unblocks readLine on the net thread. The IOException that
		// follows then finds the state already final and changes nothing.
		if (sock != null) try { sock.close(); } catch (IOException ignored) {}
	}

	private void connectAndRead() {
		try {
			Socket s = new Socket();
			s.setTcpNoDelay(true); // small lines should leave at once rather than wait for Nagle
			s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
			// Published before the HELLO so that a close() from here on can close the socket.
			socket = s;
			BufferedWriter w = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
			// HELLO must be the first line. out is published only after it is flushed, so no
			// game-thread write can go ahead of it.
			w.write("HELLO " + Wire.VERSION + ' ' + name + '\n');
			w.flush();
			out = w;
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8), 16384);
			// Set last because write() needs both out and CONNECTED. The catch below also relies
			// on CONNECTING to tell a failed connect or HELLO from a lost connection. Checked
			// under fail()'s lock: a close() that came before the socket was published could not
			// close it, so it is closed here and the state stays CLOSED.
			synchronized (this) {
				if (state != State.CONNECTING) {
					s.close();
					return;
				}
				state = State.CONNECTED;
			}
			// No read timeout is set, so readLine waits until a line arrives or the socket closes.
			// It strips the line terminator.
			String line;
			while ((line = in.readLine()) != null) inbox.add(line);
			// readLine returned null, so the server ended the stream in an orderly way.
			fail(State.CLOSED, "the server closed the connection");
		} catch (IOException e) {
			if (state == State.CONNECTING) {
				Log.warn("connect to " + host + ":" + port + " failed: " + e);
				fail(State.FAILED, "could not reach the server, press play to try again");
			} else {
				fail(State.CLOSED, "connection lost");
			}
		}
	}
}
