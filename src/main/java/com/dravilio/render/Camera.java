package com.dravilio.render;

import com.dravilio.math.Mat4;

/** Free-fly camera: position plus yaw/pitch, producing view and projection matrices. */
public final class Camera {

    public float x, y, z;
    /** Rotation around the world Y axis, in radians. */
    public float yaw = 0f;
    /** Rotation toward/away from the horizon, in radians. */
    public float pitch = 0f;
    public float fovDegrees = 75f;
    public float near = 0.1f;
    public float far = 1200f;

    private final Mat4 view = new Mat4();
    private final Mat4 projection = new Mat4();

    public void set(float x, float y, float z, float yaw, float pitch) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    /** Rebuilds and returns the view matrix. Reused internally; copy before the next call. */
    public Mat4 view() {
        // Writes into the reused view matrix and returns it.
        return Mat4.fpsView(x, y, z, yaw, pitch, view);
    }

    public Mat4 projection(float aspect) {
        return Mat4.perspective((float) Math.toRadians(fovDegrees), aspect, near, far, projection);
    }

    /**
     * Writes the camera's world transform into {@code out}, column-major: the rotation from yaw
     * and pitch plus the camera position as translation.
     */
    public Mat4 toWorld(Mat4 out) {
        float cy = (float) Math.cos(yaw), sy = (float) Math.sin(yaw);
        float cp = (float) Math.cos(pitch), sp = (float) Math.sin(pitch);
        // Rotation columns, then translation, written out to avoid building a Mat4 per frame.
        float[] m = out.m;
        // Columns are right, up and backward. At pitch 0 the third column is (-sin yaw, 0, cos
        // yaw), the opposite of Player's forward, so the camera looks down its -Z.
        m[0] = cy;  m[1] = 0;   m[2] = sy;      m[3] = 0;
        m[4] = -sy * sp; m[5] = cp; m[6] = cy * sp; m[7] = 0;
        m[8] = -sy * cp; m[9] = -sp; m[10] = cy * cp; m[11] = 0;
        m[12] = x; m[13] = y; m[14] = z; m[15] = 1;
        return out;
    }

    /** Flattened forward direction on the ground plane, for movement relative to heading. */
    public float forwardFlatX() {
        // Same convention as Player: yaw 0 faces -Z.
        return (float) Math.sin(yaw);
    }

    public float forwardFlatZ() {
        return (float) -Math.cos(yaw);
    }
}
