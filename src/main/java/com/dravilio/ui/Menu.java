package com.dravilio.ui;

import com.dravilio.app.Settings;
import com.dravilio.app.Version;
import com.dravilio.net.Wire;
import org.lwjgl.glfw.GLFW;

/**
 * The menu state machine: title screen, name entry and the two settings screens
 * (remappable keybinds and sliders). Logic of a few fields plus the drawing of
 * each screen.
 *
 * Escape goes back, Enter or a click activates. When Main reopens mid-session it
 * offers RESUME. The cursor hovers a row to select it and a click on a row
 * activates it.
 */
public final class Menu {

    public enum Screen { MAIN, NAME, SETTINGS, KEYS }
    /** What, if anything, the player asked to change scene this update. */
    public enum Result { NONE, PLAY, JOIN, LEAVE, QUIT }

    // Layout constants — the draw methods read them, and {@link #rowAt} hit-tests
    // against the same geometry.
    static final float ROW = 36f;
    static final float HALF_WIDTH = 340f;            // clickable half-width from the centre line

    /**
     * Cached once. The order of Settings.Action decides the row order on the KEYS screen and in
     * the bindings list on the title.
     */
    private static final Settings.Action[] ACTIONS = Settings.Action.values();

    /** Item count per screen. */
    private static final int MAIN_ITEMS = 3;        // PLAY, SETTINGS, QUIT
    private static final int PAUSE_ITEMS = 4;       // RESUME, SETTINGS, LEAVE, QUIT
    private static final int NAME_ITEMS = 3;        // field + PLAY GAME + BACK
    private static final int SETTINGS_ITEMS = 7;    // 4 sliders + keybinds + reset + back
    private static final int SLIDERS = 4;           // the first rows of the settings screen
    /**
     * KEYS rows are the binds at 0..ACTIONS.length-1, then RESET KEYS at ACTIONS.length and BACK
     * after it. Both update and drawKeys index by these positions.
     */
    private static final int KEYS_ITEMS = ACTIONS.length + 2; // binds + reset + back
    static final float MAIN_TOP = 400f;
    static final float NAME_TOP = 400f;
    static final float NAME_ROWS_Y = 276f;          // first selectable row under the name box
    static final float SETTINGS_TOP = 480f;
    static final float KEYS_TOP = 520f;

    /**
     * The order must match the row numbers in update and adjust: rows 0-3 are sliders, 4 is key
     * bindings, 5 is reset and 6 is back.
     */
    private static final String[] SETTINGS_LABELS = {
            "MOUSE SENSITIVITY", "FIELD OF VIEW", "VOLUME", "FRAME CAP",
            "KEY BINDINGS", "RESET TO DEFAULTS", "BACK"
    };

    /** One frame of intent from both devices. */
    public static final class In {
        public boolean up, down, left, right;
        public boolean accept, back;
        /** The GLFW key pressed this frame, or -1 — for the name box and rebinding. */
        public int pressedKey = GLFW.GLFW_KEY_UNKNOWN;
        /** A mouse button pressed this frame, or -1 (GLFW numbering) for rebinding. */
        public int pressedMouse = -1;
        /** A click on a menu row — selects it and activates it. */
        public boolean click;
        /** The cursor moved this frame. Distinguishes "hovering" from "the keyboard has
         *  the wheel", which matters while the pointer rests still on a different row. */
        public boolean cursorMoved;
        /** Cursor position in HUD units, -1 when off screen. */
        public float cursorX = -1f, cursorY = -1f;
        /** Screen width in HUD units, to tell the two halves of a slider row apart. */
        public float hudWidth = 1280f;

        /** Resets the per-frame presses; the cursor position and width are kept. */
        public void clear() {
            up = down = left = right = false;
            accept = back = click = false;
            cursorMoved = false;
            pressedKey = GLFW.GLFW_KEY_UNKNOWN;
            pressedMouse = -1;
        }
    }

    private static final String VERSION_LABEL = "V" + Version.STRING;

    private final StringBuilder sb = new StringBuilder(32);
    private final StringBuilder name = new StringBuilder(Wire.MAX_NAME);
    private String previousName = "";   // restored if the player backs out of the name box

    private boolean resumable;
    private Screen screen = Screen.MAIN;
    /**
     * This must stay below itemCount() for the current screen. open() puts it back to 0.
     */
    private int selected;
    /** Non-null while remapping: the action is listening and nothing else runs. */
    private Settings.Action capturing;
    private boolean dirty;     // a setting or bind changed: the caller must apply it
    private boolean saveWanted; // it should also be written to disk

