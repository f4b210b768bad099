package com.dravilio.world;

/**
 * A round collider on the XZ plane: a tree, bush or stump. {@link Colliders} hands it out when it
 * is registered and takes the same object back to remove it, so identity, not value, names it.
 */
public final class Circle {

    private final float x;
    private final float z;
    private final float radius;

    Circle(float x, float z, float radius) {
        this.x = x;
        this.z = z;
        this.radius = radius;
    }

    public float x() { return x; }
    public float z() { return z; }
    public float radius() { return radius; }
}
