package com.dravilio.player;

import com.dravilio.math.Mat4;
import com.dravilio.render.Camera;
import com.dravilio.render.Mesh;
import com.dravilio.render.MeshBuilder;
import com.dravilio.render.Renderer;
import com.dravilio.world.Props;

/**
 * The player's own hand in first person: a sleeved forearm, wrist,
 * fist, knuckles and thumb, built with the same {@link Props} boxes as
 * the rest of the world.
 *
 * The hand rides the camera ({@link Camera#toWorld}); a punch sweeps it
 * forward and in, straightening its tilt, and a little {@link ArmSway}
 * is layered under it that fades out towards full extension.
 */
public final class Fist {
    /** Forearm length in m. */
    static final float FOREARM = 0.62f;

    private final Mesh mesh;
    private final Mat4 model = new Mat4();
    private final Mat4 scratch = new Mat4();
    /**
     * Advanced in update and read in draw, so update should run first each frame.
     */
    private final ArmSway sway = new ArmSway();

    public Fist() {
        MeshBuilder mb = new MeshBuilder(1024);
        generate(mb, new Props());
        mesh = mb.build();
    }

    /** Build the hand pointing down -Z: sleeve, wrist, fist, knuckles
     *  and thumb. */
    static void generate(MeshBuilder mb, Props props) {
        props.closedBox(mb, 0f, -0.075f, -0.19f, 0.18f, 0.16f, 0.38f,
                Character.SHIRT_R, Character.SHIRT_G, Character.SHIRT_B);
        props.closedBox(mb, 0f, -0.06f, -0.43f, 0.13f, 0.12f, 0.12f,
                Character.SKIN_R, Character.SKIN_G, Character.SKIN_B);
        props.closedBox(mb, 0f, -0.085f, -0.60f, 0.19f, 0.17f, 0.22f,
                Character.SKIN_R, Character.SKIN_G, Character.SKIN_B);
        props.closedBox(mb, 0f, 0.075f, -0.665f, 0.19f, 0.05f, 0.09f, 0.86f, 0.70f, 0.58f);
        props.closedBox(mb, -0.125f, -0.05f, -0.56f, 0.07f, 0.09f, 0.13f, 0.86f, 0.70f, 0.58f);
    }

    public void update(Player player, float dt) {
        sway.update(player.horizontalSpeed(), player.onGround(), dt);
    }

    /** Draw the hand in front of the camera.
     *  @param phase punch progress, 0 (rest) to 1 (back at rest) */
    public void draw(Renderer renderer, Camera camera, float phase) {
        // 0 at phase 0 and 1, peaking at 1 when phase is 0.5.
        float ext = (float) Math.sin(phase * Math.PI);
        // Sway scales by 1 - ext, so it vanishes at full extension and returns on the pull-back.
        float swayX = sway.x() * (1f - ext);
        float swayY = sway.y() * (1f - ext);
        camera.toWorld(model);
        // Rest offset at the lower right of the view, moving in, up and
        // forward as the punch extends.
        scratch.translation(0.38f - 0.16f * ext + swayX,
                -0.56f + 0.10f * ext + swayY,
                -0.26f - 0.32f * ext);
        // Translate first, then yaw, then pitch, so the hand turns about its own grip point rather
        // than the camera.
        Mat4.mul(model, scratch, model);
        // At rest it turns 0.55 rad inward. At full extension it points straight ahead.
        Mat4.rotationY(-0.55f * (1f - ext), scratch);
        Mat4.mul(model, scratch, model);
        // Tilt eases from 0.6 rad at rest to 0.26 rad at full extension.
        Mat4.rotationX(0.6f * (1f - ext) + 0.26f * ext, scratch);
        Mat4.mul(model, scratch, model);
        renderer.draw(mesh, model);
    }

    public void dispose() {
        mesh.dispose();
    }
}