    private String status = "";           // shown on the title and name screens
    private boolean statusIsError;
    private String serverLabel = "";      // printed on the title

    private boolean busy;        // a join is in progress: show, do not accept buttons

    public Menu() {}

    /** Switches screen, resetting the selection and any pending rebind. */
    public void open(Screen s) {
        screen = s;
        selected = 0;
        capturing = null;
    }

    public Screen screen() { return screen; }

    /** What the player has typed — also the name handed to the server on Enter. */
    public String name() { return name.toString(); }

    /** What the server was reached by, shown under the title. */
    public void setServerLabel(String host) { this.serverLabel = host; }

    /** Posts a status line and says whether a join is underway. */
    public void setStatus(String text, boolean isError, boolean inFlight) {
        // A null status becomes "", so drawStatus can rely on isEmpty().
        this.status = text == null ? "" : text;
        this.statusIsError = isError;
        this.busy = inFlight;
    }

    /** Whether the name box is taking typed keys. */
    public boolean typing() { return screen == Screen.NAME && !busy; }

    /** Loads a saved name, sanitised with {@link Wire#cleanName}. */
    public void setName(String n) {
        name.setLength(0);
        String clean = Wire.cleanName(n);
        // If cleanName gives null, the box is left empty.
        if (clean != null) name.append(clean);
    }

    public int selected() { return selected; }

    public Settings.Action capturing() { return capturing; }

    /** True once after a setting or bind changed. */
    public boolean consumeDirty() { boolean d = dirty; dirty = false; return d; }

    public boolean consumeSave() { boolean s = saveWanted; saveWanted = false; return s; }

    private int itemCount() {
        return switch (screen) {
            case MAIN -> resumable ? PAUSE_ITEMS : MAIN_ITEMS; // title asks PLAY, pause asks RESUME
            case NAME -> NAME_ITEMS;
            case SETTINGS -> SETTINGS_ITEMS;
            case KEYS -> KEYS_ITEMS;
        };
    }

    private float top() {
        return switch (screen) {
            case MAIN -> MAIN_TOP;
            case NAME -> NAME_TOP;
            case SETTINGS -> SETTINGS_TOP;
            case KEYS -> KEYS_TOP;
        };
    }

    /**
     * The selectable row under a cursor position, or -1. Uses the same Y formulas as
     * the draw methods.
     */
    int rowAt(float x, float y, float width) {
        float cx = width / 2f;
        // The clickable band reaches 40 units past HALF_WIDTH on each side, which covers the
        // selection arrow drawn by row().
        if (x < cx - HALF_WIDTH - 40f || x > cx + HALF_WIDTH + 40f) return -1;
        if (screen == Screen.NAME) {
            // The box is both a row and a target, so clicking it focuses the line.
            if (y >= NAME_TOP - 18f && y <= NAME_TOP + 42f + 18f) return 0;
            for (int row = 1; row < NAME_ITEMS; row++) {
                float rowY = NAME_ROWS_Y - (row - 1) * ROW;
                // Rows sit 36 apart: row 1 at 276 and row 2 at 240. Their bands touch at y = 276,
                // and the loop returns row 1 there.
                if (y >= rowY - 8f && y <= rowY + 28f + 8f) return row;
            }
            return -1;
        }
        // The hit band starts above the first row's baseline, so the text's height counts.
        float fromTop = top() + 25.92f - y;
        if (fromTop < 0f) return -1;
        // fromTop is never negative here, so the cast rounds down.
        int row = (int) (fromTop / ROW);
        return row < itemCount() ? row : -1;
    }

