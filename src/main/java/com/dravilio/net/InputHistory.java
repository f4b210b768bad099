package com.dravilio.net;

import com.dravilio.player.Controls;
import com.dravilio.player.Player;

/**
 * The local player's recent input commands, kept in order in a ring so that {@link #replayAfter}
 * can re-run those the server has not yet acknowledged on top of a corrected position.
 */
public final class InputHistory {

	/** The most commands kept; older ones are evicted. */
	public static final int SIZE = 256;

	private final Controls[] ring = new Controls[SIZE]; // recorded by value
	private int newest; // slot of the most recently pushed; meaningless while count is zero
	private int count;

	public InputHistory() {
		// Slots are filled once here and then overwritten in place by push, so recording allocates
		// nothing.
		for (int i = 0; i < SIZE; i++) ring[i] = new Controls();
	}

	/** Records one command, evicting the oldest outright when the ring is full. */
	public void push(Controls c) {
		// Advance before writing, so newest is always the slot just written. When count is SIZE,
		// this slot held the oldest command.
		newest = (newest + 1) % SIZE;
		ring[newest].set(c);
		count = Math.min(SIZE, count + 1);
	}

	/** @return how many commands are kept */
	public int count() {
		return count;
	}

	/**
	 * Replays every kept command newer than {@code seq} through {@code player}, oldest first, then
	 * keeps only the newest run of commands newer than {@code seq}.
	 * @param seq    the command number the server's authoritative position was computed for
	 * @param player the local player to re-step
	 * @param dt     seconds per replayed step
	 * @return how many commands were replayed
	 */
	public int replayAfter(int seq, Player player, float dt) {
		int replayed = 0;
		for (int k = count - 1; k >= 0; k--) {
			// floorMod keeps the slot non-negative; e.g. newest 2 and count 5 visit slots 254,
			// 255, 0, 1, 2.
			Controls c = ring[Math.floorMod(newest - k, SIZE)]; // oldest first
			if (c.seq <= seq) continue;
			player.update(dt, c, null);
			replayed++;
		}
		// keep the newest commands up to the first acknowledged one
		int keep = 0;
		// Counts back from the newest and stops at the first seq at or below the acknowledged one;
		// e.g. kept seqs 10 to 14 with seq 12 replay 13 and 14 and leave count 2.
		for (int k = 0; k < count && ring[Math.floorMod(newest - k, SIZE)].seq > seq; k++) keep++;
		count = keep;
		return replayed;
	}

	/** Forgets every kept command. */
	public void clear() {
		count = 0;
	}
}
