package com.dravilio.player;

import com.dravilio.audio.AudioEngine;
import com.dravilio.math.MathUtil;
import com.dravilio.render.Camera;
import com.dravilio.world.Arena;
import com.dravilio.world.Physics;

/** First-person character controller: walking, sprinting, gravity, jumping and view. */
public final class Player implements Figure {

    /** Eye height above the ground, in world units. */
    public static final float EYE_HEIGHT = 1.7f;
    /** Horizontal collision radius, in world units. */
    public static final float RADIUS = 0.55f;
    /**
     * World units per second. Also the divisor for moveAmount, so any speed at or above walking
     * gives the full bob, sprinting included.
     */
    public static final float WALK_SPEED = 6.0f;
    public static final float SPRINT_SPEED = 12.0f;

    private static final float JUMP_SPEED = 8.0f;
    private static final float GRAVITY = -22.0f;
    public static final float MOUSE_SENSITIVITY = 0.0025f;
    /**
     * Pitch is held within ±89 degrees, just short of straight up or down.
     */
    private static final float MAX_PITCH = (float) Math.toRadians(89);
    /** Horizontal acceleration toward the target velocity; much weaker midair. */
    private static final float ACCELERATION_GROUND = 9.0f;
    private static final float ACCELERATION_AIR = 2.5f;
    /** Ground distance covered per phase unit, used to time footsteps. */
    private static final float STRIDE = 0.70f;
    private static final float SLIDE_SLOPE = 1.1f;
    private static final float SLIDE_ACCELERATION = 9.0f;
    private static final float BOB = 0.03f;
    private static final float SMOOTH_STEP = 0.8f;
    private static final float SMOOTH_RATE = 16.0f;
    private static final float THIRD_PERSON_DISTANCE = 5.5f;
    private static final float THIRD_PERSON_PIVOT = 1.5f;
    private static final float SOFT_LANDING = 2.5f;
    private static final float LANDING_RATE = 4.0f;

    private float x, y, z;
    private float renderY;
    private float yaw, pitch;
    private float velX, velZ, velY;
    private boolean onGround;
    /** Phase accumulated from travelled distance; drives the head and arm bob. */
    private float walkPhase;
    /** 0..1 eased level of motion, so the bob swells in and out instead of snapping. */
    private float moveAmount;
    /** Landing progress: 0 at touchdown, saturating at 1 once the landing has settled. */
    private float landTimer = 1f;
    private float landAmount;
    private Physics physics;
    /** Scales {@link #MOUSE_SENSITIVITY} in {@link #look}. */
    private float sensitivity = 1f;
    /** True while replaying a recording; suppresses footsteps, bob, landing effects and height smoothing. */
    private boolean replaying;

    /** Scratch buffer for {@link Physics#move}, reused every frame to avoid allocation. */
    private final float[] resolved = new float[2];

    public void setPhysics(Physics physics) {
        this.physics = physics;
    }

    public void setReplaying(boolean replaying) {
        this.replaying = replaying;
    }

    public void setSensitivity(float sensitivity) {
        this.sensitivity = sensitivity;
    }

    /** Spawns (or respawns) at the given position and heading, standing on the ground. */
    public void placeAt(float px, float pz, float yaw) {
        this.x = Arena.clampInside(px);
        this.z = Arena.clampInside(pz);
        // Without physics the ground is flat at height 0.
        this.y = physics != null ? physics.groundAt(x, z, RADIUS) : 0f;
        this.renderY = y;
        this.yaw = yaw;
        this.pitch = 0f;
        this.velX = this.velZ = this.velY = 0f;
        this.onGround = true;
        this.walkPhase = 0f;
        this.moveAmount = 0f;
        this.landTimer = 1f;
    }

    /** Applies mouse-look deltas. Screen-space y increases downward, so looking up subtracts from pitch. */
    public void look(float mouseDx, float mouseDy) {
        float sens = MOUSE_SENSITIVITY * sensitivity;
        yaw += mouseDx * sens;
        pitch -= mouseDy * sens;
        pitch = MathUtil.clamp(pitch, -MAX_PITCH, MAX_PITCH);
        // Wraps yaw into -π..π so it never grows without bound over long play.
        yaw = (float) Math.IEEEremainder(yaw, (float) (Math.PI * 2d));
    }

    /** Sets the view direction directly, clamping the pitch. */
    public void setLook(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = MathUtil.clamp(pitch, -MAX_PITCH, MAX_PITCH);
    }

    /** Places the player exactly on a recorded pose. */
    public void setMotion(float px, float py, float pz, float vx, float vy, float vz, boolean grounded) {
        // No arena clamp here, unlike placeAt. renderY, walkPhase and the landing state are left
        // unchanged.
        this.x = px;
        this.y = py;
        this.z = pz;
        this.velX = vx;
        this.velY = vy;
        this.velZ = vz;
        this.onGround = grounded;
    }

