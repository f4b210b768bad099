package com.dravilio.ui;

/**
 * The heading shown at the top of the HUD. Yaw 0 faces -Z, which the arena calls north, and a
 * positive yaw turns towards +X, east.
 */
public final class Compass {

    private static final String[] LABELS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    private Compass() {}

    /** The nearest of the eight points for a yaw in radians, any value. */
    public static String label(float yaw) {
        return LABELS[(int) Math.floorMod(Math.round(Math.toDegrees(yaw) / 45.0), 8L)];
    }

    /** Whole degrees clockwise from north, 0-359. */
    public static int heading(float yaw) {
        return (int) Math.floorMod(Math.round(Math.toDegrees(yaw)), 360L);
    }
}
