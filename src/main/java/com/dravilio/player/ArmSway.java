package com.dravilio.player;

import com.dravilio.math.MathUtil;

/**
 * The first-person fist bobs gently while its owner walks: a sine that
 * rocks left to right at the step rate while dipping slightly each
 * stride. Pure data, no GL.
 *
 * <p>It settles rather than snapping off: the bob eases out as the
 * walker stops or leaves the ground and then holds at neutral instead
 * of freezing mid-step. Faster speeds step quicker, sliding from the
 * walking rate at 6 m/s to the sprinting rate at 12 m/s.
 */
public final class ArmSway {
    /** Oscillation rate at walking pace. */
    static final float WALK_RATE = 1.5f;
    /** Oscillation rate once fully sprinting. */
    static final float SPRINT_RATE = 2.0f;
    /** Peak sideways sway in m. */
    static final float SIDE = 0.014f;
    /** Peak downward dip in m on each step. */
    static final float DIP = 0.009f;
    /** Response speed for the bob to settle and for the walk-in
     *  amount, per second. */
    private static final float EASE = 6.0f;

    private float phase;
    private float amount;

    /** Step rate at the given horizontal speed, sliding from walk to
     *  sprint as the player breaks into a run. */
    static float rate(float speed) {
        // 6 to 12 m/s maps to t 0..1. At 9 m/s t is 0.5 and the rate is 1.75. Slower speeds keep
        // the walk rate and faster ones the sprint rate.
        float t = MathUtil.clamp01((speed - Player.WALK_SPEED) / (Player.SPRINT_SPEED - Player.WALK_SPEED));
        return MathUtil.lerp(WALK_RATE, SPRINT_RATE, t);
    }

    /** Gather up or wind down the bob and advance its phase.
     *  @param speed   horizontal walking speed in m/s
     *  @param onGround whether the player is on firm ground (no bob in air)
     *  @param dt      seconds since the previous frame */
    public void update(float speed, boolean onGround, float dt) {
        float target = onGround ? MathUtil.clamp01(speed / Player.WALK_SPEED) : 0f;
        // Eases a fixed share of the gap each frame. Capping the factor at 1 stops a long frame
        // from overshooting the target.
        amount += (target - amount) * Math.min(1f, EASE * dt);
        // Snap the tail to zero so the fade ends at true rest.
        if (amount < 0.001f) amount = 0f;
        // The phase only advances as the bob fades in, so a standing
        // player keeps the arm at its rest phase.
        phase += 2f * (float) Math.PI * rate(speed) * 0.5f * dt * Math.min(1f, amount * 2f);
        if (phase > 2f * (float) Math.PI) phase -= 2f * (float) Math.PI;
    }

    /** Sideways offset in m (rocks left to right each step). */
    public float x() { return (float) Math.sin(phase) * SIDE * amount; }
    /** Vertical offset in m: a small dip on each step. */
    public float y() { return -(float) Math.abs(Math.sin(phase)) * DIP * amount; }
    /** Amount of walk currently blended in, 0 (settled) to 1 (walking). */
    public float amount() { return amount; }
}
