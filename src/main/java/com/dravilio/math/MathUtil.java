package com.dravilio.math;

/** Small float helpers shared by the simulation, the renderer and the UI. */
public final class MathUtil {

    private MathUtil() {
    }

    public static float clamp(float v, float min, float max) {
        return v < min ? min : (v > max ? max : v);
    }

    public static float clamp01(float v) {
        return clamp(v, 0f, 1f);
    }

    /** {@code a + (b - a) t}; t is not clamped. */
    public static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /** The cubic ease t t (3 - 2 t), with t clamped to 0..1 first. */
    public static float smoothstep(float t) {
        float c = clamp01(t);
        return c * c * (3f - 2f * c);
    }

    /** Rounds towards minus infinity, so -0.5 gives -1 (a plain cast would give 0). */
    public static int floor(float v) {
        return (int) Math.floor(v);
    }
}