    public void update(float dt, Controls controls, AudioEngine audio) {
        float mx = 0f, mz = 0f;
        boolean sprint = false, jump = false;

        // Movement input and view direction both come from the controls, if any.
        if (controls != null) {
            mx = controls.moveX;
            mz = controls.moveZ;
            sprint = controls.sprint;
            jump = controls.jump;
            // The view comes from the controls every frame, so it replaces anything look() or
            // setLook() set earlier.
            yaw = controls.yaw();
            pitch = MathUtil.clamp(controls.pitch(), -MAX_PITCH, MAX_PITCH);
        }

        // Normalize diagonal input so it is not faster than straight-line movement.
        float len = (float) Math.sqrt(mx * mx + mz * mz);
        // Zero input stays zero rather than dividing by a zero length.
        if (len > 0f) {
            mx /= len;
            mz /= len;
        }

        float speed = sprint ? SPRINT_SPEED : WALK_SPEED;
        // Movement follows the heading on the floor plane.
        float fx = (float) Math.sin(yaw);
        float fz = (float) -Math.cos(yaw);
        float rx = (float) Math.cos(yaw);
        float rz = (float) Math.sin(yaw);

        float targetX = (fx * mz + rx * mx) * speed;
        float targetZ = (fz * mz + rz * mx) * speed;

        // Accelerate toward the target velocity quickly on the ground, slowly in the air.
        float blend = Math.min(1f, (onGround ? ACCELERATION_GROUND : ACCELERATION_AIR) * dt);
        velX += (targetX - velX) * blend;
        velZ += (targetZ - velZ) * blend;

        if (onGround && physics != null) {
            // Applied before the move so the downhill push takes effect this frame.
            slideDownSteepGround(dt);
        }

        // Move horizontally, resolving collisions, clamped to the arena.
        float nx = Arena.clampInside(x + velX * dt);
        float nz = Arena.clampInside(z + velZ * dt);
        if (physics != null) {
            // Collision writes the resolved x and z into the scratch buffer. They are clamped
            // again because the resolved point may lie outside the arena.
            physics.move(x, z, y, nx, nz, RADIUS, velX, velZ, resolved);
            nx = Arena.clampInside(resolved[0]);
            nz = Arena.clampInside(resolved[1]);
        }
        x = nx;
        z = nz;

        // Vertical: integrate gravity, then resolve against the ground below.
        velY += GRAVITY * dt;
        float ny = y + velY * dt;
        // Sampled at the new horizontal position, so the step-up test below uses the ground being
        // moved onto.
        float ground = physics != null ? physics.groundAt(x, z, RADIUS) : 0f;
        // Captured before onGround is overwritten, so a landing can be detected.
        boolean wasAirborne = !onGround;
        float fallSpeed = -velY;
        // Ground up to 0.45 above the current height is stepped onto. Higher ground is ignored
        // here and the player keeps falling. At y = 1, ground at 1.4 is stepped onto and ground at
        // 1.5 is not.
        if (ny <= ground && y + Physics.STEP_UP >= ground) {
            // Landing, or stepping onto ground at most 0.45 above the current height.
            y = ground;
            velY = 0f;
            onGround = true;
        } else if (ny <= 0f) {
            y = 0f;
            velY = 0f;
            onGround = true;
        } else {
            y = ny;
            onGround = false;
        }

        // A hard landing: start the camera dip and play the landing sound.
        if (onGround && wasAirborne && fallSpeed > SOFT_LANDING && !replaying) {
            landTimer = 0f;
            landAmount = MathUtil.clamp(fallSpeed / 10f, 0.35f, 1f);
            if (audio != null) audio.land();
        }

        // Runs after ground resolution, so a jump pressed on the landing frame still fires. Jumps
        // also fire while replaying.
        if (jump) jump(audio);

        // While replaying, skip landing recovery, footsteps, bob and height smoothing.
        if (replaying) return;

        // Full recovery takes 0.25 s.
        landTimer = Math.min(1f, landTimer + dt * LANDING_RATE);

        // Steps are timed to covered distance, so a turn on the spot plants nothing.
        float horizontal = horizontalSpeed();
        if (onGround) {
            float before = walkPhase;
            walkPhase += (horizontal / STRIDE) * dt;
            // A step sounds each time the phase crosses a multiple of π. That is every π × 0.70 ≈
            // 2.2 units, or about 2.7 steps per second at walking speed. The bob, sin(2·phase),
            // completes one cycle per step.
            boolean planted = Math.floor(before / Math.PI) != Math.floor(walkPhase / Math.PI);
            if (planted && horizontal > 1.5f && audio != null) audio.footstep();
        }

        // Ease motion in and out so stopping does not freeze the bob mid-swing.
        float movingTarget = MathUtil.clamp(horizontal / WALK_SPEED, 0f, 1f);
        moveAmount += (movingTarget - moveAmount) * Math.min(1f, 10f * dt);

        // renderY eases toward the true height on small steps while grounded; otherwise it snaps.
        float toReal = y - renderY;
        // Height changes under 0.8 while grounded ease in at 16 per second. Larger changes, and
        // any airborne frame, snap.
        if (onGround && Math.abs(toReal) < SMOOTH_STEP) {
            renderY += toReal * Math.min(1f, SMOOTH_RATE * dt);
        } else {
            renderY = y;
        }
    }

