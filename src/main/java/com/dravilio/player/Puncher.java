package com.dravilio.player;

import com.dravilio.audio.AudioEngine;
import com.dravilio.world.Fragments;
import com.dravilio.world.Prop;

/**
 * Swings a punch and resolves it against a {@link Prop} within reach. A click queues a
 * full-damage swing; holding the button keeps swinging at reduced damage.
 */
public final class Puncher {

    /** Seconds for one swing, wind-up, impact and recovery together. */
    public static final float PUNCH_TIME = 0.20f;
    /** How far into the swing the strike lands. */
    public static final float HIT_TIME = 0.08f;
    /** How far a punch reaches from the body. */
    public static final float REACH = 3.2f;
    /** Full hits' worth of damage per second while the button is held. */
    public static final float HELD_HITS_PER_SECOND = 2.05f;

    /** What the puncher needs to know about the scene, asked freshly at the moment of impact. */
    public interface Targets {
        /** A prop within {@code reach} along the facing direction, or null on a miss. */
        Prop findTarget(float x, float z, float forwardX, float forwardZ, float reach);

        /** Called once per landed strike, whether or not it kills. Lets the host see what it hit. */
        default void struck(Prop prop) {}

        /** Destroys a prop whose hit was fatal. */
        void destroy(Prop prop, Fragments fragments, AudioEngine audio);
    }

    /** Time into the current swing; {@code >= PUNCH_TIME} means idle. Starts idle. */
    private float anim = PUNCH_TIME;
    /** The swing is airborne and has not landed yet. */
    private boolean hitPending;
    /** A click waiting for the current swing to finish. */
    private boolean pressQueued;
    /** Damage queued for the swing already in the air. */
    private float pendingDamage;
    /** The prop struck on the latest update, or null. */
    private Prop lastHit;
    /** Whether the latest update resolved a swing that struck nothing. */
    private boolean lastMissed;

    /** Queues a full-damage swing for when the arm is free. */
    public void press() {
        pressQueued = true;
    }

    /**
     * Advances the swing.
     *
     * @param held whether the button is down. A queued or held click starts the next swing the
     *             moment the last one finishes recovering.
     */
    public void update(float dt, boolean held, Player player, Targets targets,
                       Fragments fragments, AudioEngine audio) {
        // A new swing starts only once the last one is idle. A queued click takes priority over
        // holding, so it always gets full damage. Held swings at 0.41 every 0.20 s give 0.41 /
        // 0.20 = 2.05 hits per second, matching HELD_HITS_PER_SECOND.
        if (anim >= PUNCH_TIME) {
            if (pressQueued) {
                startSwing(1f);
                pressQueued = false;
            } else if (held) {
                // Held swings deal reduced damage.
                startSwing(0.41f);
            }
        }
        // Saturates at PUNCH_TIME, which is the idle state.
        anim = Math.min(PUNCH_TIME, anim + dt);

        // Reset every update so both values describe only this frame's resolution.
        lastHit = null;
        lastMissed = false;
        // Each swing resolves exactly once. A long frame can start a swing and resolve it in the
        // same update.
        if (hitPending && anim >= HIT_TIME) {
            hitPending = false;
            Prop target = targets == null ? null : targets.findTarget(
                player.x(), player.z(), (float) Math.sin(player.yaw()), (float) -Math.cos(player.yaw()), REACH);
            if (target != null) {
                lastHit = target;
                if (audio != null) audio.hit();
                // Damage is applied first, then struck, then destroy only if the hit broke the
                // prop.
                boolean broken = target.hit(pendingDamage);
                targets.struck(target);
                if (broken) targets.destroy(target, fragments, audio);
            } else {
                lastMissed = true;
                if (audio != null) audio.swing();
            }
        }
    }

    private void startSwing(float damage) {
        anim = 0f;
        hitPending = true;
        pendingDamage = damage;
    }

    /** 0..1 progress through the swing, for the arm. 0 while idle, so callers can gate on it alone. */
    public float phase() {
        return anim >= PUNCH_TIME ? 0f : anim / PUNCH_TIME;
    }

    /** Whether the arm is mid-swing. A swing that struck nothing still counts. */
    public boolean punching() {
        return anim < PUNCH_TIME;
    }

    /** The prop struck on this frame's resolution, or null. */
    public Prop lastHit() {
        return lastHit;
    }

    /** Whether the swing just resolved struck nothing. */
    public boolean lastMissed() {
        return lastMissed;
    }

    /** Whether the current swing has yet to land. */
    public boolean hitPending() {
        return hitPending;
    }
}
