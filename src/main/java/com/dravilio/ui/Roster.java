package com.dravilio.ui;

import com.dravilio.net.Wire;

/**
 * The player list: name, time online and ping for everyone connected.
 *
 * It keeps its own parallel arrays and a StringBuilder, refreshed in place. Time
 * online is the last authoritative count plus the time since the update landed,
 * so it ticks on the client between broadcasts.
 *
 * Pure data and drawing, no GL.
 */
public final class Roster {

    /** The most rows the list holds. */
    public static final int MAX = 64;

    /** One row's pitch in HUD units. */
    static final float ROW = 24f;

    /** Panel width in HUD units. */
    static final float WIDTH = 560f;

    private static final float PX = 2f;

    // Parallel columns, one entry per player.
    private final int[] ids = new int[MAX];
    private final String[] names = new String[MAX];
    private final int[] seconds = new int[MAX];
    private final int[] pings = new int[MAX];

    private final StringBuilder sb = new StringBuilder(32);
    private int count;

    /** Seconds since the last broadcast, added to every shown time between them. */
    private float sinceUpdate;

    /** Takes one roster broadcast, Tokens already cursoring past the message word. */
    public void update(Wire.Tokens t) {
        // The count is clamped to [0, MAX]. Entries past MAX are left unread in the tokens.
        int n = Math.max(0, Math.min(MAX, t.nextInt()));
        for (int i = 0; i < n; i++) {
            ids[i] = t.nextInt();
            String name = t.nextString();
            if (!name.equals(names[i])) names[i] = name; // only copy when it changed
            seconds[i] = t.nextInt();
            pings[i] = t.nextInt();
        }
        // Slots at and above count keep rows from an earlier, longer list. Accessors are only
        // meaningful below count().
        count = n;
        sinceUpdate = 0f; // the new counts are authoritative as of now
    }

    /** Advances the interpolated clock by one frame. */
    public void advance(float dt) { sinceUpdate += dt; }

    /** Forgets everyone: the session is over. */
    public void clear() { count = 0; }

    public int count() { return count; }
    public int id(int i) { return ids[i]; }
    public String name(int i) { return names[i]; }

    /**
     * Seconds online as the player reads them: the last authoritative count plus the
     * whole seconds elapsed since it arrived.
     */
    public int seconds(int i) { return seconds[i] + (int) sinceUpdate; }

    public int ping(int i) { return pings[i]; }

    /**
     * Formats a duration as M:SS, or H:MM:SS once it reaches an hour.
     */
    static void formatTime(StringBuilder out, int totalSeconds) {
        // For example, 3725 gives "1:02:05" and 65 gives "1:05".
        int h = totalSeconds / 3600;
        int m = totalSeconds / 60 % 60;
        int s = totalSeconds % 60;
        if (h > 0) {
            out.append(h).append(':');
            if (m < 10) out.append('0'); // minutes are padded once hours show
        }
        out.append(m).append(':');
        if (s < 10) out.append('0');
        out.append(s);
    }

    /**
     * Draws the panel into the centre of the HUD.
     *
     * @param myId the viewer's id; their row is tinted so it is findable at a glance
     */
    public void draw(Hud hud, int myId) {
        float cx = hud.width() / 2f;
        float left = cx - WIDTH / 2f;
        float right = cx + WIDTH / 2f;
        // Panel sized to its rows plus the two header lines, centred around y = 360.
        int rows = Math.max(1, count); // an empty list still shows its header
        // For example, with 3 rows: top = 360 + 5*24/2 + 10 = 430, and bottom = 430 - 120 - 16 =
        // 294.
        float top = 360f + (rows + 2) * ROW / 2f + 10f;
        float bottom = top - (rows + 2) * ROW - 16f;
        hud.panel(left - 16f, bottom, right + 16f, top + 8f, 0.06f, 0.08f, 0.12f);

        sb.setLength(0);
        sb.append("ONLINE  ").append(count);
        float y = top - ROW + 4f;
        hud.text(sb, left, y, 3f, 0.98f, 0.95f, 0.82f);
        y -= ROW;
        hud.text("NAME", left, y, 2f, 0.6f, 0.6f, 0.65f);
        hud.textRight("TIME", right - 110f, y, 2f, 0.6f, 0.6f, 0.65f);
        hud.textRight("PING", right, y, 2f, 0.6f, 0.6f, 0.65f);

        if (count == 0) {
            // No roster received yet.
            y -= ROW;
            hud.text("NOBODY YET", left, y, 2f, 0.7f, 0.7f, 0.75f);
            return;
        }
        for (int i = 0; i < count; i++) {
            y -= ROW;
            // The viewer's row is tinted blue, and every other row is near white.
            boolean me = ids[i] == myId;
            float r = me ? 0.45f : 0.95f, g = me ? 0.72f : 0.95f, b = me ? 1f : 0.9f;
            hud.text(names[i], left, y, PX, r, g, b);
            sb.setLength(0);
            formatTime(sb, seconds(i));
            hud.textRight(sb, right - 110f, y, PX, 0.85f, 0.85f, 0.85f);
            sb.setLength(0);
            if (pings[i] < 0) sb.append("--"); // a negative ping means none is known
            else sb.append(pings[i]).append(" MS");
            hud.textRight(sb, right, y, PX, 0.85f, 0.85f, 0.85f);
        }
    }
}
