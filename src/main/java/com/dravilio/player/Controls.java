package com.dravilio.player;

/**
 * A single tick's worth of the player's intent. View angles are
 * quantised to integers; the buttons pack into a flags value.
 *
 * The fields are public; {@link #sanitise} is what makes them safe
 * when they come from an untrusted peer.
 */
public final class Controls {
    /** Quanta per radian (4 decimal places). */
    public static final float QUANTUM = 10_000f;

    /**
     * Distinct bits, so flags() and setFlags() round-trip without loss.
     */
    public static final int SPRINT = 1;
    public static final int JUMP = 2;
    public static final int PUNCH_HELD = 4;
    public static final int PUNCH_TAP = 8;

    public int seq;
    public int moveX, moveZ;
    /** Yaw in radians × {@link #QUANTUM}. */
    public int yawQ;
    /** Pitch in radians × {@link #QUANTUM}. */
    public int pitchQ;
    public boolean sprint;
    public boolean jump;
    /** Punch input: held down, and tapped this tick. */
    public boolean punchHeld;
    public boolean punchTap;
    /** Selected hotbar slot, 0..slots-1. */
    public int slot;
    /** Number of drop requests gathered for this tick. */
    public int drops;

    /**
     * π rounds to 31416. Values beyond about ±214748 rad overflow the int range.
     */
    public static int quantise(float radians) {
        return Math.round(radians * QUANTUM);
    }

    public float yaw() { return yawQ / QUANTUM; }
    public float pitch() { return pitchQ / QUANTUM; }

    /** Reset movement, buttons and drops; seq, view angles and slot
     *  are kept. */
    public void clear() {
        // Look direction and slot carry over, so an idle tick keeps facing the same way.
        moveX = moveZ = 0;
        sprint = false;
        jump = false;
        punchHeld = false;
        punchTap = false;
        drops = 0;
    }

    /** Copy every field from another. */
    public void set(Controls o) {
        seq = o.seq;
        moveX = o.moveX; moveZ = o.moveZ;
        yawQ = o.yawQ; pitchQ = o.pitchQ;
        sprint = o.sprint; jump = o.jump;
        punchHeld = o.punchHeld; punchTap = o.punchTap;
        slot = o.slot;
        drops = o.drops;
    }

    public int flags() {
        return (sprint ? SPRINT : 0) | (jump ? JUMP : 0)
                | (punchHeld ? PUNCH_HELD : 0) | (punchTap ? PUNCH_TAP : 0);
    }

    public void setFlags(int f) {
        sprint = (f & SPRINT) != 0;
        jump = (f & JUMP) != 0;
        punchHeld = (f & PUNCH_HELD) != 0;
        punchTap = (f & PUNCH_TAP) != 0;
    }

    /** Clamp everything a peer could lie about into range. */
    public void sanitise(int slots) {
        moveX = Math.max(-1, Math.min(1, moveX));
        moveZ = Math.max(-1, Math.min(1, moveZ));
        // 89° is 15533 quanta. This keeps pitch short of straight up or down.
        int maxPitch = quantise((float) Math.toRadians(89));
        pitchQ = Math.max(-maxPitch, Math.min(maxPitch, pitchQ));
        // Wrap yaw to ±π so extreme input can't push huge values into
        // the trig functions (precision loss).
        int pi = quantise((float) Math.PI);
        if (yawQ > pi || yawQ < -pi) {
            // Brings yaw into ±31416. For example, 40000 becomes -22832. The result is whole, so
            // the cast is exact.
            yawQ = (int) Math.IEEEremainder(yawQ, 2.0 * pi);
        }
        // With zero slots, the max runs last and slot lands on 0.
        slot = Math.max(0, Math.min(slots - 1, slot));
        // At most 8 drops per tick.
        drops = Math.max(0, Math.min(8, drops));
    }
}
