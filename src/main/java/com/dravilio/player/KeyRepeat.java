package com.dravilio.player;

import com.dravilio.math.MathUtil;

/**
 * Turns a held key into repeated fires, like an OS auto-repeat driven by
 * the frame clock: one fire on the press, then after {@link #FIRST_DELAY}
 * held seconds repeats whose interval shortens from
 * {@link #START_INTERVAL} to {@link #MIN_INTERVAL} over {@link #RAMP}
 * seconds, so scrolling a long list speeds up. Pure time and polls, no GL.
 */
public final class KeyRepeat {
    /** Hold time before the first repeat, in seconds. */
    public static final float FIRST_DELAY = 0.3f;
    /** Interval between the first repeats, in seconds. */
    public static final float START_INTERVAL = 0.14f;
    /** Fastest interval the ramp accelerates towards, in seconds. */
    public static final float MIN_INTERVAL = 0.04f;
    /** Seconds of held repeat over which the interval ramps from start
     *  to min. */
    public static final float RAMP = 1.5f;

    private boolean wasDown;
    private float held;
    private float next;

    /**
     * One frame of polling.
     *
     * @param dt   the frame's delta time in seconds
     * @param down whether the key is held this frame
     * @return how many times the action fires this frame (0 most frames)
     */
    public int update(float dt, boolean down) {
        // Releasing resets, so the next press fires at once.
        if (!down) {
            wasDown = false;
            held = 0f;
            return 0;
        }
        // The press frame fires once, and its dt isn't counted toward the delay.
        if (!wasDown) {
            wasDown = true;
            held = 0f;
            next = FIRST_DELAY;
            return 1;
        }
        held += dt;
        int fires = 0;
        // next is the held time of the next repeat. A long frame can pass several and fire each
        // one. Repeats come at 0.30 s, 0.44 s, and so on.
        while (held >= next) {
            fires++;
            // The ramp counts from the first repeat, so the interval reaches 0.04 s at 1.8 s held.
            float t = MathUtil.clamp01((next - FIRST_DELAY) / RAMP);
            next += MathUtil.lerp(START_INTERVAL, MIN_INTERVAL, t);
        }
        return fires;
    }
}
