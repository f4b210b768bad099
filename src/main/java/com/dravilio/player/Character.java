package com.dravilio.player;

import com.dravilio.math.Mat4;
import com.dravilio.math.MathUtil;
import com.dravilio.render.Mesh;
import com.dravilio.render.MeshBuilder;
import com.dravilio.render.Renderer;
import com.dravilio.world.Props;

/**
 * The third-person character: a striding, blocky figure built entirely
 * from boxes and spheres (no model files). It walks in step, swings its
 * arms, crouches to land and tucks up in the air, and punches with its
 * right arm.
 *
 * The body builder, limb meshes and joint placement are static, so
 * they can be checked without a renderer.
 */
public final class Character {
    /** Height of the shoulder joint in m – where the arm pivots. */
    static final float SHOULDER_Y = 1.42f;
    /** Height of the hip joint in m – where the leg pivots. */
    static final float HIP_Y = 0.86f;
    /** Thigh length in m, hip to knee. */
    static final float THIGH = 0.44f;
    /** Shin length in m, knee to heel. */
    static final float SHIN = HIP_Y - THIGH;
    /** Limb offsets in m from the body's centre to each shoulder/hip
     *  joint. */
    static final float ARM_X = 0.34f;
    static final float LEG_X = 0.13f;

    /** Stride amplitude in rad of thigh swing at walking speed. */
    private static final float LEG_SWING = 0.75f;
    /** Arm swing amplitude in rad at walking speed. */
    private static final float ARM_SWING = 0.55f;
    /** How far the knee folds on the backswing, in radians. */
    private static final float KNEE_BEND = 1.0f;
    /** Mid-air pose: thigh and knee angles for the front and back legs. */
    private static final float JUMP_THIGH_FRONT = 0.60f, JUMP_KNEE_FRONT = -1.0f;
    private static final float JUMP_THIGH_BACK = -0.35f, JUMP_KNEE_BACK = -0.60f;
    /** Deepest crouch in m, when the landing impulse is full. */
    private static final float CROUCH_DEPTH = 0.22f;

    private final Mesh body;
    private final Mesh arm;
    private final Mesh thigh;
    private final Mesh shin;
    /**
     * Preallocated so update allocates nothing. rot is scratch shared by baseMatrix and limb, so
     * its contents never outlive a call.
     */
    private final Mat4 base = new Mat4();
    private final Mat4 rot = new Mat4();
    private final Mat4 pivot = new Mat4();
    private final Mat4 armLeft = new Mat4();
    private final Mat4 armRight = new Mat4();
    private final Mat4 thighLeft = new Mat4();
    private final Mat4 thighRight = new Mat4();
    private final Mat4 shinLeft = new Mat4();
    private final Mat4 shinRight = new Mat4();

    /** How far the walk cycle is blended in, 0 (standing) to 1 (striding),
     *  eased so an abrupt stop winds down instead of snapping the pose. */
    private float amplitude;
    /** How far the mid-air pose is blended in, 0 (grounded) to 1 (airborne). */
    private float air;

    /**
     * Shared with Fist so the first-person hand matches this figure.
     */
    static final float SKIN_R = 0.90f, SKIN_G = 0.76f, SKIN_B = 0.63f;
    static final float SHIRT_R = 0.36f, SHIRT_G = 0.52f, SHIRT_B = 0.72f;

    public Character() {
        Props props = new Props();
        // One builder makes all four meshes. Clearing between builds keeps each mesh to its own
        // part.
        MeshBuilder mb = new MeshBuilder(4096);
        generateBody(mb, props);
        body = mb.build();
        mb.clear();

        generateArm(mb, props);
        arm = mb.build();
        mb.clear();

        generateThigh(mb, props);
        thigh = mb.build();
        mb.clear();

        generateShin(mb, props);
        shin = mb.build();
    }

