package com.dravilio.world;

import com.dravilio.math.Mat4;
import com.dravilio.math.MathUtil;

import java.util.Random;

/**
 * Transient debris: the broken pieces of a prop you just knocked down. Each
 * fragment remembers the prop it came from, so the renderer can pick its
 * look from that prop.
 *
 * <p>Pure simulation over preallocated arrays - zero garbage per frame.
 * Fragments are born around a felled {@link Prop}'s footprint; the renderer
 * needs each survivor's {@link #source source Prop}.
 */
public final class Fragments {

    /**
     * Hard cap on live fragments. A burst that arrives while full is cut short; fragments already
     * alive are never evicted to make room.
     */
    public static final int MAX = 320;

    /** Longest a fragment lives before it is gone. */
    static final float LIFE = 1.4f;
    private static final float GRAVITY = -18f;
    /** Final-stretch fade, so crumbs shrink out instead of vanishing at full size. */
    private static final float FADE = 0.4f;

    private final Prop[] source = new Prop[MAX];
    private final float[] x = new float[MAX];
    private final float[] y = new float[MAX];
    private final float[] z = new float[MAX];
    private final float[] vx = new float[MAX];
    private final float[] vy = new float[MAX];
    private final float[] vz = new float[MAX];
    private final float[] rotX = new float[MAX];
    private final float[] rotY = new float[MAX];
    private final float[] spinX = new float[MAX];
    private final float[] spinY = new float[MAX];
    private final float[] scale = new float[MAX];
    private final float[] life = new float[MAX];

    /**
     * Fixed seed, so the same sequence of felled props scatters the same way on every run.
     */
    private final Random rng = new Random(9);
    private int count;

    /**
     * Spawns the debris for a just-felled {@code prop}. The burst scales with
     * the prop's height - twelve to twenty-six pieces - and stops early once
     * {@link #MAX} fragments are alive.
     */
    public void spawn(Prop prop) {
        int pieces = piecesFor(prop.height());
        for (int i = 0; i < pieces && count < MAX; i++) {
            // Live fragments always occupy slots 0 to count-1.
            int slot = count++;
            source[slot] = prop;
            double theta = rng.nextFloat() * Math.PI * 2.0;
            // The ring is at least 0.3 wide, so even a tiny prop spreads its debris out.
            float ring = rng.nextFloat() * Math.max(0.3f, prop.radius() * 0.8f);
            float ox = (float) Math.cos(theta) * ring;
            float oz = (float) Math.sin(theta) * ring;
            x[slot] = prop.x() + ox;
            y[slot] = 0.15f + rng.nextFloat() * Math.max(0.4f, prop.height() * 0.9f);
            z[slot] = prop.z() + oz;
            float outward = 1.5f + rng.nextFloat() * 3.5f;
            // Adding 1.2 times the offset makes pieces born near the rim fly out faster than ones
            // born near the centre.
            vx[slot] = (float) Math.cos(theta) * outward + ox * 1.2f;
            vy[slot] = 3f + rng.nextFloat() * 5f;
            vz[slot] = (float) Math.sin(theta) * outward + oz * 1.2f;
            rotX[slot] = rng.nextFloat() * 6.2831855f;
            rotY[slot] = rng.nextFloat() * 6.2831855f;
            spinX[slot] = (rng.nextFloat() - 0.5f) * 12f;
            spinY[slot] = (rng.nextFloat() - 0.5f) * 12f;
            scale[slot] = 0.10f + rng.nextFloat() * 0.10f;
            // Each piece lives 0.7 to 1.0 of LIFE, which is 0.98 to 1.4 s, so a burst thins out
            // rather than vanishing at once.
            life[slot] = LIFE * (0.7f + rng.nextFloat() * 0.3f);
        }
    }

    /** Burst size for a prop of {@code height} - taller props give more pieces. */
    static int piecesFor(float height) {
        // For example, height 2 gives 15 pieces and height 2.5 gives 16.25, cast down to 16.
        // Height 0 gives 10, which is clamped up to 12. Any height of 6.4 or more gives 26.
        return (int) MathUtil.clamp(10f + height * 2.5f, 12f, 26f);
    }

    /** Advances every fragment; swap-removes the ones whose life has run out. */
    public void update(float dt) {
        for (int i = 0; i < count; i++) {
            life[i] -= dt;
            if (life[i] <= 0f) {
                // Swap-remove: the last fragment moves into slot i, and i is stepped back so the
                // moved one is still advanced this frame. Slot order is not kept.
                int last = --count;
                source[i] = source[last];
                x[i] = x[last];
                y[i] = y[last];
                z[i] = z[last];
                vx[i] = vx[last];
                vy[i] = vy[last];
                vz[i] = vz[last];
                rotX[i] = rotX[last];
                rotY[i] = rotY[last];
                spinX[i] = spinX[last];
                spinY[i] = spinY[last];
                scale[i] = scale[last];
                life[i] = life[last];
                // Clears the vacated slot so it no longer holds the Prop.
                source[last] = null;
                i--;
                continue;
            }
            vy[i] += GRAVITY * dt;
            x[i] += vx[i] * dt;
            y[i] += vy[i] * dt;
            z[i] += vz[i] * dt;
            // Bounce off the ground, losing speed and spin each time.
            if (y[i] < 0f) {
                y[i] = 0f;
                // Each bounce keeps 35% of the vertical speed, reversed.
                vy[i] = -vy[i] * 0.35f;
                vx[i] *= 0.7f;
                vz[i] *= 0.7f;
                spinX[i] *= 0.6f;
                spinY[i] *= 0.6f;
            }
            rotX[i] += spinX[i] * dt;
            rotY[i] += spinY[i] * dt;
        }
    }

    public int count() {
        return count;
    }

    /** The prop this fragment came from. */
    public Prop source(int i) {
        return source[i];
    }

    /** Height of a fragment above the ground. */
    public float y(int i) {
        return y[i];
    }

    /** Writes fragment {@code i}'s tumbling, shrinking model matrix into {@code out}. */
    public Mat4 model(int i, Mat4 out, Mat4 tmp) {
        // The fragment stays full size until under FADE seconds remain, then shrinks linearly. For
        // example, 0.2 s left gives half scale.
        float fade = Math.min(1f, life[i] / FADE);
        float s = scale[i] * fade;
        // Translate, then rotate Y, then X, then scale. Vertices are scaled first and placed last,
        // so the tumble happens about the fragment's own centre.
        out.translation(x[i], y[i], z[i]);
        Mat4.rotationY(rotY[i], tmp);
        Mat4.mul(out, tmp, out);
        Mat4.rotationX(rotX[i], tmp);
        Mat4.mul(out, tmp, out);
        tmp.scaling(s, s, s);
        return Mat4.mul(out, tmp, out);
    }
}