    /**
     * Advances the menu by one frame and reports what the player asked for.
     */
    public Result update(In in, Settings settings, boolean canResume) {
        // itemCount() reads resumable, so it must be set before anything else in this frame.
        this.resumable = canResume;

        // Remapping swallows everything: the next device press is the answer.
        if (capturing != null) {
            capture(in, settings);
            return Result.NONE;
        }
        // A join in flight owns the screen; no input is taken.
        if (busy) return Result.NONE;

        int count = itemCount();
        // An off-screen cursor (-1, -1) falls outside the horizontal band whenever hudWidth
        // exceeds 758, so it hovers nothing.
        int hovered = rowAt(in.cursorX, in.cursorY, in.hudWidth);

        // Hovering follows the cursor, but only when it actually moved: the keyboard's
        // selection must not be yanked back every frame just because the pointer rests
        // on a row.
        if (in.cursorMoved && hovered >= 0) selected = hovered;
        // floorMod wraps in both directions. Up from row 0 on the title lands on row 2, and down
        // from the last row lands on row 0.
        if (in.up) selected = Math.floorMod(selected - 1, count);
        if (in.down) selected = Math.floorMod(selected + 1, count);

        // A click selects the row it lands on before it acts.
        boolean clicked = in.click && hovered >= 0;
        if (clicked) selected = hovered;
        boolean activate = in.accept || clicked;
        // +1 for right, -1 for left, and 0 when both or neither are pressed.
        int delta = (in.right ? 1 : 0) - (in.left ? 1 : 0);

        switch (screen) {
            case NAME -> {
                if (in.back || (activate && selected == NAME_ITEMS - 1)) {
                    setName(previousName); // escape restores whatever was there
                    open(Screen.MAIN);
                    return Result.NONE;
                }
                // Typing is handled after the back check and before the join check. A letter and
                // Enter in the same frame therefore join with the letter included.
                typeName(in);
                // Enter from the box or a click on PLAY GAME.
                if (in.accept || (clicked && selected == 1)) {
                    if (name.length() == 0) setStatus("TYPE A NAME FIRST", true, false);
                    else return Result.JOIN;
                }
            }
            case MAIN -> {
                // On the title screen, Escape does nothing.
                if (in.back && canResume) return Result.PLAY; // Escape resumes
                if (activate) {
                    if (canResume) {
                        // The cases follow the row order drawn by drawMain in its resumable
                        // branch.
                        return switch (selected) {
                            case 0 -> Result.PLAY;
                            case 1 -> { open(Screen.SETTINGS); yield Result.NONE; }
                            case 2 -> Result.LEAVE; // back to the title screen
                            default -> Result.QUIT;
                        };
                    }
                    // Title screen: PLAY opens the name box.
                    switch (selected) {
                        case 0 -> { beginNameEdit(); return Result.NONE; }
                        case 1 -> { open(Screen.SETTINGS); return Result.NONE; }
                        default -> { return Result.QUIT; }
                    }
                }
            }
            case SETTINGS -> {
                if (in.back) { leaveSettings(); break; }
                if (selected < SLIDERS) {
                    // A click on a slider overrides any arrow key pressed in the same frame.
                    if (clicked) delta = in.cursorX < in.hudWidth / 2f ? -1 : 1; // left half lowers, right half raises
                    else if (in.accept) delta = 1;
                    if (delta != 0) adjust(settings, selected, delta);
                } else if (activate) {
                    if (selected == 4) open(Screen.KEYS);
                    else if (selected == 5) { settings.resetAll(); dirty = true; saveWanted = true; }
                    else leaveSettings();  // BACK
                }
            }
            case KEYS -> {
                // open() resets the selection to 0, so this assignment must come after it. It puts
                // the cursor back on KEY BINDINGS.
                if (in.back) { open(Screen.SETTINGS); selected = 4; break; }
                if (activate) {
                    // From the next update on, every frame goes to capture() until it ends.
                    if (selected < ACTIONS.length) capturing = ACTIONS[selected];
                    else if (selected == ACTIONS.length) { settings.resetBindings(); dirty = true; saveWanted = true; }
                    else { open(Screen.SETTINGS); selected = 4; } // BACK
                }
            }
        }
        return Result.NONE;
    }

    /** Opens the name box with whatever was there, so Escape can put it back. */
    private void beginNameEdit() {
        previousName = name.toString();
        open(Screen.NAME);
        status = ""; // the old line refers to the old name
    }

    /** Opens the name box from outside the menu. */
    public void openName() { beginNameEdit(); }