    /** Build the torso and head: jeans, shirt, shoulders, neck, head with
     *  hair, eyes, nose and mouth. Arms and legs are separate meshes. */
    static void generateBody(MeshBuilder mb, Props props) {
        float jr = 0.25f, jg = 0.26f, jb = 0.32f;
        // Hips: jeans.
        props.closedBox(mb, 0f, 0.86f, 0f, 0.46f, 0.10f, 0.29f, jr, jg, jb);
        // Lower torso: shirt.
        props.box(mb, 0f, 0.94f, 0f, 0.48f, 0.28f, 0.28f, SHIRT_R, SHIRT_G, SHIRT_B);
        // Chest, slightly lighter than the shirt below.
        props.box(mb, 0f, 1.20f, 0f, 0.56f, 0.27999988f, 0.30f, SHIRT_R * 1.06f, SHIRT_G * 1.06f, SHIRT_B * 1.04f);

        // Shoulders and neck.
        props.closedBox(mb, -0.30f, SHOULDER_Y - 0.08f, 0f, 0.14f, 0.14f, 0.26f, SHIRT_R, SHIRT_G, SHIRT_B);
        props.closedBox(mb, 0.30f, SHOULDER_Y - 0.08f, 0f, 0.14f, 0.14f, 0.26f, SHIRT_R, SHIRT_G, SHIRT_B);
        props.closedBox(mb, 0f, SHOULDER_Y + 0.04f, 0f, 0.14f, 0.10f, 0.14f, SKIN_R, SKIN_G, SKIN_B);

        // Head.
        props.sphere(mb, 0f, 1.72f, 0f, 0.21f, 0.23f, 0.21f, 12, 8, 0f, 0f, 0f, SKIN_R, SKIN_G, SKIN_B);
        // Hair.
        props.sphere(mb, 0f, 1.80f, 0.03f, 0.225f, 0.16f, 0.225f, 12, 6, 0f, 0f, 0f, 0.36f, 0.26f, 0.19f);

        // Eyes, nose and mouth.
        props.closedBox(mb, -0.075f, 1.72f, -0.19f, 0.045f, 0.05f, 0.03f, 0.15f, 0.12f, 0.12f);
        props.closedBox(mb, 0.075f, 1.72f, -0.19f, 0.045f, 0.05f, 0.03f, 0.15f, 0.12f, 0.12f);
        props.closedBox(mb, 0f, 1.65f, -0.22f, 0.05f, 0.06f, 0.07f, 0.86f, 0.70f, 0.58f);
        props.closedBox(mb, 0f, 1.60f, -0.20f, 0.09f, 0.02f, 0.02f, 0.62f, 0.36f, 0.34f);
    }

    /** A sleeved arm: shoulder-to-hand, origin at the shoulder so
     *  {@link #update} can swing it from exactly where it joins the torso. */
    static void generateArm(MeshBuilder mb, Props props) {
        props.closedBox(mb, 0f, -0.30f, 0f, 0.16f, 0.30f, 0.16f, SHIRT_R, SHIRT_G, SHIRT_B);
        props.closedBox(mb, 0f, -0.58f, 0f, 0.13f, 0.30f, 0.13f, SKIN_R, SKIN_G, SKIN_B);
        props.closedBox(mb, 0f, -0.70f, 0f, 0.14f, 0.13f, 0.10f, SKIN_R, SKIN_G, SKIN_B);
    }

    /** A thigh in jeans, hip-to-knee, origin at the hip. */
    static void generateThigh(MeshBuilder mb, Props props) {
        // Hangs down THIGH from the hip origin, so update can pivot the shin at (0, -THIGH) in
        // thigh space.
        props.closedBox(mb, 0f, -THIGH, 0f, 0.21f, THIGH, 0.21f, 0.30f, 0.32f, 0.42f);
    }

    /** A shin and shoe, knee-to-heel, so the leg is seen bending as it
     *  steps rather than swinging as one rigid pole. */
    static void generateShin(MeshBuilder mb, Props props) {
        // SHIN is HIP_Y - THIGH (0.42 m), so a straight thigh and shin together reach from hip to
        // ground.
        props.closedBox(mb, 0f, -SHIN, 0f, 0.19f, SHIN, 0.19f, 0.28f, 0.30f, 0.40f);
        props.closedBox(mb, 0f, -SHIN, -0.04f, 0.22f, 0.12f, 0.30f, 0.22f, 0.18f, 0.16f);
    }

    /** Ground matrix: world position turned to face {@code yaw}, formed
     *  as T(position) × Ry(-yaw), written into {@code out} using
     *  {@code scratch}. */
    static Mat4 baseMatrix(float x, float y, float z, float yaw, Mat4 out, Mat4 scratch) {
        // With the translation on the left, the figure turns about its own origin before it is
        // placed.
        out.translation(x, y, z);
        Mat4.rotationY(-yaw, scratch);
        return Mat4.mul(out, scratch, out);
    }

    /** Arm raise in mid-air, in radians, shifting with the vertical
     *  velocity (clamped at ±8 m/s). */
    static float jumpArmAngle(float verticalVelocity) {
        // Rising at 8 m/s gives 1.40 rad, standing still 0.90 and falling at 8 m/s 0.40. Faster
        // speeds clamp.
        return 0.90f + 0.5f * MathUtil.clamp(verticalVelocity / 8f, -1f, 1f);
    }

    /** Leg fold angle that lowers a leg of hip height by {@code crouch}
     *  metres. */
    static float crouchAngle(float crouch) {
        // The clamp keeps acos in [0, 1], so crouches below zero or beyond HIP_Y give 0 or π/2
        // rather than NaN. A 0.22 m crouch gives about 0.73 rad.
        return (float) Math.acos(MathUtil.clamp(1f - crouch / HIP_Y, 0f, 1f));
    }

    /** Knee fold for a leg phase: how far the shin has come down at
     *  that point of the stride. Never positive (only the knee folds
     *  back).
     *  @param phase the thigh's walk phase, offset by π for the other leg */
    static float kneeFold(float phase) {
        // Only the half-cycle where cos is positive folds the knee: -1.0 rad at phase 0, and 0
        // from π/2 to 3π/2.
        return -KNEE_BEND * Math.max(0f, (float) Math.cos(phase));
    }

