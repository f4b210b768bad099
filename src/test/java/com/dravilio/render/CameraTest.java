/*
 * Checks for three poses that Camera's view matrix undoes its world transform, and that a point
 * ahead along the heading and pitch lands on the view's -Z axis.
 */
package com.dravilio.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dravilio.math.Mat4;

import org.junit.jupiter.api.Test;

class CameraTest {

    @Test
    void theViewIsTheInverseOfTheWorldTransformTheFistRides() {
        Camera camera = new Camera();
        float[][] poses = {{0f, 1.7f, 18f, 0f, 0f}, {3f, 2f, -5f, 1.2f, -0.4f}, {-40f, 9f, 7f, -2.9f, 1.5f}};
        Mat4 product = new Mat4();
        float[] p = new float[4];
        for (float[] pose : poses) {
            camera.set(pose[0], pose[1], pose[2], pose[3], pose[4]);
            Mat4.mul(camera.view(), camera.toWorld(new Mat4()), product);
            for (int i = 0; i < 16; i++) {
                // Indices 0, 5, 10 and 15 are the diagonal of the 4x4 product, so i % 5 == 0
                // compares it with the identity.
                assertEquals(i % 5 == 0 ? 1f : 0f, product.m[i], 1e-4f, "element " + i);
            }
            // A point straight ahead along the heading lies down the view's -Z.
            float cp = (float) Math.cos(pose[4]);
            // The point sits 2 m out: the flat forward scaled by cos(pitch), plus sin(pitch)
            // upward.
            camera.view().transformPoint(pose[0] + 2f * camera.forwardFlatX() * cp,
                    pose[1] + 2f * (float) Math.sin(pose[4]), pose[2] + 2f * camera.forwardFlatZ() * cp, p);
            assertEquals(0f, p[0], 1e-4f);
            assertEquals(0f, p[1], 1e-4f);
            assertEquals(-2f, p[2], 1e-4f);
        }
    }
}