    /** Edits the name box: letters A-Z, digits (keypad too) and -, up to 16; Backspace deletes.
     *  The menu reads the raw key, not a char, so Backspace arrives too. */
    private void typeName(In in) {
        int k = in.pressedKey;
        if (k < 0) return;
        if (k == GLFW.GLFW_KEY_BACKSPACE) {
            if (name.length() > 0) name.setLength(name.length() - 1);
            return;
        }
        char c;
        // GLFW numbers A-Z, 0-9 and keypad 0-9 consecutively, so an offset gives the character.
        // Letters are always upper case.
        if (k >= GLFW.GLFW_KEY_A && k <= GLFW.GLFW_KEY_Z) c = (char) ('A' + (k - GLFW.GLFW_KEY_A));
        else if (k >= GLFW.GLFW_KEY_0 && k <= GLFW.GLFW_KEY_9) c = (char) ('0' + (k - GLFW.GLFW_KEY_0));
        else if (k >= GLFW.GLFW_KEY_KP_0 && k <= GLFW.GLFW_KEY_KP_9) c = (char) ('0' + (k - GLFW.GLFW_KEY_KP_0));
        else if (k == GLFW.GLFW_KEY_MINUS) c = '-';
        else return;
        // Keys past 16 characters are dropped. Backspace does not clear an error status.
        if (name.length() < Wire.MAX_NAME) {
            name.append(c);
            if (statusIsError) status = ""; // fixing the name clears the complaint
        }
    }

    private void leaveSettings() {
        open(Screen.MAIN);
        selected = 1; // park the cursor back on SETTINGS
        // Leaving settings always asks for a save, even if nothing changed.
        saveWanted = true;
    }

    private void adjust(Settings settings, int row, int delta) {
        switch (row) {
            case 0 -> settings.adjustSensitivity(delta);
            case 1 -> settings.adjustFov(delta);
            case 2 -> settings.adjustVolume(delta);
            default -> settings.cycleFrameCap(delta);
        }
        // A slider change applies at once, but the write to disk waits until the player leaves the
        // screen.
        dirty = true;
    }

    private void capture(In in, Settings settings) {
        // Escape is checked first, so it cancels and can never be bound to an action.
        if (in.pressedKey == GLFW.GLFW_KEY_ESCAPE) { capturing = null; return; }   // cancel
        int code = -1;
        // If a key and a mouse button arrive in the same frame, the key wins.
        if (in.pressedKey >= 0) code = in.pressedKey;
        else if (in.pressedMouse >= 0) code = Settings.MOUSE_BASE + in.pressedMouse; // mouse buttons bind above the key codes
        // If the store refuses the code, capturing stays set and the next press is tried instead.
        if (code >= 0 && settings.bind(capturing, code)) {
            capturing = null;
            dirty = true;
            saveWanted = true;
        }
    }

    /**
     * Draws the current screen. Takes the {@link Settings} store so the rows show the
     * live values — what you see is what is about to be applied.
     */
    public void draw(Hud hud, Settings settings, double now, boolean canResume) {
        // This is kept in step with update, so hit-testing and drawing agree on the item count.
        this.resumable = canResume;
        float cx = hud.width() / 2f;
        hud.dim(0.6f);
        switch (screen) {
            case MAIN -> drawMain(hud, settings, cx, canResume);
            case NAME -> drawName(hud, cx, now);
            case SETTINGS -> drawSettings(hud, settings, cx);
            case KEYS -> drawKeys(hud, settings, cx, now);
        }
        // Bottom right: the version, small and quiet.
        hud.textRight(VERSION_LABEL, hud.width() - 16f, 16f, 2f, 0.6f, 0.6f, 0.65f);
    }

    private void drawMain(Hud hud, Settings settings, float cx, boolean resumable) {
        hud.textCentered("LOWPOLY REALMS", cx, MAIN_TOP + 148f, 9f, 0.98f, 0.95f, 0.82f);
        sb.setLength(0);
        sb.append("ONE WORLD FOR EVERYONE, ON ").append(serverLabel);
        hud.textCentered(sb, cx, MAIN_TOP + 106f, 3f, 0.72f, 0.8f, 0.92f);
        if (resumable) {
            centredRow(hud, 0, "RESUME", cx);
            centredRow(hud, 1, "SETTINGS", cx);
            centredRow(hud, 2, "LEAVE WORLD", cx); // back to the title screen, not to quit
            centredRow(hud, 3, "QUIT GAME", cx);
        } else {
            centredRow(hud, 0, "PLAY", cx);
            centredRow(hud, 1, "SETTINGS", cx);
            centredRow(hud, 2, "QUIT", cx);
            // The status line is shown only on the title screen, not on the pause menu.
            drawStatus(hud, cx, NAME_ROWS_Y + 8f); // a failed join reports back here
        }
        // The bindings, never the defaults: a remapped key shows what is really bound,
        // followed by the fixed menu key.
        float y = MAIN_TOP - 200f;
        // The loop runs one past ACTIONS for the fixed MENU entry.
        for (int i = 0; i <= ACTIONS.length; i++) {
            float colX = cx + (i % 2 == 0 ? -330f : 30f); // two columns
            // Entries alternate between columns and pair up into rows 26 apart. For example, i = 5
            // goes in the right column at MAIN_TOP - 252.
            float rowY = y - (i / 2) * 26f;
            boolean fixed = i == ACTIONS.length; // the menu key, built in
            hud.text(fixed ? "MENU" : ACTIONS[i].label(),
                    colX, rowY, 2f, 0.62f, 0.66f, 0.74f);
            hud.textRight(fixed ? "ESC" : KeyNames.name(settings.binding(ACTIONS[i])),
                    colX + 300f, rowY, 2f, 0.88f, 0.88f, 0.88f);
        }
        hud.text("ARROWS OR MOUSE TO SELECT, ENTER OR CLICK TO CHOOSE",
                16f, 16f, 2f, 0.6f, 0.6f, 0.65f);
    }

