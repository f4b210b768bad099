/*
 * Turns a binding code into an upper-case label. Mouse codes are checked first, then the letter,
 * digit, F1 to F12 and keypad-digit ranges, which read from tables filled once at class load, then
 * a switch of named keys. Anything left over gets a generic numbered label.
 */
package com.dravilio.ui;

import com.dravilio.app.Settings;

import static org.lwjgl.glfw.GLFW.*;

/**
 * Printed names for GLFW key codes and mouse bindings, for control labels.
 */
public final class KeyNames {
    /** Precomputed so the common lookups do not allocate. */
    private static final String[] LETTERS = new String[26];

    /**
     * Each table is indexed by the code minus the first code of its range, so F1 maps to index 0.
     */
    private static final String[] DIGITS = new String[10];
    private static final String[] FUNCTION = new String[12];
    private static final String[] KEYPAD = new String[10];

    static {
        // Letters come from offsetting 'A', so index 2 holds "C".
        for (int i = 0; i < 26; i++) LETTERS[i] = String.valueOf((char) ('A' + i));
        for (int i = 0; i < 10; i++) {
            DIGITS[i] = String.valueOf((char) ('0' + i));
            KEYPAD[i] = "KEYPAD " + i;
        }
        // The offset of one makes index i read F(i+1), so FUNCTION[11] is "F12".
        for (int i = 0; i < 12; i++) FUNCTION[i] = "F" + (i + 1);
    }

    /**
     * Indexed by button number from zero, so button 3 reads "MOUSE 4".
     */
    private static final String[] MOUSE = {
            "MOUSE LEFT", "MOUSE RIGHT", "MOUSE MIDDLE", "MOUSE 4", "MOUSE 5", "MOUSE 6",
            "MOUSE 7", "MOUSE 8",
    };

    private KeyNames() {}

    /**
     * The printed name of a binding: codes from 1000 up are mouse buttons offset by 1000, anything
     * else is a GLFW key code.
     */
    public static String name(int code) {
        if (code >= Settings.MOUSE_BASE) {
            int button = code - Settings.MOUSE_BASE;
            // Buttons past the table keep the same one-based numbering, so button 8 reads "MOUSE
            // 9".
            return button < MOUSE.length ? MOUSE[button] : "MOUSE " + (button + 1);
        }
        // These subtractions rely on GLFW numbering each range consecutively; GLFW_KEY_D minus
        // GLFW_KEY_A is 3, giving "D".
        if (code >= GLFW_KEY_A && code <= GLFW_KEY_Z) return LETTERS[code - GLFW_KEY_A];
        if (code >= GLFW_KEY_0 && code <= GLFW_KEY_9) return DIGITS[code - GLFW_KEY_0];
        if (code >= GLFW_KEY_F1 && code <= GLFW_KEY_F12) return FUNCTION[code - GLFW_KEY_F1];
        if (code >= GLFW_KEY_KP_0 && code <= GLFW_KEY_KP_9) return KEYPAD[code - GLFW_KEY_KP_0];
        // Keys not listed here, such as F13, fall through to the default label.
        return switch (code) {
            case GLFW_KEY_SPACE -> "SPACE";
            case GLFW_KEY_APOSTROPHE -> "APOSTROPHE";
            case GLFW_KEY_COMMA -> "COMMA";
            case GLFW_KEY_MINUS -> "MINUS";
            case GLFW_KEY_PERIOD -> "PERIOD";
            case GLFW_KEY_SLASH -> "SLASH";
            case GLFW_KEY_SEMICOLON -> "SEMICOLON";
            case GLFW_KEY_EQUAL -> "EQUALS";
            case GLFW_KEY_LEFT_BRACKET -> "LEFT BRACKET";
            case GLFW_KEY_BACKSLASH -> "BACKSLASH";
            case GLFW_KEY_RIGHT_BRACKET -> "RIGHT BRACKET";
            case GLFW_KEY_GRAVE_ACCENT -> "GRAVE";
            case GLFW_KEY_ENTER -> "ENTER";
            case GLFW_KEY_TAB -> "TAB";
            case GLFW_KEY_BACKSPACE -> "BACKSPACE";
            case GLFW_KEY_INSERT -> "INSERT";
            case GLFW_KEY_DELETE -> "DELETE";
            case GLFW_KEY_RIGHT -> "RIGHT";
            case GLFW_KEY_LEFT -> "LEFT";
            case GLFW_KEY_DOWN -> "DOWN";
            case GLFW_KEY_UP -> "UP";
            case GLFW_KEY_PAGE_UP -> "PAGE UP";
            case GLFW_KEY_PAGE_DOWN -> "PAGE DOWN";
            case GLFW_KEY_HOME -> "HOME";
            case GLFW_KEY_END -> "END";
            case GLFW_KEY_CAPS_LOCK -> "CAPS LOCK";
            case GLFW_KEY_KP_ENTER -> "KEYPAD ENTER";
            case GLFW_KEY_LEFT_SHIFT -> "LEFT SHIFT";
            case GLFW_KEY_LEFT_CONTROL -> "LEFT CTRL";
            case GLFW_KEY_LEFT_ALT -> "LEFT ALT";
            case GLFW_KEY_RIGHT_SHIFT -> "RIGHT SHIFT";
            case GLFW_KEY_RIGHT_CONTROL -> "RIGHT CTRL";
            case GLFW_KEY_RIGHT_ALT -> "RIGHT ALT";
            default -> "KEY " + code;
        };
    }
}
