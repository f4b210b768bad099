package com.dravilio.world;

import com.dravilio.math.Mat4;

/**
 * A box on the floor: an axis-aligned footprint {@code width × depth} with a
 * {@code height}, plus a position and a velocity. A {@linkplain #fixed() fixed}
 * box (such as a fallen log) is a static obstacle rather than a loose crate.
 */
public final class Crate {

    private float x;
    private float z;
    private float vx;
    private float vz;
    private final float width;
    private final float depth;
    private final float height;
    /** Fixed in place (e.g. a fallen log) rather than a loose crate. */
    private final boolean fixed;

    /** A loose cube crate with side {@code size}. */
    public Crate(float x, float z, float size) {
        // A cube crate is loose (not fixed), and its height equals its side.
        this(x, z, size, size, size, false);
    }

    /** A box with footprint {@code width × depth} and {@code height}; {@code fixed} makes it static. */
    public Crate(float x, float z, float width, float depth, float height, boolean fixed) {
        this.x = x;
        this.z = z;
        this.width = width;
        this.depth = depth;
        this.height = height;
        this.fixed = fixed;
    }

    public float x() { return x; }
    public float z() { return z; }
    /** Footprint width along X. */
    public float width() { return width; }
    /** Footprint depth along Z. */
    public float depth() { return depth; }
    /** True for boxes fixed in place. */
    public boolean fixed() { return fixed; }

    /** Footprint AABB — upright boxes never tilt, so this exactly matches the model. */
    public float minX() { return x - width / 2f; }
    /** Footprint AABB bound; see {@link #minX}. */
    public float maxX() { return x + width / 2f; }
    /** Footprint AABB bound; see {@link #minX}. */
    public float minZ() { return z - depth / 2f; }
    /** Footprint AABB bound; see {@link #minX}. */
    public float maxZ() { return z + depth / 2f; }

    /**
     * The box rests on the floor, so its top is the floor plus the full height.
     */
    public float top() { return Arena.FLOOR + height; }

    public float vx() { return vx; }
    public float vz() { return vz; }

    /** Moves the crate to {@code (nx, nz)}. */
    void set(float nx, float nz) {
        this.x = nx;
        this.z = nz;
    }

    /** Sets the crate's velocity. */
    void setVelocity(float nvx, float nvz) {
        this.vx = nvx;
        this.vz = nvz;
    }

    /** Writes the model transform: translated to the crate's floor position and scaled to its size. */
    public Mat4 model(Mat4 out, Mat4 scratch) {
        // The translation puts the floor at the box's base. The model is then scaled by the full
        // footprint and height; scratch is overwritten.
        out.translation(x, Arena.FLOOR, z);
        scratch.scaling(width, height, depth);
        return Mat4.mul(out, scratch, out);
    }
}
