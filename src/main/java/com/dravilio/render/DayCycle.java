package com.dravilio.render;

import com.dravilio.math.MathUtil;

/**
 * Time of day as pure state: sun direction, key light, ambient and sky colours, all derived
 * from the position in the day.
 */
public final class DayCycle {

    /** Seconds for one full day. */
    public static final float DAY_LENGTH = 240f;
    private static final float TILT = 0.3f;

    private static final float[] SUN_WARM     = {1.00f, 0.55f, 0.25f};
    private static final float[] SUN_WHITE    = {1.00f, 0.95f, 0.86f};
    private static final float[] MOON_LIGHT   = {0.30f, 0.36f, 0.52f};
    private static final float[] DAY_AMBIENT_SKY    = {0.40f, 0.45f, 0.56f};
    private static final float[] NIGHT_AMBIENT_SKY  = {0.06f, 0.08f, 0.15f};
    private static final float[] DAY_AMBIENT_GROUND   = {0.18f, 0.17f, 0.21f};
    private static final float[] NIGHT_AMBIENT_GROUND = {0.03f, 0.03f, 0.06f};
    private static final float[] DAY_ZENITH   = {0.40f, 0.60f, 0.88f};
    private static final float[] NIGHT_ZENITH = {0.02f, 0.03f, 0.08f};
    private static final float[] DAY_HORIZON  = {0.80f, 0.87f, 0.94f};
    private static final float[] NIGHT_HORIZON = {0.05f, 0.07f, 0.13f};
    private static final float[] DAY_HAZE     = {0.74f, 0.80f, 0.86f};
    private static final float[] NIGHT_HAZE   = {0.04f, 0.05f, 0.09f};

    private float time;
    public float sunX, sunY, sunZ;
    public float lightX, lightY, lightZ;
    public final float[] lightColor = new float[3];
    public final float[] ambientSky = new float[3];
    public final float[] ambientGround = new float[3];
    public final float[] zenith = new float[3];
    public final float[] horizon = new float[3];
    public final float[] haze = new float[3];
    /** Colour of the sun's disc: white high up, warm near the horizon, faded out below it. */
    public final float[] sunDisc = new float[3];
    public float sunGlow;
    /** 1 in daylight, 0 at night. */
    public float day;
    /** 1 at night, 0 in daylight. */
    public float night;
    /** Strength of the moon light, 0..1. */
    public float moon;

    public DayCycle(float startHour) {
        // A start hour of 6 gives time 60, a quarter through the day.
        time = startHour / 24f * DAY_LENGTH;
        update();
    }

    public void advance(float dt) {
        // Java's % keeps the sign of the dividend, so a negative result is wrapped back into
        // 0..DAY_LENGTH.
        time = (time + dt) % DAY_LENGTH;
        if (time < 0f) time += DAY_LENGTH;
        update();
    }

    /** Places the clock at the given hour. */
    public void setHour(float hour) {
        time = (hour / 24f * DAY_LENGTH) % DAY_LENGTH;
        if (time < 0f) time += DAY_LENGTH;
        update();
    }

    public float hour() {
        return time / DAY_LENGTH * 24f;
    }

    private void update() {
        // The sun circles in the XY plane, tilted toward +Z. It is lowest at time 0, on the
        // horizon a quarter through, and highest halfway through the day.
        double angle = (time / DAY_LENGTH) * Math.PI * 2 - Math.PI / 2;
        float ax = (float) Math.cos(angle);
        float ay = (float) Math.sin(angle);
        float az = TILT;
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        sunX = ax / len;
        sunY = ay / len;
        sunZ = az / len;

        float elevation = sunY;
        // The smoothstep input runs from 0 at elevation -0.15 to 1 at 0.20.
        day = MathUtil.smoothstep((elevation + 0.15f) / 0.35f);
        night = 1f - day;
        // sunset is 1 with the sun on the horizon and falls to 0 at elevation ±0.3.
        float sunset = MathUtil.clamp(1f - Math.abs(elevation) / 0.3f, 0f, 1f);

        // The moon rises as the sun goes down.
        float moonUp = MathUtil.clamp((-elevation + 0.05f) / 0.15f, 0f, 1f);
        moon = night * moonUp;
        // Light fades near the horizon. Below it, the moon opposite the sun gives the key light.
        float lowLight = MathUtil.smoothstep(Math.abs(elevation) / 0.2f);
        if (elevation >= 0f) {
            lightX = sunX; lightY = sunY; lightZ = sunZ;
        } else {
            // Below the horizon the light points opposite the sun, so lightY is never negative.
            lightX = -sunX; lightY = -sunY; lightZ = -sunZ;
        }

        for (int i = 0; i < 3; i++) {
            // Daylight is boosted to 1.25 times the sun colour.
            float sun0 = MathUtil.lerp(SUN_WHITE[i], SUN_WARM[i], sunset) * 1.25f * day;
            lightColor[i] = (sun0 + MOON_LIGHT[i] * 0.4f * moon) * lowLight;

            // Ambient never quite reaches zero.
            ambientSky[i] = MathUtil.lerp(NIGHT_AMBIENT_SKY[i], DAY_AMBIENT_SKY[i], day);
            ambientGround[i] = MathUtil.lerp(NIGHT_AMBIENT_GROUND[i], DAY_AMBIENT_GROUND[i], day);

            zenith[i] = MathUtil.lerp(NIGHT_ZENITH[i], DAY_ZENITH[i], day);
            horizon[i] = MathUtil.lerp(NIGHT_HORIZON[i], DAY_HORIZON[i], day);
            haze[i] = MathUtil.lerp(NIGHT_HAZE[i], DAY_HAZE[i], day);
            sunDisc[i] = MathUtil.lerp(SUN_WHITE[i], SUN_WARM[i], sunset);
        }

        // Warm the horizon, haze and sky ambient around sunrise and sunset.
        float warm = sunset * MathUtil.clamp01(day * 1.5f);
        horizon[0] += 0.28f * warm;
        horizon[1] -= 0.08f * warm;
        horizon[2] -= 0.30f * warm;
        haze[0] += 0.18f * warm;
        haze[1] -= 0.04f * warm;
        haze[2] -= 0.20f * warm;
        ambientSky[0] += 0.10f * warm;
        ambientSky[1] += 0.03f * warm;
        ambientSky[2] -= 0.02f * warm;

        // Fade the sun disc out as it sets.
        float disc = MathUtil.smoothstep((elevation + 0.03f) / 0.06f);
        for (int i = 0; i < 3; i++) {
            sunDisc[i] *= disc;
            // Keep the sky colours within 0..1.
            horizon[i] = MathUtil.clamp01(horizon[i]);
            haze[i] = MathUtil.clamp01(haze[i]);
        }
        // Glow ranges from 0.6 with the sun high or deep down to 1.8 on the horizon.
        sunGlow = 0.6f + sunset * 1.2f;
    }
}
