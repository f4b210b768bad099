package com.dravilio.math;

import java.util.Arrays;

/**
 * A 4x4 float matrix in OpenGL's column-major layout: element (row r, column c) is
 * {@code m[c * 4 + r]}, so {@code m[12..14]} hold the translation.
 *
 * <p>Instance methods overwrite this matrix and return it. Static methods write into their last
 * argument and return it, and stay correct when that argument is also an operand, as in
 * {@code Mat4.mul(out, scratch, out)}. Nothing here allocates.
 */
public final class Mat4 {

    public final float[] m = new float[16];

    /** The identity. */
    public Mat4() {
        identity();
    }

    public Mat4 identity() {
        Arrays.fill(m, 0f);
        m[0] = m[5] = m[10] = m[15] = 1f;
        return this;
    }

    public Mat4 translation(float x, float y, float z) {
        identity();
        m[12] = x;
        m[13] = y;
        m[14] = z;
        return this;
    }

    public Mat4 scaling(float x, float y, float z) {
        identity();
        m[0] = x;
        m[5] = y;
        m[10] = z;
        return this;
    }

    /** Writes this x (x, y, z, 1) into {@code out[0..3]}; out[3] is the w to divide by. */
    public void transformPoint(float x, float y, float z, float[] out) {
        for (int r = 0; r < 4; r++) {
            out[r] = m[r] * x + m[4 + r] * y + m[8 + r] * z + m[12 + r];
        }
    }

    /** out = a x b. */
    public static Mat4 mul(Mat4 a, Mat4 b, Mat4 out) {
        // All of a is read up front and each column of b just before its column of out is
        // written, so out may be a, b or both.
        float[] x = a.m;
        float a0 = x[0], a1 = x[1], a2 = x[2], a3 = x[3], a4 = x[4], a5 = x[5], a6 = x[6], a7 = x[7];
        float a8 = x[8], a9 = x[9], a10 = x[10], a11 = x[11];
        float a12 = x[12], a13 = x[13], a14 = x[14], a15 = x[15];
        float[] y = b.m;
        float[] o = out.m;
        for (int c = 0; c < 16; c += 4) {
            float b0 = y[c], b1 = y[c + 1], b2 = y[c + 2], b3 = y[c + 3];
            o[c] = a0 * b0 + a4 * b1 + a8 * b2 + a12 * b3;
            o[c + 1] = a1 * b0 + a5 * b1 + a9 * b2 + a13 * b3;
            o[c + 2] = a2 * b0 + a6 * b1 + a10 * b2 + a14 * b3;
            o[c + 3] = a3 * b0 + a7 * b1 + a11 * b2 + a15 * b3;
        }
        return out;
    }

    /** Right-handed turn about X: a positive angle swings (0, -1, 0) towards -Z. */
    public static Mat4 rotationX(float radians, Mat4 out) {
        float c = (float) Math.cos(radians), s = (float) Math.sin(radians);
        float[] o = out.identity().m;
        o[5] = c;
        o[6] = s;
        o[9] = -s;
        o[10] = c;
        return out;
    }

    /** Right-handed turn about Y: (0, 0, -1) becomes (-sin t, 0, -cos t). */
    public static Mat4 rotationY(float radians, Mat4 out) {
        float c = (float) Math.cos(radians), s = (float) Math.sin(radians);
        float[] o = out.identity().m;
        o[0] = c;
        o[2] = -s;
        o[8] = s;
        o[10] = c;
        return out;
    }

    /** OpenGL perspective projection, depth mapped to -1..1. */
    public static Mat4 perspective(float fovYRadians, float aspect, float near, float far, Mat4 out) {
        float f = 1f / (float) Math.tan(fovYRadians / 2f);
        float[] o = out.m;
        Arrays.fill(o, 0f);
        o[0] = f / aspect;
        o[5] = f;
        o[10] = (far + near) / (near - far);
        o[11] = -1f;
        o[14] = 2f * far * near / (near - far);
        return out;
    }

    /** OpenGL orthographic projection; near and far are distances along -Z. */
    public static Mat4 ortho(float left, float right, float bottom, float top, float near, float far,
                             Mat4 out) {
        float[] o = out.identity().m;
        o[0] = 2f / (right - left);
        o[5] = 2f / (top - bottom);
        o[10] = -2f / (far - near);
        o[12] = -(right + left) / (right - left);
        o[13] = -(top + bottom) / (top - bottom);
        o[14] = -(far + near) / (far - near);
        return out;
    }

    /** A view from the eye towards the centre, with {@code up} roughly up. */
    public static Mat4 lookAt(float eyeX, float eyeY, float eyeZ, float centreX, float centreY,
                              float centreZ, float upX, float upY, float upZ, Mat4 out) {
        float fx = centreX - eyeX, fy = centreY - eyeY, fz = centreZ - eyeZ;
        float fl = (float) Math.sqrt(fx * fx + fy * fy + fz * fz);
        fx /= fl;
        fy /= fl;
        fz /= fl;
        // side = forward x up, then the true up = side x forward
        float sx = fy * upZ - fz * upY, sy = fz * upX - fx * upZ, sz = fx * upY - fy * upX;
        float sl = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
        sx /= sl;
        sy /= sl;
        sz /= sl;
        float ux = sy * fz - sz * fy, uy = sz * fx - sx * fz, uz = sx * fy - sy * fx;
        return view(sx, sy, sz, ux, uy, uz, -fx, -fy, -fz, eyeX, eyeY, eyeZ, out);
    }

    /**
     * The first-person view: the inverse of {@code Camera.toWorld} for the same pose. Yaw 0 looks
     * down -Z, positive yaw turns towards +X, positive pitch looks up.
     */
    public static Mat4 fpsView(float x, float y, float z, float yaw, float pitch, Mat4 out) {
        float cy = (float) Math.cos(yaw), sy = (float) Math.sin(yaw);
        float cp = (float) Math.cos(pitch), sp = (float) Math.sin(pitch);
        return view(cy, 0f, sy, -sy * sp, cp, cy * sp, -sy * cp, -sp, cy * cp, x, y, z, out);
    }

    /** The inverse of a rigid transform with the axes right, up, back at the eye: their transpose. */
    private static Mat4 view(float rx, float ry, float rz, float ux, float uy, float uz,
                             float bx, float by, float bz, float ex, float ey, float ez, Mat4 out) {
        float[] o = out.m;
        o[0] = rx;  o[4] = ry;  o[8] = rz;  o[12] = -(rx * ex + ry * ey + rz * ez);
        o[1] = ux;  o[5] = uy;  o[9] = uz;  o[13] = -(ux * ex + uy * ey + uz * ez);
        o[2] = bx;  o[6] = by;  o[10] = bz; o[14] = -(bx * ex + by * ey + bz * ez);
        o[3] = 0f;  o[7] = 0f;  o[11] = 0f; o[15] = 1f;
        return out;
    }
}