    private void drawStatus(Hud hud, float cx, float y) {
        if (status.isEmpty()) return;
        float r = statusIsError ? 1.0f : 0.75f;
        float g = statusIsError ? 0.55f : 0.85f;
        float b = statusIsError ? 0.45f : 0.95f;
        hud.textCentered(status, cx, y, 3f, r, g, b);
    }

    private void drawName(Hud hud, float cx, double now) {
        hud.textCentered("ENTER NAME AND HIT ENTER TO PLAY", cx, NAME_TOP + 148f, 4f, 0.98f, 0.95f, 0.82f);
        hud.textCentered("THIS IS WHO OTHER PLAYERS SEE", cx, NAME_TOP + 106f, 3f, 0.72f, 0.8f, 0.92f);

        // The box, highlighted while selected; a click anywhere in it selects it.
        float boxW = 520f;
        float y = NAME_TOP;
        boolean boxSelected = selected == 0;
        hud.panel(cx - boxW / 2f, y - 18f, cx + boxW / 2f, y + 42f + 18f,
                boxSelected ? 0.10f : 0.07f, boxSelected ? 0.12f : 0.09f, boxSelected ? 0.17f : 0.12f);
        // A blinking caret, so an empty box already looks like it is waiting for you.
        // No caret while busy — the box is disabled and must read as such.
        sb.setLength(0);
        sb.append(name);
        // sin(now * 6) is positive for half of each roughly 1.05 s period, so the caret blinks at
        // about 1 Hz.
        if (!busy && Math.sin(now * 6.0) > 0.0) sb.append('_');
        hud.textCentered(sb, cx, y, 6f, 1f, 0.86f, 0.36f);
        hud.textCentered("LETTERS, NUMBERS, - AND _, UP TO 16",
                cx, y - 54f, 2f, 0.6f, 0.6f, 0.65f);

        nameRow(hud, 1, "PLAY GAME", cx);
        nameRow(hud, 2, "BACK", cx);

        // Join progress and failures are reported in place, under the buttons.
        drawStatus(hud, cx, NAME_ROWS_Y - 92f);

        hud.text("ENTER OR PLAY GAME PLAYS, ESC OR BACK GOES BACK", 16f, 16f, 2f, 0.6f, 0.6f, 0.65f);
    }

    /** A row of the name screen: row 0 is the name box above, so buttons start at 1. */
    private void nameRow(Hud hud, int index, CharSequence label, float cx) {
        float y = NAME_ROWS_Y - (index - 1) * ROW;
        boolean sel = index == selected;
        float r = sel ? 1.0f : 0.8f, g = sel ? 0.86f : 0.8f, b = sel ? 0.36f : 0.8f;
        hud.textCentered(label, cx, y, 4f, r, g, b);
        if (sel) {
            float w = Font.width(label, 4f);
            hud.text(">", cx - w / 2f - 40f, y, 4f, r, g, b);
            hud.text("<", cx + w / 2f + 20f, y, 4f, r, g, b);
        }
    }