    /**
     * Animate from a player snapshot. Limb angles are a rotation about X;
     * the stride phase comes from the player's walk phase. The punch
     * swings the right arm forward and pulls the left one back.
     */
    public void update(Figure player, float dt, float punch) {
        float speed = player.horizontalSpeed();
        boolean ground = player.onGround();

        // Rates are capped at 1 per frame, as in ArmSway, so a long dt lands on the target instead
        // of past it.
        air += ((ground ? 0f : 1f) - air) * Math.min(1f, 12f * dt);
        // The clamp goes above 1, so strides keep widening up to 7.8 m/s, 30% past walking
        // amplitude.
        float walkTarget = ground ? MathUtil.clamp(speed / 6f, 0f, 1.3f) : 0f;
        amplitude += (walkTarget - amplitude) * Math.min(1f, 10f * dt);
        // The walk cycle fades as the mid-air pose fades in, so the two never add at full
        // strength.
        float walk = amplitude * (1f - air);

        float phase = player.walkPhase();
        float sinL = (float) Math.sin(phase);

        // Airborne pose and landing crouch, blended in by the air amount
        // and the landing impulse.
        float armJump = jumpArmAngle(player.verticalVelocity()) * air;
        float crouch = player.landingImpulse() * CROUCH_DEPTH;
        float splay = crouchAngle(crouch);
        // 0 at punch 0 and 1, peaking at full extension when punch is 0.5.
        float ext = (float) Math.sin(punch * Math.PI);
        // The arms swing opposite each other, and each arm opposite its own side's thigh.
        float armL = -sinL * ARM_SWING * walk + armJump + splay * 0.4f;
        float armR = sinL * ARM_SWING * walk + armJump + splay * 0.4f;
        // Punch: blend the right arm towards 1.55 rad at full extension
        // while the left arm pulls back.
        armR = armR * (1f - ext) + 1.55f * ext;
        armL -= 0.35f * ext;

        // The body sinks by the crouch that the leg splay below makes room for.
        baseMatrix(player.x(),
                player.renderY() - crouch + player.bob(),
                player.z(), player.yaw(), base, rot);

        // Must follow baseMatrix, because limb overwrites rot and builds on base.
        limb(base, armLeft, -ARM_X, SHOULDER_Y, armL);
        limb(base, armRight, ARM_X, SHOULDER_Y, armR);
        float thighL = sinL * LEG_SWING * walk + JUMP_THIGH_FRONT * air + splay;
        // The knee folds back twice the thigh's splay, so the shin tilts back by splay. Since
        // THIGH + SHIN = HIP_Y, the heel rises by HIP_Y(1 - cos splay), which is the crouch. So
        // the foot stays on the ground.
        float kneeL = kneeFold(phase) * walk + JUMP_KNEE_FRONT * air - 2f * splay;
        float thighR = -sinL * LEG_SWING * walk + JUMP_THIGH_BACK * air + splay;
        // Offset by π so the right knee folds on the opposite half of the stride.
        float kneeR = kneeFold(phase + (float) Math.PI) * walk + JUMP_KNEE_BACK * air - 2f * splay;
        limb(base, thighLeft, -LEG_X, HIP_Y, thighL);
        // The shin is parented to the thigh, so the thigh matrix must be built first.
        limb(thighLeft, shinLeft, 0f, -THIGH, kneeL);
        limb(base, thighRight, LEG_X, HIP_Y, thighR);
        limb(thighRight, shinRight, 0f, -THIGH, kneeR);
    }

    /** Place a child limb: translate to the pivot, then swing, parented
     *  under {@code parent}. */
    private void limb(Mat4 parent, Mat4 out, float px, float py, float angle) {
        // out = parent × T(pivot) × Rx(angle). The limb swings about its joint, placed in the
        // parent's space.
        pivot.translation(px, py, 0f);
        Mat4.mul(parent, pivot, out);
        Mat4.rotationX(angle, rot);
        Mat4.mul(out, rot, out);
    }

    /** Draw every part into the shadow pass. */
    public void drawShadow(Renderer renderer) {
        // Keep this list in step with draw, or shadows and bodies drift apart.
        renderer.drawShadow(body, base);
        renderer.drawShadow(arm, armLeft);
        renderer.drawShadow(arm, armRight);
        renderer.drawShadow(thigh, thighLeft);
        renderer.drawShadow(thigh, thighRight);
        renderer.drawShadow(shin, shinLeft);
        renderer.drawShadow(shin, shinRight);
    }

    /** Draw the whole character. */
    public void draw(Renderer renderer) {
        renderer.draw(body, base);
        renderer.draw(arm, armLeft);
        renderer.draw(arm, armRight);
        renderer.draw(thigh, thighLeft);
        renderer.draw(thigh, thighRight);
        renderer.draw(shin, shinLeft);
        renderer.draw(shin, shinRight);
    }

    public void dispose() {
        // Each limb mesh is shared by both sides and freed once here.
        body.dispose();
        arm.dispose();
        thigh.dispose();
        shin.dispose();
    }
}
