package com.dravilio.render;

import com.dravilio.math.Mat4;
import com.dravilio.world.Props;

/** A ring of flat-shaded cloud puffs drifting across the sky. */
public final class Clouds {

    private static final int COUNT = 8;
    /** Cloud drift wraps inside this span. */
    private static final float SPAN = 420f;
    private static final float DRIFT = 0.9f;

    private Clouds() {}

    public static Mesh build() {
        MeshBuilder mb = new MeshBuilder(32768);
        generate(mb);
        return mb.build();
    }

    static void generate(MeshBuilder mb) {
        Props p = new Props();
        for (int c = 0; c < COUNT; c++) {
            // Spread the clouds in a ring around the centre.
            float angle = (float) (c * (Math.PI / 4)) + 0.6f * Props.hash(3f, c, 0);
            float radius = 110f + 80f * Props.hash(3f, c, 1);
            float cx = (float) Math.cos(angle) * radius;
            float cz = (float) Math.sin(angle) * radius;
            float cy = 46f + 22f * Props.hash(3f, c, 2);
            float scale = 7f + 8f * Props.hash(3f, c, 3);

            int puffs = 3 + (int) (3f * Props.hash(3f, c, 4));
            for (int i = 0; i < puffs; i++) {
                // Puffs spread widest along X, less along Z and only slightly in height, giving
                // flat elongated clouds.
                float ox = (Props.hash(5f, c, i) - 0.5f) * scale * 2.2f;
                float oz = (Props.hash(7f, c, i) - 0.5f) * scale * 1.2f;
                float oy = (Props.hash(9f, c, i) - 0.5f) * scale * 0.4f;
                float r = scale * (0.55f + 0.5f * Props.hash(11f, c, i));
                // Near-white with a faint blue tint.
                float shade = 0.97f;
                p.sphere(mb, cx + ox, cy + oy, cz + oz, r, r * 0.55f, r * 0.9f, 12, 6,
                         Props.hash(13f, c, i) * 6f, Props.hash(15f, c, i), 0.06f,
                         0.97f, shade, 0.99f);
            }
        }
    }

    /** Drifts the clouds along X, wrapping every {@link #SPAN} units. */
    public static Mat4 model(double time, Mat4 out) {
        // Time stays double until after the modulo to keep precision over long sessions. At time
        // 100, 90 % 420 = 90, minus 210 gives -120. The offset runs -210..210 and then jumps back.
        float drift = (float) (time * DRIFT % SPAN) - SPAN / 2f;
        return out.translation(drift, 0f, 0f);
    }
}