    /** Label on the left, live value on the right — the rows of the settings screen. */
    private void drawSettings(Hud hud, Settings settings, float cx) {
        hud.textCentered("SETTINGS", cx, SETTINGS_TOP + 100f, 7f, 0.98f, 0.95f, 0.82f);
        for (int i = 0; i < SETTINGS_ITEMS; i++) {
            CharSequence value = null;
            if (i < SLIDERS) {
                sb.setLength(0);
                sb.append("< ");
                switch (i) {
                    // Shows one decimal place. For example, 1.25 becomes t = 13 after rounding,
                    // and prints "1.3".
                    case 0 -> { int t = Math.round(settings.sensitivity() * 10f); sb.append(t / 10).append('.').append(t % 10); }
                    case 1 -> sb.append(Math.round(settings.fov()));
                    case 2 -> sb.append(Math.round(settings.volume() * 100f)).append('%');
                    default -> sb.append(frameCapLabel(settings.frameCap()));
                }
                sb.append(" >");
                // The value aliases the shared builder. row() draws it before the next iteration
                // clears sb, so the order must stay that way.
                value = sb;
            }
            row(hud, i, SETTINGS_LABELS[i], value, SETTINGS_TOP, cx, false);
        }
        hud.text("LEFT AND RIGHT CHANGE A VALUE, ESC GOES BACK", 16f, 16f, 2f, 0.6f, 0.6f, 0.65f);
    }

    private void drawKeys(Hud hud, Settings settings, float cx, double now) {
        hud.textCentered("KEY BINDINGS", cx, KEYS_TOP + 80f, 6f, 0.98f, 0.95f, 0.82f);
        for (int i = 0; i < ACTIONS.length; i++) {
            boolean waiting = capturing == ACTIONS[i];
            CharSequence value = waiting ? "PRESS A KEY"
                    : KeyNames.name(settings.binding(ACTIONS[i]));
            // Blinking while it listens, so "nothing happened" is obviously not the answer.
            row(hud, i, ACTIONS[i].label(), value, KEYS_TOP, cx,
                    waiting && Math.sin(now * 8.0) > 0.0);
        }
        row(hud, ACTIONS.length, "RESET KEYS", null, KEYS_TOP, cx, false);
        row(hud, ACTIONS.length + 1, "BACK", null, KEYS_TOP, cx, false);
        hud.text(capturing != null ? "PRESS A KEY OR MOUSE BUTTON, ESC CANCELS"
                : "ENTER OR CLICK TO REBIND, ESC GOES BACK",
                16f, 16f, 2f, 0.6f, 0.6f, 0.65f);
    }

    /** A centred row of the main screen, with arrows either side when selected. */
    private void centredRow(Hud hud, int index, CharSequence label, float cx) {
        float y = MAIN_TOP - index * ROW;
        boolean sel = index == selected;
        float r = sel ? 1.0f : 0.8f, g = sel ? 0.86f : 0.8f, b = sel ? 0.36f : 0.8f;
        hud.textCentered(label, cx, y, 4f, r, g, b);
        if (sel) {
            float w = Font.width(label, 4f);
            hud.text(">", cx - w / 2f - 40f, y, 4f, r, g, b);
            hud.text("<", cx + w / 2f + 20f, y, 4f, r, g, b);
        }
    }

    /**
     * Left-anchored, for the settings pages: label on the left, optional value
     * right-aligned at the other edge.
     */
    private void row(Hud hud, int index, CharSequence label, CharSequence value, float top, float cx, boolean blink) {
        float y = top - index * ROW;
        boolean sel = index == selected;
        float r = sel ? 1.0f : 0.8f, g = sel ? 0.86f : 0.8f, b = sel ? 0.36f : 0.8f;
        if (sel) hud.text(">", cx - HALF_WIDTH - 30f, y, 3f, r, g, b);
        hud.text(label, cx - HALF_WIDTH, y, 3f, r, g, b);
        if (value != null) {
            // The value is drawn dimmer during the off phase of a blink.
            float k = blink ? 0.45f : 1.0f;
            hud.textRight(value, cx + HALF_WIDTH, y, 3f, r * k, g * k, b * k);
        }
    }

    /** The frame cap as shown: 0 is VSYNC, -1 is UNLIMITED, anything else the number. */
    static String frameCapLabel(int cap) {
        if (cap == Settings.CAP_VSYNC) return "VSYNC";
        if (cap == Settings.CAP_UNLIMITED) return "UNLIMITED";
        return switch (cap) {
            case 30 -> "30";
            case 60 -> "60";
            case 90 -> "90";
            case 120 -> "120";
            case 144 -> "144";
            case 240 -> "240";
            default -> Integer.toString(cap);
        };
    }
}
