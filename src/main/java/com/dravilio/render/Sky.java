package com.dravilio.render;

/**
 * The sky dome mesh: a white hemisphere-like shell around the camera, reaching below the horizon.
 *
 * <p>The mesh is built once; the shader computes the actual colour per fragment from the view
 * direction and the time of day: a gradient from horizon to zenith, a haze below the horizon,
 * a sun disc and halo, a moon opposite it and stars at night. It is drawn unlit, without shadows
 * or fog.
 */
public final class Sky {

    private Sky() {}

    /** Dome radius. */
    private static final float RADIUS = 380f;
    private static final int SEGMENTS = 24;
    /** Bands from the lowest elevation up to the top of the dome. */
    private static final int RINGS = 8;
    /** The dome's lowest edge, well below the horizon. */
    private static final float LOWEST_ELEVATION = (float) Math.toRadians(-40);

    public static Mesh build() {
        // The dome is 8 rings x 24 segments x 2 triangles, which is 384 triangles or 1152
        // vertices.
        MeshBuilder mb = new MeshBuilder(8192);
        generate(mb);
        return mb.build();
    }

    static void generate(MeshBuilder mb) {
        float top = (float) Math.toRadians(90);
        for (int ring = 0; ring < RINGS; ring++) {
            // Rings split the 130 degrees from -40 to +90 evenly, 16.25 degrees each. Ring 0 spans
            // -40 to -23.75, and ring 7 ends at the zenith.
            float e0 = LOWEST_ELEVATION + (top - LOWEST_ELEVATION) * ring / RINGS;
            float e1 = LOWEST_ELEVATION + (top - LOWEST_ELEVATION) * (ring + 1) / RINGS;
            for (int s = 0; s < SEGMENTS; s++) {
                double a0 = s * (Math.PI * 2.0 / SEGMENTS);
                double a1 = (s + 1) * (Math.PI * 2.0 / SEGMENTS);
                // the shader works from world directions, so only the corners are needed
                float x00 = px(e0, a0), y0 = py(e0), z00 = pz(e0, a0);
                float x01 = px(e0, a1), z01 = pz(e0, a1);
                float x10 = px(e1, a0), y1 = py(e1), z10 = pz(e1, a0);
                float x11 = px(e1, a1), z11 = pz(e1, a1);
                // Both triangles share the diagonal from the lower a0 corner to the upper a1
                // corner. In the top ring the two upper corners meet at the zenith, so this first
                // triangle has zero area there.
                mb.tri(x00, y0, z00, x10, y1, z10, x11, y1, z11, 1, 1, 1);
                mb.tri(x00, y0, z00, x11, y1, z11, x01, y0, z01, 1, 1, 1);
            }
        }
    }

    /**
     * Azimuth 0 points along +z and elevation is measured up from the horizontal, with y up.
     */
    private static float px(float e, double a) {
        return (float) (Math.cos(e) * Math.sin(a)) * RADIUS;
    }
    private static float py(float e) {
        return (float) Math.sin(e) * RADIUS;
    }
    private static float pz(float e, double a) {
        return (float) (Math.cos(e) * Math.cos(a)) * RADIUS;
    }
}
