package com.dravilio.world;

import java.util.ArrayList;
import java.util.List;

/**
 * A registry of circle colliders and the routine that keeps an entity out of them.
 *
 * <p>Shapes collide as XZ circles. An entity resolves its position against them
 * with {@link #resolve}; {@link #pushOutOfCircle} and {@link #pushOutOfBox} are the
 * standalone GL-free primitives, so they are tested in isolation.
 *
 * <p>Resolution is iterative: pushing one entity out of a shape can nudge it into
 * another, so the pass repeats (up to a fixed count) until nothing overlaps.
 */
public final class Colliders {

    private static final int ITERATIONS = 3;

    private final List<Circle> circles = new ArrayList<>();

    /** Registers a standalone circle collider. */
    public Circle addCircle(float x, float z, float radius) {
        Circle c = new Circle(x, z, radius);
        circles.add(c);
        return c;
    }

    /**
     * Removes a collider, so whatever it blocked can be walked through.
     * Returns {@code true} if it was registered.
     */
    public boolean remove(Circle circle) {
        return circles.remove(circle);
    }

    /** How many circles are currently registered. */
    public int circleCount() {
        return circles.size();
    }

    /** The {@code i}-th circle's centre X. */
    public float circleX(int i) {
        return circles.get(i).x();
    }

    /** The {@code i}-th circle's centre Z. */
    public float circleZ(int i) {
        return circles.get(i).z();
    }

    /** The {@code i}-th circle's radius. */
    public float circleRadius(int i) {
        return circles.get(i).radius();
    }

    /**
     * Pushes an entity of radius {@code radius} centred at {@code (x,z)} out of every
     * circle it overlaps, written into {@code out}. GL-free, so it is tested by hand.
     *
     * @param out a 2-element array receiving the resolved {x, z}
     * @return {@code true} if the entity overlapped a circle at any point
     */
    public boolean resolve(float x, float z, float radius, float[] out) {
        // out doubles as scratch for each circle's push delta, and the final position overwrites
        // it at the end.
        float px = x;
        float pz = z;
        boolean moved = false;
        for (int iter = 0; iter < ITERATIONS; iter++) {
            boolean any = false;
            for (int i = 0, n = circles.size(); i < n; i++) {
                Circle c = circles.get(i);
                if (pushOutOfCircle(px, pz, radius, c.x(), c.z(), c.radius(), out)) {
                    // Pushes apply immediately, so later circles in the same pass test the
                    // already-moved position.
                    px += out[0];
                    pz += out[1];
                    any = true;
                }
            }
            // After ITERATIONS passes the loop stops even if an overlap remains. moved reports
            // whether any pass found one.
            if (!any) break;
            moved = true;
        }
        out[0] = px;
        out[1] = pz;
        return moved;
    }

    /**
     * The core circle resolution: how far to move {@code (x,z)} so it no longer
     * overlaps the circle {@code (ox,oz,or)}.
     *
     * <p>If the entity's centre is exactly on the obstacle's centre the push direction
     * is undefined, so a fixed axis is used rather than producing a NaN.
     *
     * @param out a 2-element array receiving the {dx, dz} to move (untouched if no overlap)
     * @return {@code true} if there was an overlap to resolve
     */
    public static boolean pushOutOfCircle(float x, float z, float r, float ox, float oz, float or,
                                          float[] out) {
        float dx = x - ox;
        float dz = z - oz;
        float minDist = r + or;
        float d2 = dx * dx + dz * dz;
        // Touching exactly (distance == r + or) is not an overlap. Example: r 0.5, or 1, distance
        // 1.2 gives a push of 0.3 away from the centre.
        if (d2 >= minDist * minDist) return false;

        float d = (float) Math.sqrt(d2);
        if (d < 1e-5f) {
            // Exactly on the centre: push along +X rather than divide by zero.
            dx = 1f;
            dz = 0f;
            d = 1f;
        }
        float push = (minDist - d);
        out[0] = (dx / d) * push;
        out[1] = (dz / d) * push;
        return true;
    }

    /**
     * How far to move {@code (x,z)} so an entity of radius {@code r} no longer
     * overlaps the axis-aligned box {@code [minX,maxX] × [minZ,maxZ]}. GL free and
     * hand-testable, the box-shaped sibling of {@link #pushOutOfCircle}.
     *
     * <p>Clamping gives the nearest point of the box (the corner, for a diagonal
     * approach); the entity is then pushed away from it. The deep-inside case — the
     * centre already within the box — has no well-defined nearest point, so it is
     * pushed out through the nearest face.
     *
     * @param out a 2-element array receiving the {dx, dz} to move (untouched if no overlap)
     * @return {@code true} if there was an overlap to resolve
     */
    public static boolean pushOutOfBox(float x, float z, float r,
                                       float minX, float minZ, float maxX, float maxZ,
                                       float[] out) {
        float cx = x < minX ? minX : (x > maxX ? maxX : x);
        float cz = z < minZ ? minZ : (z > maxZ ? maxZ : z);
        float dx = x - cx;
        float dz = z - cz;
        float d2 = dx * dx + dz * dz;

        // As with circles, an entity exactly r from the box only touches and is not moved.
        if (d2 >= r * r) return false;

        // A tiny d2 is treated as inside so the division below never divides by near zero.
        if (d2 > 1e-10f) {
            // Clamped to a corner/edge: push out along that outward direction.
            float d = (float) Math.sqrt(d2);
            float push = r - d;
            out[0] = (dx / d) * push;
            out[1] = (dz / d) * push;
            return true;
        }

        // The centre is already inside the box — push it out through the nearest face.
        float leftDist = x - minX, rightDist = maxX - x;
        float frontDist = z - minZ, backDist = maxZ - z;
        float m = Math.min(Math.min(leftDist, rightDist), Math.min(frontDist, backDist));
        out[0] = 0f;
        out[1] = 0f;
        // The push is the face distance plus r, leaving the entity just touching. On ties the
        // checks go left, right, front, back. Example: box [0,4]×[0,2], point (1, 1.5), r 0.5:
        // back is nearest at 0.5, so the push is +1 in Z.
        if (m == leftDist) out[0] = -(leftDist + r);
        else if (m == rightDist) out[0] = rightDist + r;
        else if (m == frontDist) out[1] = -(frontDist + r);
        else out[1] = backDist + r;
        return true;
    }
}
