package com.dravilio.ui;

/**
 * The local chat log: up to eight transient lines, newest at the bottom, plus the compose box.
 *
 * <p>Every name and body is forced to the font's glyphs on the way in: upper-cased, with anything
 * the font cannot draw replaced by a question mark. A line stays opaque for a while, then fades, and
 * is dropped from the log once the fade has finished.
 *
 * <p>Allocation-free after construction, which matters because {@link #draw} runs every frame. The
 * line objects are preallocated and recycled in place.
 */
public final class Chat {
    /** Lines kept in the log. */
    public static final int MAX_LINES = 8;

    /** Longest compose line accepted. */
    public static final int MAX_LENGTH = 120;

    /** How long a line stays fully opaque. */
    public static final float SHOW_SECONDS = 10f;

    /** The fade-out that follows. */
    public static final float FADE_SECONDS = 3f;

    /** Row spacing, left edge and baseline of the log, in HUD pixels. */
    static final float LINE_HEIGHT = 20f;
    static final float LEFT = 16f;
    static final float BOTTOM = 150f;

    private static final float PX = 2f;

    // Preallocated so pushing a line never allocates: a slot's builder is cleared and reused.
    private final StringBuilder[] lines = new StringBuilder[MAX_LINES];
    private final StringBuilder[] names = new StringBuilder[MAX_LINES];
    private final float[] age = new float[MAX_LINES];
    private final boolean[] system = new boolean[MAX_LINES];
    private final boolean[] mine = new boolean[MAX_LINES];
    private final StringBuilder input = new StringBuilder(MAX_LENGTH);
    /** Reused to format a compose line; drawing must not allocate. */
    private final StringBuilder scratch = new StringBuilder(MAX_LENGTH + 32);

    private int count;
    private boolean open;

    public Chat() {
        for (int i = 0; i < MAX_LINES; i++) {
            lines[i] = new StringBuilder(144);
            names[i] = new StringBuilder(24);
        }
    }

    // compose

    public void open() { open = true; input.setLength(0); }

    public void close() { open = false; input.setLength(0); }

    public boolean isOpen() { return open; }

    /** The in-progress message. Read before {@link #close} clears it. */
    public CharSequence input() { return input; }

    /** Append typed characters, upper-cased and restricted to what the font can draw. */
    public void type(CharSequence typed) {
        // Stops at MAX_LENGTH. Characters the font cannot draw are skipped here, not turned into
        // '?' as in appendClean.
        for (int i = 0; i < typed.length() && input.length() < MAX_LENGTH; i++) {
            char c = typed.charAt(i);
            if (Font.canDraw(c)) input.append(Character.toUpperCase(c));
        }
    }

    /**
     * A no-op on an empty box.
     */
    public void backspace() { if (input.length() > 0) input.setLength(input.length() - 1); }

    /**
     * Send whatever is in the compose box and put it away. Returns the trimmed text, null when there
     * was nothing to send.
     */
    public String submit() {
        // toString copies the text before close clears the builder. Whitespace-only input trims to
        // empty and returns null.
        String text = input.toString().trim();
        close();
        return text.isEmpty() ? null : text;
    }

    // the log

    /** A line someone spoke. */
    public void say(String name, String message, boolean local) {
        StringBuilder line = push(false, local);
        // push has already incremented count, so the slot just reserved is count - 1.
        appendClean(names[count - 1], name);
        names[count - 1].append(':');
        appendClean(line, message);
    }

    /** A system line, drawn in its own colour and without a name. */
    public void note(String message) {
        appendClean(push(true, false), message);
    }

    /** Reserve the next slot, evicting the oldest line if the log is full. */
    private StringBuilder push(boolean systemLine, boolean isMine) {
        // Evicting the oldest line frees the last slot, so lines[count] below is always in range.
        if (count == MAX_LINES) drop(0);
        StringBuilder line = lines[count];
        line.setLength(0);
        names[count].setLength(0);
        age[count] = 0f;
        system[count] = systemLine;
        mine[count] = isMine;
        count++;
        return line;
    }

    /** Upper-cased, capped at the line capacity; characters the font cannot draw become '?'. */
    private static void appendClean(StringBuilder to, String message) {
        // 144 is the capacity each line builder is created with. The same cap applies to names.
        for (int i = 0; i < message.length() && to.length() < 144; i++) {
            char c = message.charAt(i);
            to.append(Font.canDraw(c) ? Character.toUpperCase(c) : '?');
        }
    }

