package com.dravilio.world;

import com.dravilio.render.MeshBuilder;

/**
 * Procedural low-poly prop geometry for the overworld: trees, rocks, bushes, stumps, fallen logs and
 * crates, plus the primitive builders they share. Colours are passed explicitly.
 *
 * <p>The {@code *Radius}, {@code *Size} and {@code *Scale} helpers report a prop's size from its random
 * inputs, so colliders can be registered for a scatter point <i>before</i> the mesh is built.
 */
public final class Props {

    private static final float TWO_PI = (float) (Math.PI * 2);

    /** Collision radius of a stump. */
    public static final float STUMP_RADIUS = 0.6f;

    // ---- blocky primitive --------------------------------------------------------------------------------

    /**
     * A box footprint (w x d) rising from {@code baseY} to {@code baseY + h}, centred at (cx, cz). The top is
     * the brightest face, sides fall off to darker bands — the same faceted shading low-poly worlds use.
     */
    public void box(MeshBuilder mb, float cx, float baseY, float cz,
                           float w, float h, float d, float r, float g, float b) {
        float x0 = cx - w / 2f, x1 = cx + w / 2f;
        float y0 = baseY,       y1 = baseY + h;
        float z0 = cz - d / 2f, z1 = cz + d / 2f;
        // Faces are shaded by multiplying the base colour, with top 1.05, +z 1.0, +x 0.96, -z
        // 0.92, -x 0.88. There is no bottom face.
        mb.quad(x0, y1, z0,  x0, y1, z1,  x1, y1, z1,  x1, y1, z0, r * 1.05f, g * 1.05f, b * 1.05f); // top
        mb.quad(x0, y0, z1,  x1, y0, z1,  x1, y1, z1,  x0, y1, z1, r,         g,         b        ); // side +z
        mb.quad(x1, y0, z0,  x0, y0, z0,  x0, y1, z0,  x1, y1, z0, r * 0.92f, g * 0.92f, b * 0.92f); // side -z
        mb.quad(x1, y0, z1,  x1, y0, z0,  x1, y1, z0,  x1, y1, z1, r * 0.96f, g * 0.96f, b * 0.96f); // side +x
        mb.quad(x0, y0, z0,  x0, y0, z1,  x0, y1, z1,  x0, y1, z0, r * 0.88f, g * 0.88f, b * 0.88f); // side -x
    }

    // ---- props --------------------------------------------------------------------------------

    /** Tree size multiplier (crown stack and trunk scale together) — shared with collision sizing. */
    public static float treeScale(float rand1) { return 0.75f + rand1 * 0.8f; }

    /** A tree's collision radius at the scale {@link #tree} builds it. */
    public static float treeRadius(float rand1) { return 1.7f * treeScale(rand1); }

    /**
     * A conifer or broadleaf — picked by {@code rand2}. Built as a <b>cone stack</b> in foliage green when
     * {@code rand2 < 0.55}, otherwise as two shaded sphere crowns, over a brown wooden trunk.
     */
    public void tree(MeshBuilder mb, float x, float y, float z, float rand1, float rand2) {
        float s = treeScale(rand1);
        float rot = rand2 * TWO_PI;
        float trunkH = 2.4f * s;
        // A slightly sunk trunk reads as planted in the ground rather than floating on it.
        prism(mb, x, y - 0.4f, z, 0.26f * s, trunkH + 0.4f, 8, rot, 0.44f, 0.31f, 0.20f);
        if (rand2 < 0.55f) {
            float g = 0.9f + rand1 * 0.2f;
            for (int k = 0; k < 3; k++) {
                // At s = 1 the cone bases sit at 1.08, 2.33 and 3.58 above y. Radii are 2.3, 1.7
                // and 1.1, each 2.1 tall, so the tiers overlap.
                float by = y + trunkH * 0.45f + k * 1.25f * s;
                float rr = (2.3f - k * 0.6f) * s;
                float shade = g * (1f - k * 0.06f);
                cone(mb, x, by, z, rr, 2.1f * s, 14, rot + k * 0.3f, 0.20f * shade, 0.46f * shade, 0.25f * shade);
            }
        } else {
            float g = 0.9f + rand1 * 0.25f;
            float cy = y + trunkH + 1.2f * s;
            sphere(mb, x, cy, z, 2.3f * s, 1.8f * s, 2.3f * s, 14, 8, rot, rand1, 0.10f,
                    0.32f * g, 0.58f * g, 0.26f * g);
            sphere(mb, x + 0.9f * s, cy + 1.3f * s, z - 0.4f * s, 1.4f * s, 1.1f * s, 1.4f * s, 12, 6,
                    rot + 1f, rand2, 0.10f, 0.36f * g, 0.62f * g, 0.28f * g);
        }
    }

