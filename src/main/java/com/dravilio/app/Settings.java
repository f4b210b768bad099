package com.dravilio.app;

import com.dravilio.math.MathUtil;
import org.lwjgl.glfw.GLFW;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Every user-tunable option: gameplay values and the full key-binding map.
 *
 * <p>Values are clamped to sane ranges on every mutation, and bindings are
 * kept unique — binding a key another action already uses steals it (the
 * previous owner gets the key being replaced), and duplicates in a loaded
 * file are moved to a free key.
 */
public final class Settings {

    /**
     * Mouse buttons share the binding code space: a mouse button {@code b}
     * is stored as {@code MOUSE_BASE + b}. Real keyboard codes never reach
     * that far, so the two namespaces cannot collide.
     */
    public static final int MOUSE_BASE = 1000;

    /** Frame-rate cap values; {@link #CAP_VSYNC} is the default. */
    public static final int CAP_VSYNC = 0;
    /** Unlimited frame rate. */
    public static final int CAP_UNLIMITED = -1;
    /**
     * This order is the cycling order. Stepping forward from 240 reaches unlimited and then wraps
     * to vsync.
     */
    static final int[] FRAME_CAPS = {CAP_VSYNC, 30, 60, 90, 120, 144, 240, CAP_UNLIMITED};

    /** The actions that carry a rebindable control. */
    public enum Action {
        FORWARD("MOVE FORWARD", GLFW.GLFW_KEY_W),
        BACK("MOVE BACK", GLFW.GLFW_KEY_S),
        LEFT("MOVE LEFT", GLFW.GLFW_KEY_A),
        RIGHT("MOVE RIGHT", GLFW.GLFW_KEY_D),
        SPRINT("SPRINT", GLFW.GLFW_KEY_LEFT_SHIFT),
        JUMP("JUMP", GLFW.GLFW_KEY_SPACE),
        PUNCH("PUNCH", Settings.MOUSE_BASE + GLFW.GLFW_MOUSE_BUTTON_LEFT),
        VIEW("CAMERA VIEW", GLFW.GLFW_KEY_V),
        DROP("DROP ITEM", GLFW.GLFW_KEY_G),
        CHAT("CHAT", GLFW.GLFW_KEY_ENTER),
        ROSTER("PLAYER LIST", GLFW.GLFW_KEY_TAB);

        private final String label;
        private final int defaultCode;

        Action(String label, int defaultCode) {
            this.label = label;
            this.defaultCode = defaultCode;
        }

        public String label() {
            return label;
        }

        public int defaultCode() {
            return defaultCode;
        }
    }

    private static final Action[] ACTIONS = Action.values();

    private float sensitivity = 1.0f;
    private float fov = 75.0f;
    /** Master volume (0-1). */
    private float volume = 0.8f;
    /** Frame-rate cap ({@link #CAP_VSYNC}, {@link #CAP_UNLIMITED}, or a fps count). */
    private int frameCap = CAP_VSYNC;
    /** Last player name; empty if none. */
    private String playerName = "";
    /**
     * Indexed by ordinal, but saved under key.<name>, so reordering Action does not invalidate
     * saved files.
     */
    private final int[] bindings = new int[ACTIONS.length];

    public Settings() {
        resetBindings();
    }

    public float sensitivity() {
        return sensitivity;
    }

    public float fov() {
        return fov;
    }

    public float volume() {
        return volume;
    }

    public int frameCap() {
        return frameCap;
    }

    public String playerName() {
        return playerName;
    }

    public void setPlayerName(String name) {
        // null is stored as the empty string, so playerName() never returns null.
        this.playerName = name == null ? "" : name;
    }

    /** The key or mouse code bound to {@code action}. */
    public int binding(Action action) {
        return bindings[action.ordinal()];
    }

    public void setSensitivity(float v) {
        // Rounded to 0.1 steps before clamping: 1.04 becomes 1.0 and 5 becomes 3.0.
        sensitivity = MathUtil.clamp(Math.round(v * 10f) / 10f, MIN_SENSITIVITY, MAX_SENSITIVITY);
    }

    public void setFov(float v) {
        fov = MathUtil.clamp(Math.round(v), MIN_FOV, MAX_FOV);
    }

    public void setVolume(float v) {
        // Rounded to 0.05 steps: 0.83 becomes 16.6 after multiplying by 20, rounds to 17, and
        // gives 0.85.
        volume = MathUtil.clamp(Math.round(v * 20f) / 20f, 0f, 1f);
    }

    public void setFrameCap(int cap) {
        for (int candidate : FRAME_CAPS) {
            if (candidate == cap) {
                frameCap = cap;
                return;
            }
        }
        // Any value not in FRAME_CAPS, such as 75, falls back to vsync.
        frameCap = CAP_VSYNC;
    }

    public static final float MIN_SENSITIVITY = 0.2f;
    public static final float MAX_SENSITIVITY = 3.0f;
    public static final float MIN_FOV = 60f;
    public static final float MAX_FOV = 110f;