    /** Age every line and drop the ones that have finished fading. */
    public void update(float dt) {
        // Every line ages by the same dt and lines are pushed in order, so index 0 is always the
        // oldest. Expired lines can therefore only sit at the front.
        for (int i = 0; i < count; i++) age[i] += dt;
        while (count > 0 && age[0] >= SHOW_SECONDS + FADE_SECONDS) drop(0);
    }

    /** Remove line {@code i}, recycling its storage at the end of the list. */
    private void drop(int i) {
        // The removed slot's builders are kept and moved to the end. Without this, the shift would
        // leave the last two slots sharing one builder.
        StringBuilder spareLine = lines[i];
        StringBuilder spareName = names[i];
        spareLine.setLength(0);
        spareName.setLength(0);
        // Shifts the whole array, unused slots included. With i = 0 the tail is 7, moving slots
        // 1..7 down to 0..6.
        int tail = MAX_LINES - 1 - i;
        System.arraycopy(lines, i + 1, lines, i, tail);
        System.arraycopy(names, i + 1, names, i, tail);
        System.arraycopy(age, i + 1, age, i, tail);
        System.arraycopy(system, i + 1, system, i, tail);
        System.arraycopy(mine, i + 1, mine, i, tail);
        lines[MAX_LINES - 1] = spareLine;
        names[MAX_LINES - 1] = spareName;
        count--;
    }

    // accessors

    public int lineCount() { return count; }

    /**
     * Returns the live builder, not a copy. Its contents move or are reused on the next push or
     * drop.
     */
    public CharSequence line(int i) { return lines[i]; }

    public CharSequence name(int i) { return names[i]; }

    public boolean mine(int i) { return mine[i]; }

    /** 0..1 visibility of line {@code i}: opaque first, then a linear fade. Everything shows while composing. */
    public float visibility(int i) {
        if (open) return 1f;
        float over = age[i] - SHOW_SECONDS;
        // Age 11.5 gives over = 1.5 and visibility 1 - 1.5 / 3 = 0.5. At age 13 or more it clamps
        // to 0.
        return over <= 0f ? 1f : Math.max(0f, 1f - over / FADE_SECONDS);
    }

    // draw

    /**
     * Draw the log, and the compose box below it while open. {@code screenTime} only drives the
     * caret blink. {@code chatKey} labels the hint shown when the box is shut and the log is empty.
     */
    public void draw(Hud hud, double screenTime, String chatKey) {
        float y = BOTTOM;

        if (open) {
            float boxW = Math.max(320f, Font.width(input, PX) + 40f);
            hud.panel(LEFT - 6f, y - 6f, LEFT + boxW, y + 14f + 6f, 0.05f, 0.06f, 0.09f);
            scratch.setLength(0);
            scratch.append("> ").append(input);
            // sin(t * 6) is positive half the time, so the caret blinks with a period of about
            // 1.05 seconds.
            if (Math.sin(screenTime * 6.0) > 0.0) scratch.append('_');   // caret blink
            hud.text(scratch, LEFT, y, PX, 0.95f, 0.95f, 0.90f);
            // HUD y grows upward, so the log starts one row above the compose box.
            y += 26f;
        } else if (count == 0) {
            // Nothing to read and the box is shut: leave one quiet hint rather than nothing.
            scratch.setLength(0);
            scratch.append(chatKey).append("  CHAT");
            hud.text(scratch, LEFT, y, PX, 0.55f, 0.55f, 0.60f);
            return;
        }

        // Newest first, so the newest line sits lowest and older lines stack upward.
        for (int i = count - 1; i >= 0; i--) {
            float vis = visibility(i);
            if (vis <= 0f) continue;          // faded out: takes no row
            // At visibility 0.5 the colour factor is 0.625. It never drops below 0.25 while the
            // line is drawn.
            float a = 0.25f + 0.75f * vis;    // readable to the end instead of dissolving

            if (system[i]) {
                hud.text(lines[i], LEFT, y, PX, 0.75f * a, 0.85f * a, 0.95f * a);
            } else {
                // Own lines get a blue name, everyone else's a grey one.
                if (mine[i]) hud.text(names[i], LEFT, y, PX, 0.45f * a, 0.72f * a, 1.00f * a);
                else         hud.text(names[i], LEFT, y, PX, 0.80f * a, 0.80f * a, 0.80f * a);
                // 12 pixels of space between the name and the message.
                float textX = LEFT + Font.width(names[i], PX) + 12f;
                hud.text(lines[i], textX, y, PX, 0.95f * a, 0.95f * a, 0.90f * a);
            }
            y += LINE_HEIGHT;
        }
    }
}