    /** Rock size — the horizontal radius of the displaced sphere {@link #rock} builds. */
    public static float rockSize(float rand1) { return 0.8f + rand1 * 1.8f; }

    /** A chunky rock — a squashed, jittered sphere sunk partly into the ground. */
    public void rock(MeshBuilder mb, float x, float y, float z, float rand1, float rand2) {
        float s = rockSize(rand1);
        float shade = 0.9f + rand2 * 0.2f;
        // The centre is sunk by 0.3s with a vertical radius of 0.75s, so before jitter the top
        // sits about 0.45s above y.
        sphere(mb, x, y - s * 0.3f, z, s, s * 0.75f, s, 12, 7, rand2 * TWO_PI, rand1, 0.14f,
                0.52f * shade, 0.50f * shade, 0.48f * shade);
    }

    /**
     * A closed box: {@link #box} plus a darker bottom face, so it reads as solid from any angle.
     */
    public void closedBox(MeshBuilder mb, float cx, float baseY, float cz,
                          float w, float h, float d, float r, float g, float b) {
        box(mb, cx, baseY, cz, w, h, d, r, g, b);
        float x0 = cx - w / 2f, x1 = cx + w / 2f;
        float z0 = cz - d / 2f, z1 = cz + d / 2f;
        // The vertex order is reversed from the top face, so this quad faces down.
        mb.quad(x0, baseY, z0,  x1, baseY, z0,  x1, baseY, z1,  x0, baseY, z1,
                r * 0.8f, g * 0.8f, b * 0.8f);
    }

    /** The bush's footprint radius — a little past its main lobe. */
    public static float bushRadius(float rand1) { return (0.8f + rand1 * 0.6f) * 1.05f; }

    /** A bush — a cluster of foliage spheres. */
    public void bush(MeshBuilder mb, float x, float y, float z, float rand1, float rand2) {
        float s = 0.8f + rand1 * 0.6f;
        float shade = 0.85f + rand2 * 0.3f;
        float g = 0.9f;
        sphere(mb, x, y + 0.5f * s, z, 1.0f * s, 0.72f * s, 1.0f * s, 12, 6, rand2 * TWO_PI, rand1, 0.08f,
                0.24f * g * shade, 0.50f * g * shade, 0.22f * g * shade);
        sphere(mb, x + 0.6f * s, y + 0.35f * s, z + 0.25f * s, 0.65f * s, 0.5f * s, 0.65f * s, 10, 5,
                rand1 * TWO_PI, rand2, 0.08f, 0.28f * shade, 0.54f * shade, 0.24f * shade);
        sphere(mb, x - 0.55f * s, y + 0.32f * s, z - 0.3f * s, 0.6f * s, 0.46f * s, 0.6f * s, 10, 5,
                rand2 * 3f, rand1 + 0.3f, 0.08f, 0.22f * shade, 0.46f * shade, 0.20f * shade);
    }

    /**
     * A stump — a short bark prism with a lighter, slightly raised disc on top as the cut face.
     */
    public void stump(MeshBuilder mb, float x, float y, float z, float rand1) {
        float rot = rand1 * TWO_PI;
        // The bark spans y-0.2 to y+0.7. The 0.5-wide cut face spans y+0.68 to y+0.74, so it shows
        // 0.04 above the rim.
        prism(mb, x, y - 0.2f, z, 0.55f, 0.9f, 8, rot, 0.44f, 0.31f, 0.20f);
        prism(mb, x, y + 0.68f, z, 0.50f, 0.06f, 8, rot, 0.78f, 0.66f, 0.46f); // the cut face
    }