    /** Pushes the player downhill on ground steeper than the slide slope. */
    private void slideDownSteepGround(float dt) {
        float e = 0.15f;
        // Central differences over ±0.15 give the ground's height gradient. Slope is rise over
        // run, so 1.1 is about 48 degrees.
        float gx = (physics.groundAt(x + e, z, RADIUS) - physics.groundAt(x - e, z, RADIUS)) / (2f * e);
        float gz = (physics.groundAt(x, z + e, RADIUS) - physics.groundAt(x, z - e, RADIUS)) / (2f * e);
        float slope = (float) Math.sqrt(gx * gx + gz * gz);
        if (slope > SLIDE_SLOPE) {
            // Pushes along the negative gradient, downhill, at 9 units/s².
            velX -= gx / slope * SLIDE_ACCELERATION * dt;
            velZ -= gz / slope * SLIDE_ACCELERATION * dt;
        }
    }

    public void jump(AudioEngine audio) {
        // Jumps only from the ground, so there is no midair jump.
        if (!onGround) return;
        velY = JUMP_SPEED;
        onGround = false;
        if (audio != null) audio.jump();
    }

    /** Downward camera punch after a landing, easing to zero. */
    @Override public float landingImpulse() {
        // The sine over landTimer 0..1 dips and returns, peaking at landTimer 0.5, about 0.125 s
        // after touchdown.
        return landTimer >= 1f ? 0f : landAmount * (float) Math.sin(landTimer * Math.PI);
    }

    /** Vertical head bob from travelled distance; always reads zero while airborne. */
    @Override public float bob() {
        if (!onGround) return 0f;
        return BOB * (float) Math.sin(2 * walkPhase) * moveAmount;
    }

    /** Builds the view camera for the player's current position and orientation. */
    public void applyTo(Camera camera) {
        camera.set(x, renderY + EYE_HEIGHT + bob() - 0.2f * landingImpulse(), z, yaw, pitch);
    }

    /**
     * Builds the camera for third-person play: behind and above the player, looking along the
     * heading and pitch, so the character is seen from the back while it moves. The camera is
     * kept above a minimum height and inside the arena.
     */
    public void applyThirdPerson(Camera camera) {
        float cp = (float) Math.cos(pitch), sp = (float) Math.sin(pitch);
        float fx = (float) Math.sin(yaw) * cp;
        float fz = (float) -Math.cos(yaw) * cp;

        // The camera sits 5.5 units back along the full look direction from a pivot 1.5 above the
        // feet. Pitch is negative when looking down, so looking down raises the camera.
        float ex = x - fx * THIRD_PERSON_DISTANCE;
        float ey = renderY + THIRD_PERSON_PIVOT - 0.12f * landingImpulse() - sp * THIRD_PERSON_DISTANCE;
        float ez = z - fz * THIRD_PERSON_DISTANCE;
        // Keeps the camera at least 0.4 above height 0.
        ey = Math.max(ey, 0.4f);
        ex = MathUtil.clamp(ex, -49.4f, 49.4f);
        ez = MathUtil.clamp(ez, -49.4f, 49.4f);

        camera.set(ex, ey, ez, yaw, pitch);
    }

    /** Magnitude of the horizontal velocity, in world units per second. */
    @Override public float horizontalSpeed() {
        return (float) Math.sqrt(velX * velX + velZ * velZ);
    }

    /** Positive moving up, negative falling. */
    @Override public float verticalVelocity() {
        return velY;
    }

    public float velX() {
        return velX;
    }

    public float velZ() {
        return velZ;
    }

    @Override public float walkPhase() {
        return walkPhase;
    }

    public float pitch() {
        return pitch;
    }

    @Override public float x() {
        return x;
    }

    public float y() {
        return y;
    }

    /** Smoothed height for drawing the body; eases back to the true height each frame. */
    @Override public float renderY() {
        return renderY;
    }

    @Override public float z() {
        return z;
    }

    @Override public float yaw() {
        return yaw;
    }

    @Override public boolean onGround() {
        return onGround;
    }
}
