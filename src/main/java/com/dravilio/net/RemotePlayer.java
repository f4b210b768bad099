package com.dravilio.net;

import com.dravilio.math.MathUtil;
import com.dravilio.player.Figure;
import com.dravilio.player.Player;
import com.dravilio.world.Item;
import com.dravilio.world.Loot;

/**
 * One other player as this client sees them, reconstructed from the snapshots the server sends and
 * played back by interpolating between the last two of them.
 *
 * <p>It implements {@link Figure}, so it can be drawn and animated like any other figure. It is also
 * a {@link Loot.Collector} that never collects anything.
 */
public final class RemotePlayer implements Figure, Loot.Collector {

	/** Amplitude of the walking bob. */
	private static final float BOB = 0.03f;

	/** Landing from a fall faster than about this starts the landing dip. */
	private static final float SOFT_LANDING = 2.5f;

	/** How fast the landing dip plays out, per second. */
	private static final float LANDING_RATE = 4f;

	/** How far past the newest snapshot playback may run, as a fraction of the snapshot interval. */
	private static final float MAX_OVERSHOOT = 0.25f;

	public final int id;
	public final String name;

	// The two samples being blended between: the last two snapshots.
	private final float[] sx = new float[2], sy = new float[2], sz = new float[2];
	private final float[] syaw = new float[2], spitch = new float[2], swalk = new float[2], spunch = new float[2];
	private final boolean[] sground = new boolean[2];
	/**
	 * Arrival times of the older and the newer sample.
	 */
	private double arrived0, arrived1;
	private int received;

	private float x, y, z, yaw, pitch, walk, punch;
	private float speed;
	private float vy;
	private boolean ground = true;
	private float landTimer = 1; // ≥ 1 means no dip in progress

	public RemotePlayer(int id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Files a freshly arrived snapshot as the newest sample, keeping the one it displaces as the older
	 * one, and starts the landing dip if it brings the player down from a fast fall.
	 * @param now        arrival time
	 * @param vy         vertical velocity
	 * @param grounded   whether the player stands on the ground
	 * @param walkPhase  leg phase to drive the figure with
	 * @param punchPhase punch phase; zero or less when not punching
	 */
	public void push(double now, float x, float y, float z, float yaw, float pitch, float vy,
	                 boolean grounded, float walkPhase, float punchPhase) {
		// received > 0 is required because sground[1] means nothing before the first sample.
		if (received > 0 && grounded && !sground[1] && this.vy < -2.499f) {
			// landed from a fall fast enough to dip; the fall speed is the previous sample's, since a
			// grounded sample always reads 0
			landTimer = 0;
			// e.g. vy -5 gives a dip strength of 0.5. Falls slower than -3.5 get the 0.35 floor,
			// and falls faster than -10 get 1.
			landAmount = MathUtil.clamp(-this.vy / 10f, 0.35f, 1f);
		}
		if (received == 0) { // first sample: bracket the player with itself so there is something to draw
			set(0, x, y, z, yaw, pitch, walkPhase, punchPhase, grounded);
			// Both samples are equal, so the pretend 0.05 s interval moves nothing until the next
			// snapshot.
			arrived0 = now - 0.05;
			this.x = x; this.y = y; this.z = z; this.yaw = yaw;
		} else {
			set(0, sx[1], sy[1], sz[1], syaw[1], spitch[1], swalk[1], spunch[1], sground[1]);
			arrived0 = arrived1;
		}
		set(1, x, y, z, yaw, pitch, walkPhase, punchPhase, grounded);
		arrived1 = now;
		this.vy = vy;
		received++;
	}

	private float landAmount;

	private void set(int k, float x, float y, float z, float yaw, float pitch, float walk, float punch, boolean ground) {
		sx[k] = x; sy[k] = y; sz[k] = z;
		syaw[k] = yaw; spitch[k] = pitch; swalk[k] = walk; spunch[k] = punch; sground[k] = ground;
	}

	/**
	 * Moves the rendered figure to its playback position at time {@code now}, interpolating between
	 * the two kept snapshots.
	 * @param now current time, on the same clock as the arrival times
	 * @param dt  seconds since the last update
	 */
	public void update(double now, float dt) {
		if (received == 0) return;
		// The floor avoids dividing by a zero or tiny interval when two snapshots arrive close
		// together.
		double interval = Math.max(0.02, arrived1 - arrived0);
		float t = MathUtil.clamp((float) ((now - arrived1) / interval), 0f, 1f + MAX_OVERSHOOT); // allow a little overshoot past the newest sample
		// Playback runs one interval behind. With arrivals at 1.00 and 1.10 and now 1.15, t is
		// 0.5, halfway between the samples. At now 1.25, t is capped at 1.25.
		float nx = MathUtil.lerp(sx[0], sx[1], t);
		float ny = MathUtil.lerp(sy[0], sy[1], t);
		float nz = MathUtil.lerp(sz[0], sz[1], t);
		// Speed comes from how far the figure moved this frame. When dt is zero, the previous
		// speed is kept.
		if (dt > 0) {
			float dx = nx - x, dz = nz - z;
			speed = (float) Math.sqrt(dx * dx + dz * dz) / dt;
		}
		x = nx; y = ny; z = nz;
		yaw = lerpAngle(syaw[0], syaw[1], t);
		pitch = MathUtil.lerp(spitch[0], spitch[1], t);
		walk = swalk[1] >= swalk[0] ? MathUtil.lerp(swalk[0], swalk[1], t) : swalk[1]; // phase wraps – never interpolate across the wrap
		punch = spunch[1] > 0 ? spunch[1] : 0f; // the newest snapshot's punch phase, not interpolated
		ground = sground[1];
		// At LANDING_RATE 4, a dip lasts a quarter of a second.
		landTimer = Math.min(1, landTimer + dt * LANDING_RATE);
	}

	private static float lerpAngle(float a, float b, float t) {
		// IEEEremainder brings the difference into [-π, π], so the turn takes the short way: from
		// 3.0 to -3.0 it goes +0.283 across the wrap instead of -6.0. The result may lie outside
		// [-π, π].
		float d = (float) Math.IEEEremainder(b - a, (float) (Math.PI * 2));
		return a + d * t;
	}

	public float pitch() { return pitch; }
	public float punch() { return punch; }
	@Override public float x() { return x; }
	@Override public float y() { return y; }
	@Override public float renderY() { return y; }
	@Override public float z() { return z; }
	@Override public float yaw() { return yaw; }
	@Override public float horizontalSpeed() { return speed; }
	@Override public boolean onGround() { return ground; }
	@Override public float walkPhase() { return walk; }

	@Override public float verticalVelocity() { return vy; }

	@Override public float landingImpulse() {
		// Over landTimer 0 to 1, the sine rises and falls back to zero, scaled by the strength set
		// on landing.
		return landTimer >= 1 ? 0 : landAmount * (float) Math.sin(landTimer * Math.PI);
	}

	@Override public float bob() {
		// Full amplitude from speed 6 up and half at speed 3. sin(2·walk) bobs twice per 2π of
		// walk phase.
		return ground ? BOB * (float) Math.sin(2 * walk) * MathUtil.clamp(speed / Player.WALK_SPEED, 0f, 1f) : 0f;
	}

	/** Always {@code false}: another player never picks anything up on this client. */
	@Override public boolean collect(Item item) {
		return false;
	}
}