    /**
     * A fallen log — a cylinder lying on its side, partly sunk into the ground, long axis along
     * {@code yaw}. The hull is smooth-shaded; both ends are capped with lighter flat fans.
     */
    public void log(MeshBuilder mb, float x, float y, float z, float length, float radius, float yaw,
                           float r, float g, float b) {
        int ring = 10;
        // The axis sits 0.85 radius above y, so the hull dips 0.15 radius below the ground.
        float sink = radius * 0.85f, baseY = y + sink;
        float cx = (float) Math.cos(yaw), sy = (float) Math.sin(yaw);
        float hx = cx * length / 2f, hz = sy * length / 2f; // half-length along the yaw axis
        int start = mb.vertexCount();
        for (int i = 0; i < ring; i++) {                  // hull: a ring of quads swept along the axis
            float a0 = i * TWO_PI / ring, a1 = (i + 1) * TWO_PI / ring;
            float yA = baseY + radius * (float) Math.cos(a0), yB = baseY + radius * (float) Math.cos(a1);
            float oA = radius * (float) Math.sin(a0), oB = radius * (float) Math.sin(a1);
            // (-sin yaw, cos yaw) is the horizontal perpendicular to the log's axis.
            float nxA = -sy * oA, nzA = cx * oA, nxB = -sy * oB, nzB = cx * oB;
            mb.quad(x - hx + nxA, yA, z - hz + nzA,  x - hx + nxB, yB, z - hz + nzB,
                    x + hx + nxB, yB, z + hz + nzB,  x + hx + nxA, yA, z + hz + nzA,
                    r, g, b);
        }
        // Smooth the hull only; the end caps added below keep flat normals.
        mb.smoothNormals(start, mb.vertexCount());
        for (int i = 0; i < ring; i++) {
            float a0 = i * TWO_PI / ring, a1 = (i + 1) * TWO_PI / ring;
            float yA = baseY + radius * (float) Math.cos(a0), yB = baseY + radius * (float) Math.cos(a1);
            float oA = radius * (float) Math.sin(a0), oB = radius * (float) Math.sin(a1);
            float nxA = -sy * oA, nzA = cx * oA, nxB = -sy * oB, nzB = cx * oB;
            mb.tri(x + hx, baseY, z + hz,  x + hx + nxA, yA, z + hz + nzA,  x + hx + nxB, yB, z + hz + nzB,
                    r * 1.5f, g * 1.5f, b * 1.4f); // end cap at +half
            mb.tri(x - hx, baseY, z - hz,  x - hx + nxB, yB, z - hz + nzB,  x - hx + nxA, yA, z - hz + nzA,
                    r * 1.5f, g * 1.5f, b * 1.4f); // end cap at -half
        }
    }

    // ---- primitives --------------------------------------------------------------------------------

    /** Cone with apex at (cx, baseY + height, cz) and a faceted base; base is a darker fan. */
    public void cone(MeshBuilder mb, float cx, float baseY, float cz, float rad,
                            float height, int ring, float off, float r, float g, float b) {
        float apexY = baseY + height;
        int start = mb.vertexCount();
        for (int i = 0; i < ring; i++) {
            float a0 = off + i * TWO_PI / ring;
            float a1 = off + (i + 1) * TWO_PI / ring;
            float x0 = cx + rad * (float) Math.cos(a0), z0 = cz + rad * (float) Math.sin(a0);
            float x1 = cx + rad * (float) Math.cos(a1), z1 = cz + rad * (float) Math.sin(a1);
            // The apex, x1, x0 order makes the sides face outward. The base fan below uses the
            // reverse order and faces down.
            mb.tri(cx, apexY, cz,  x1, baseY, z1,  x0, baseY, z0, r, g, b); // side
        }
        // Smoothing runs before the base fan is added, so the base keeps a flat normal.
        mb.smoothNormals(start, mb.vertexCount());
        for (int i = 0; i < ring; i++) {
            float a0 = off + i * TWO_PI / ring;
            float a1 = off + (i + 1) * TWO_PI / ring;
            float x0 = cx + rad * (float) Math.cos(a0), z0 = cz + rad * (float) Math.sin(a0);
            float x1 = cx + rad * (float) Math.cos(a1), z1 = cz + rad * (float) Math.sin(a1);
            mb.tri(cx, baseY, cz,  x0, baseY, z0,  x1, baseY, z1, r * 0.7f, g * 0.7f, b * 0.7f);
        }
    }