    public void adjustSensitivity(int steps) {
        setSensitivity(sensitivity + 0.1f * steps);
    }

    public void adjustFov(int steps) {
        setFov(fov + 5f * steps);
    }

    public void adjustVolume(int steps) {
        setVolume(volume + 0.05f * steps);
    }

    /** Steps through the frame-cap options, wrapping at both ends. */
    public void cycleFrameCap(int steps) {
        int index = 0;
        for (int i = 0; i < FRAME_CAPS.length; i++) {
            if (FRAME_CAPS[i] == frameCap) {
                index = i;
            }
        }
        // floorMod wraps both ways: unlimited (index 7) plus 1 gives 0, which is vsync, and vsync
        // minus 1 gives 7.
        index = Math.floorMod(index + steps, FRAME_CAPS.length);
        frameCap = FRAME_CAPS[index];
    }

    /**
     * Binds {@code action} to {@code code}, taking the key away from whatever
     * action had it. ESC and negative codes are refused.
     */
    public boolean bind(Action action, int code) {
        // ESC can never be bound, either here or when loading.
        if (code == GLFW.GLFW_KEY_ESCAPE || code < 0) {
            return false;
        }
        // The action that held code receives this action's old code, so codes stay unique. Binding
        // JUMP to W moves FORWARD to SPACE.
        int previous = bindings[action.ordinal()];
        for (Action other : ACTIONS) {
            if (other != action && bindings[other.ordinal()] == code) {
                bindings[other.ordinal()] = previous; // swap
            }
        }
        bindings[action.ordinal()] = code;
        return true;
    }

    public void resetBindings() {
        for (Action action : ACTIONS) {
            bindings[action.ordinal()] = action.defaultCode();
        }
    }

    public void resetAll() {
        sensitivity = 1.0f;
        fov = 75.0f;
        volume = 0.8f;
        frameCap = CAP_VSYNC;
        resetBindings();
    }

    public Properties toProperties() {
        Properties props = new Properties();
        props.setProperty("sensitivity", Float.toString(sensitivity));
        props.setProperty("fov", Float.toString(fov));
        props.setProperty("volume", Float.toString(volume));
        props.setProperty("frameCap", Integer.toString(frameCap));
        props.setProperty("playerName", playerName);
        for (Action action : ACTIONS) {
            props.setProperty("key." + action.name(), Integer.toString(bindings[action.ordinal()]));
        }
        return props;
    }

    /** Loads {@code props}, ignoring anything malformed and re-clamping. */
    public void fromProperties(Properties props) {
        // Resetting first means any missing or malformed entry keeps its default.
        resetAll();
        setSensitivity(parseFloat(props.getProperty("sensitivity"), sensitivity));
        setFov(parseFloat(props.getProperty("fov"), fov));
        setVolume(parseFloat(props.getProperty("volume"), volume));
        // Parsed as a float and truncated, so "60.0" reads as 60.
        setFrameCap((int) parseFloat(props.getProperty("frameCap"), frameCap));
        setPlayerName(props.getProperty("playerName", ""));
        for (Action action : ACTIONS) {
            // -1 marks a missing or unparsable key and leaves the default binding in place.
            int code = (int) parseFloat(props.getProperty("key." + action.name()), -1f);
            if (code >= 0 && code != GLFW.GLFW_KEY_ESCAPE) {
                bindings[action.ordinal()] = code;
            }
        }
        // A file could duplicate a key; move the later duplicate to a free key.
        for (int i = 0; i < ACTIONS.length; i++) {
            for (int j = 0; j < i; j++) {
                if (bindings[i] == bindings[j]) {
                    // Only the later action of a duplicate pair is moved; the earlier one keeps
                    // the code.
                    bindings[i] = freeDefault(ACTIONS[i]);
                }
            }
        }
    }

    private int freeDefault(Action action) {
        int code = action.defaultCode();
        for (int k = 0; k < 4; k++) {
            for (Action other : ACTIONS) {
                if (other != action && bindings[other.ordinal()] == code) {
                    // The fallback is one of MOUSE_BASE+4..7, chosen by ordinal: ordinal 5 gives
                    // 1000 + 7 - 1 = 1006. A taken fallback moves on to the next one.
                    code = MOUSE_BASE + 7 - (action.ordinal() + k) % 4;
                    break;
                }
            }
        }
        return code;
    }

    private static float parseFloat(String s, float fallback) {
        if (s == null) {
            return fallback;
        }
        try {
            float v = Float.parseFloat(s.trim());
            // NaN and infinities count as malformed.
            return Float.isFinite(v) ? v : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public void save(Path file) throws IOException {
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            toProperties().store(out, Version.TITLE + " player settings");
        }
    }

    /** Loads from {@code file}, falling back to all defaults on any problem. */
    public static Settings load(Path file) {
        Settings settings = new Settings();
        // A missing file is not an error and yields the defaults.
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                Properties props = new Properties();
                props.load(in);
                settings.fromProperties(props);
            } catch (IOException | IllegalArgumentException e) {
                settings.resetAll();
            }
        }
        return settings;
    }
}
