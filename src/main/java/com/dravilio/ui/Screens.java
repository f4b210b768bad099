package com.dravilio.ui;

/**
 * Draws the in-game HUD with the bitmap-font {@link Hud}.
 *
 * <p>Allocation policy: the HUD is rebuilt every frame, so it reuses a single
 * scratch {@link StringBuilder} for the dynamic strings.
 */
public final class Screens {

    /**
     * The shared buffer is cleared before each string, and each hud call must consume it before
     * the next setLength.
     */
    private static final StringBuilder SB = new StringBuilder(64);

    private Screens() {}

    // -- HUD -----------------------------------------------------------------

    /** The in-game overlay: view mode, day clock, FPS, position, compass and crosshair. */
    public static void playing(Hud hud, int fps, float x, float z, float yaw, boolean thirdPerson,
                               float hour, float dayFactor, String viewKey) {
        float w = hud.width();
        float top = 683f;

        SB.setLength(0);
        SB.append(viewKey).append(thirdPerson ? "  3RD PERSON" : "  1ST PERSON");
        hud.textRight(SB, w - 16f, top - 23f, 2f, 0.7f, 0.7f, 0.75f);

        // Day clock: 24h (floating hour) + the day/sun phase, so dawn/night is legible.
        int hr = ((int) hour) % 24, mi = (int) ((hour - (int) hour) * 60);
        SB.setLength(0);
        if (hr < 10) SB.append('0');
        SB.append(hr).append(':');
        if (mi < 10) SB.append('0');
        // Minutes are truncated, not rounded, so the clock never shows ":60".
        SB.append(mi).append(" (").append(phaseLabel(hour, dayFactor)).append(')');
        hud.text(SB, 16f, top - 60f, 3f, 0.95f, 0.9f, 0.6f);

        SB.setLength(0);
        SB.append("FPS ").append(fps);
        hud.text(SB, 16f, top, 3f, 0.95f, 0.95f, 0.95f);
        SB.setLength(0);
        SB.append("X ").append(Math.round(x)).append("  Z ").append(Math.round(z));
        hud.text(SB, 16f, top - 30f, 3f, 0.85f, 0.85f, 0.85f);
        SB.setLength(0);
        SB.append(Compass.label(yaw)).append("  ").append(Compass.heading(yaw));
        hud.textCentered(SB, w / 2f, top, 3f, 0.95f, 0.9f, 0.6f);
        hud.textRight("ESC  MENU", w - 16f, top + 7f, 2f, 0.7f, 0.7f, 0.75f);
        hud.crosshair();
    }

    /** Coarse day/sun phase from the floating hour and the daylight factor. */
    static String phaseLabel(float hour, float daylight) {
        // Between 0.15 and 0.85 the hour alone decides: daylight 0.5 reads DAWN at hour 7 and DUSK
        // at hour 18.
        if (daylight > 0.85f) return "DAY";
        if (daylight < 0.15f) return "NIGHT";
        return hour < 12f ? "DAWN" : "DUSK";
    }
}
