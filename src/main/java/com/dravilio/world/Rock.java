package com.dravilio.world;

/**
 * One boulder with a domed cap. A spherical profile ({@code cy + ry*sqrt(1-d)})
 * gives a continuous rounded top.
 */
public final class Rock {

    /** Fraction of the horizontal radius taken up by the block wall. */
    private static final float BLOCK_FRACTION = 0.7f;

    private final float x, z;
    private final float rx;        // horizontal radius
    private final float ry;        // how far the top rises above the centre line
    private final float cy;        // centre height

    /**
     * A domed rock centred at ({@code x}, {@code z}) with horizontal radius {@code rx},
     * dome rise {@code ry} and centre height {@code cy}.
     */
    public Rock(float x, float z, float rx, float ry, float cy) {
        this.x = x;
        this.z = z;
        this.rx = rx;
        this.ry = ry;
        this.cy = cy;
    }

    public float x() { return x; }
    public float z() { return z; }

    /** World-space top-surface height above a point (0 off-rock). Domed: the radial
     *  profile {@code cy + ry*sqrt(1 - d)} gives a continuous dome. */
    public float heightAt(float px, float pz) {
        float dx = px - x;
        float dz = pz - z;
        // d2 is the squared distance from the centre as a fraction of rx squared, so the rim is at
        // 1. For example, with rx 2 and a point 1 away, d2 is 0.25 and the height is cy +
        // ry*sqrt(0.75), about cy + 0.87*ry.
        float d2 = (dx * dx + dz * dz) / (rx * rx);
        // Points on or past the rim count as off-rock. This also keeps sqrt from getting a
        // negative argument.
        if (d2 >= 1f) return 0f;
        // Clamped so that a rock whose centre sits below ground never reports a negative height.
        return Math.max(0f, cy + ry * (float) Math.sqrt(1f - d2));
    }

    /** The dome's peak (max). */
    public float top() { return cy + ry; }

    /** Radius of the block wall, a fixed fraction of the horizontal radius. */
    public float blockRadius() { return rx * BLOCK_FRACTION; }

    /** Height of the dome at the block radius (top of the block wall). */
    public float rimHeight() { return heightAt(x + blockRadius(), z); }
}
