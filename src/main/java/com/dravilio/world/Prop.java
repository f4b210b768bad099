package com.dravilio.world;

import com.dravilio.math.Mat4;
import com.dravilio.render.Mesh;
import com.dravilio.render.MeshBuilder;

/**
 * A single world object — a tree, rock, bush, stump, fallen log or crate — baked to its own {@link Mesh}.
 * Props are removable units: they carry a footprint and the collider handle they registered, so gameplay
 * can resolve hits, answer picking queries and have an object "destroyed" by removing it and that collider.
 */
public final class Prop {

    /** The kinds of props the world scatters and the resource loop draws from. */
    public enum Kind { TREE, ROCK, BUSH, STUMP, LOG, CRATE }

    /** Hits needed to destroy a world object. */
    public static final int HITS_TO_DESTROY = 3;
    private static final float SHAKE_TIME = 0.45f;
    private static final float SHAKE_AMPLITUDE = 0.11f;

    private final Kind kind;
    private float x;
    private float z;
    /**
     * This is a private copy, so the MeshBuilder can be reset or reused after construction.
     */
    private final float[] data;   // interleaved vertex floats kept for upload
    private final int   floats;
    private final float height;
    private final float radius;
    private final Object collider; // the handle this object registered as (Circle, Rock or Crate), for removal
    private Mesh mesh;

    private int id = -1;
    private int hits;
    private float damage;
    private float shake;
    private boolean destroyed;

    public Prop(Kind kind, float x, float z, MeshBuilder mb, Object collider) {
        this.kind = kind;
        this.x = x;
        this.z = z;
        this.collider = collider;
        this.floats = mb.floatCount();
        this.data = new float[floats];
        System.arraycopy(mb.data(), 0, data, 0, floats);

        // 9 floats per vertex; position is the first three.
        float maxY = 0f, maxR2 = 0f;
        // Height and radius are measured from the mesh's local origin, which model() places at (x,
        // z). Height never drops below 0 because maxY starts at 0.
        for (int v = 0; v < floats / Mesh.FLOATS_PER_VERTEX; v++) {
            int o = v * Mesh.FLOATS_PER_VERTEX;
            maxY = Math.max(maxY, data[o + 1]);
            maxR2 = Math.max(maxR2, data[o] * data[o] + data[o + 2] * data[o + 2]);
        }
        this.height = maxY;
        this.radius = (float) Math.sqrt(maxR2);
    }

    /** Uploads the baked mesh to the GPU. */
    public void upload() {
        this.mesh = Mesh.upload(data, floats);
    }

    public Kind kind()  { return kind; }

    void setId(int id) { this.id = id; }
    public int id()     { return id; }
    public float x()    { return x; }
    public float z()    { return z; }
    public float height() { return height; }
    public float radius() { return radius; }
    public Object collider() { return collider; }
    public Mesh mesh()  { return mesh; }
    /** Number of triangles in this object's mesh. */
    public int triangleCount() { return floats / Mesh.FLOATS_PER_VERTEX / 3; }

    public int hits() { return hits; }
    public float damage() { return damage; }
    public boolean destroyed() { return destroyed; }

    /** One resource-hit: advances wobble and reports whether the accumulated blows finish the object. */
    public boolean hit() { return hit(1f); }

    /** Applies one blow worth {@code amount} hits. Returns true once enough damage lands to remove it. */
    public boolean hit(float amount) {
        // A destroyed prop ignores further blows, so it reports destruction at most once per hit
        // sequence.
        if (destroyed) return false;
        hits++;
        damage += amount;
        shake = SHAKE_TIME;
        // The tolerance lets fractional blows that sum to 3 in floating point, like six blows of
        // 0.5, still finish the object.
        return damage >= HITS_TO_DESTROY - 0.0001f;
    }

    void markDestroyed() { destroyed = true; shake = 0f; }
    public void rattle() { if (!destroyed) shake = SHAKE_TIME; }
    /**
     * Hits are derived by rounding damage up: 1.5 becomes 2 hits. Negative amounts restore to no
     * damage.
     */
    public void restoreDamage(float amount) { damage = Math.max(0f, amount); hits = (int) Math.ceil(damage); }

    public void update(float dt) {
        shake = Math.max(0f, shake - dt);
        // A crate's collider can be pushed by Physics, so the prop's position is copied back every
        // update.
        if (collider instanceof Crate crate) {
            // Crates can be pushed around; the prop follows its collider.
            this.x = crate.x();
            this.z = crate.z();
        }
    }

    public boolean shaking() { return shake > 0f; }
    /**
     * The wobble fades linearly with the remaining shake. Halfway through (0.225 s left) the X
     * offset peaks at 0.055.
     */
    private float shakeX() { return shake <= 0f ? 0f : (float) Math.sin(shake * 70.0) * SHAKE_AMPLITUDE * (shake / SHAKE_TIME); }
    private float shakeZ() { return shake <= 0f ? 0f : (float) Math.cos(shake * 53.0) * SHAKE_AMPLITUDE * 0.7f * (shake / SHAKE_TIME); }

    /** The prop's world transform: translate to its footprint centre on the (flat) ground, plus any hit shake. */
    public Mat4 model(Mat4 out) { return out.translation(x + shakeX(), 0f, z + shakeZ()); }

    /** True if the world point (px,pz) lies within {@code radius} of the prop's footprint — for picking/hit tests. */
    public boolean contains(float px, float pz, float radius) {
        if (destroyed) return false;
        if (collider instanceof Crate crate)
            return px >= crate.minX() - radius && px <= crate.maxX() + radius
                    && pz >= crate.minZ() - radius && pz <= crate.maxZ() + radius;
        // Rocks and trees test against their collider radius. Other props fall back to the
        // horizontal mesh radius.
        float r = collider instanceof Rock rock ? rock.blockRadius() + radius
                : collider instanceof Circle c ? c.radius() + radius
                : this.radius + radius;
        float dx = px - x, dz = pz - z;
        return dx * dx + dz * dz <= r * r;
    }
}