    /** Vertical n-sided prism with a flat top and no bottom — trunks and stumps. */
    public void prism(MeshBuilder mb, float cx, float baseY, float cz,
                             float rad, float height, int ring, float off,
                             float r, float g, float b) {
        float topY = baseY + height;
        int start = mb.vertexCount();
        for (int i = 0; i < ring; i++) { // side walls
            float a0 = off + i * TWO_PI / ring;
            float a1 = off + (i + 1) * TWO_PI / ring;
            float x0 = cx + rad * (float) Math.cos(a0), z0 = cz + rad * (float) Math.sin(a0);
            float x1 = cx + rad * (float) Math.cos(a1), z1 = cz + rad * (float) Math.sin(a1);
            // The winding is outward, and there is no bottom cap because the prism is always sunk
            // into the ground.
            mb.quad(x1, baseY, z1,  x0, baseY, z0,  x0, topY, z0,  x1, topY, z1, r, g, b);
        }
        mb.smoothNormals(start, mb.vertexCount()); // cap normal stays +Y (its tris are added after)
        for (int i = 0; i < ring; i++) { // top cap
            float a0 = off + i * TWO_PI / ring;
            float a1 = off + (i + 1) * TWO_PI / ring;
            float x0 = cx + rad * (float) Math.cos(a0), z0 = cz + rad * (float) Math.sin(a0);
            float x1 = cx + rad * (float) Math.cos(a1), z1 = cz + rad * (float) Math.sin(a1);
            mb.tri(cx, topY, cz,  x1, topY, z1,  x0, topY, z0, r, g, b);
        }
    }

    /** Deterministic 0..1 hash (a cheap sine hash): stable across builds, varies over (i,j). */
    public static float hash(float seed, int i, int j) {
        double v = Math.sin(i * 12.9898 + j * 78.233 + seed * 37.719) * 43758.5453;
        // Taking the fractional part keeps the result in [0,1) even for negative v: -2.3 gives
        // 0.7.
        return (float) (v - Math.floor(v));
    }

    /**
     * A lat/lon sphere scaled to {@code (rx,ry,rz)} and rotated by {@code rot} about Y, with each vertex
     * pushed in or out radially by up to {@code intensity}, hashed from {@code seed}. Each pole ring shares a
     * single offset so the poles stay closed.
     */
    public void sphere(MeshBuilder mb, float cx, float cy, float cz,
                             float rx, float ry, float rz, int ring, int rings,
                             float rot, float seed, float intensity, float r, float g, float b) {
        // There are (rings+1) rows of ring points, and each pole row repeats one point ring times.
        // With ring 12 and rings 7 that is 96 points and 168 triangles.
        int n = (rings + 1) * ring;
        float[] px = new float[n], py = new float[n], pz = new float[n];
        for (int i = 0; i <= rings; i++) {
            double phi = -Math.PI / 2 + Math.PI * i / rings;
            boolean pole = i == 0 || i == rings;
            for (int j = 0; j < ring; j++) {
                double th = rot + j * (2 * Math.PI / ring);
                // d lies in [1 - intensity, 1 + intensity], for example 0.86 to 1.14 at 0.14. Pole
                // rows hash j = 0, so all copies of a pole get the same d and coincide.
                float d = 1f + intensity * (2f * hash(seed, i, pole ? 0 : j) - 1f);
                int k = i * ring + j;
                px[k] = cx + (float) (Math.cos(phi) * Math.cos(th)) * rx * d;
                py[k] = cy + (float) Math.sin(phi)                  * ry * d;
                pz[k] = cz + (float) (Math.cos(phi) * Math.sin(th)) * rz * d;
            }
        }
        int start = mb.vertexCount();
        for (int i = 0; i < rings; i++) {
            for (int j = 0; j < ring; j++) {
                // The wrap joins the last column to the first, closing the seam.
                int j1 = (j + 1) % ring;
                int p00 = i * ring + j, p01 = i * ring + j1, p10 = (i + 1) * ring + j, p11 = (i + 1) * ring + j1;
                mb.tri(px[p10], py[p10], pz[p10],  px[p01], py[p01], pz[p01],  px[p00], py[p00], pz[p00], r, g, b); // outward winding
                mb.tri(px[p10], py[p10], pz[p10],  px[p11], py[p11], pz[p11],  px[p01], py[p01], pz[p01], r, g, b);
            }
        }
        mb.smoothNormals(start, mb.vertexCount()); // pole rings still degenerate harmlessly
    }
}
