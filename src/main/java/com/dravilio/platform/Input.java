package com.dravilio.platform;

import com.dravilio.app.Settings;

import java.util.Arrays;

import org.lwjgl.glfw.GLFW;

/**
 * Keyboard plus raw-mouse state. Polled once per frame via {@link #beginFrame()}; mouse deltas
 * accumulate across all move events since the last poll, so look stays smooth even when several
 * move events land in a single frame.
 */
public final class Input {

    /**
     * Indexed by GLFW key code. The key callback rejects codes above GLFW_KEY_LAST, so this needs
     * GLFW_KEY_LAST + 1 entries.
     */
    private final boolean[] down = new boolean[GLFW.GLFW_KEY_LAST + 1];
    private final boolean[] pressed = new boolean[GLFW.GLFW_KEY_LAST + 1];
    /**
     * Indexed by mouse button 0..7, matching the range the button callback accepts.
     */
    private final boolean[] mouseDown = new boolean[GLFW.GLFW_MOUSE_BUTTON_LAST + 1];
    private final boolean[] mousePressed = new boolean[GLFW.GLFW_MOUSE_BUTTON_LAST + 1];
    private double lastX, lastY;
    private float dx, dy;
    private boolean firstMove = true;
    private int lastKeyPressed = -1;
    private int lastMousePressed = -1;
    /** Wheel ticks accumulated since the last poll, in GLFW's sign. */
    private float scroll;
    /** Printable characters typed since the last poll, for text entry in menus. */
    private final StringBuilder typed = new StringBuilder(16);

    public Input(long window) {
        // Accumulate rather than overwrite: scroll events can land several times in one frame.
        GLFW.glfwSetScrollCallback(window, (win, xoff, yoff) -> scroll += (float) yoff);
        GLFW.glfwSetKeyCallback(window, (win, key, scancode, action, mods) -> {
            // GLFW reports unknown keys as a negative code, so this check keeps them out of the
            // arrays.
            if (key < 0 || key > GLFW.GLFW_KEY_LAST) return;
            // Auto-repeat also sets the pressed flag, so wasPressed fires again on each repeat
            // while a key is held.
            if (action == GLFW.GLFW_PRESS || action == GLFW.GLFW_REPEAT) {
                down[key] = true;
                // Release never clears this flag, so a press and release within one frame still
                // reads as pressed.
                pressed[key] = true;
                lastKeyPressed = key;
            } else if (action == GLFW.GLFW_RELEASE) {
                down[key] = false;
            }
        });
        GLFW.glfwSetCharCallback(window, (win, codepoint) -> {
            // Only printable ASCII (32..126) is kept. Anything past 64 characters in one frame is
            // dropped.
            if (codepoint >= 32 && codepoint < 127 && typed.length() < 64) {
                typed.append((char) codepoint);
            }
        });
        GLFW.glfwSetCursorPosCallback(window, (win, x, y) -> {
            // The first event after construction or resetMouse only sets the baseline, so it
            // yields a zero delta.
            if (firstMove) {
                lastX = x;
                lastY = y;
                firstMove = false;
            }
            double ex = x - lastX;
            double ey = y - lastY;
            lastX = x;
            lastY = y;
            // An implausibly large step is dropped but the new position kept, so a glitched
            // event cannot turn into a camera snap.
            if (Math.abs(ex) > MAX_EVENT_DELTA || Math.abs(ey) > MAX_EVENT_DELTA) return;
            dx += ex;
            dy += ey;
        });
        GLFW.glfwSetMouseButtonCallback(window, (win, button, action, mods) -> {
            if (button < 0 || button > GLFW.GLFW_MOUSE_BUTTON_LAST) return;
            if (action == GLFW.GLFW_PRESS) {
                mouseDown[button] = true;
                mousePressed[button] = true;
                lastMousePressed = button;
            } else if (action == GLFW.GLFW_RELEASE) {
                mouseDown[button] = false;
            }
        });
    }

    /** A cursor step above this in a single event is treated as a glitch and dropped. */
    static final double MAX_EVENT_DELTA = 500;

    /** Clears per-frame state — accumulated look deltas and pressed-edge flags. Call once per frame before {@code glfwPollEvents}. */
    public void beginFrame() {
        // Held state in down and mouseDown is kept, because it changes only on release events.
        Arrays.fill(pressed, false);
        Arrays.fill(mousePressed, false);
        dx = 0;
        dy = 0;
        lastKeyPressed = -1;
        lastMousePressed = -1;
        scroll = 0;
        typed.setLength(0);
    }

    /** Printable characters typed since the last frame. */
    public CharSequence typed() {
        return typed;
    }

    /** Wheel ticks since the last frame, in GLFW's sign. */
    public float scroll() {
        return scroll;
    }

    /**
     * No bounds check here, unlike isBindingDown. glfwKey must be within 0..GLFW_KEY_LAST.
     */
    public boolean isDown(int glfwKey) {
        return down[glfwKey];
    }

    public boolean wasPressed(int glfwKey) {
        return pressed[glfwKey];
    }

    public boolean isMouseDown(int button) {
        return mouseDown[button];
    }

    public boolean wasMousePressed(int button) {
        return mousePressed[button];
    }

    /**
     * Whether a stored binding is held. Codes below 1000 are keys; codes from 1000 up are mouse
     * buttons offset by 1000, so both kinds can live in one {@code int} preference field.
     */
    public boolean isBindingDown(int code) {
        // Example: 1001 is mouse button 1. Codes of 1008 and above, negative codes, and codes
        // between GLFW_KEY_LAST and 999 all read as not held.
        if (code >= Settings.MOUSE_BASE) return code - Settings.MOUSE_BASE <= GLFW.GLFW_MOUSE_BUTTON_LAST
                && mouseDown[code - Settings.MOUSE_BASE];
        return code >= 0 && code <= GLFW.GLFW_KEY_LAST && down[code];
    }

    /** Edge-triggered counterpart of {@link #isBindingDown(int)}. */
    public boolean wasBindingPressed(int code) {
        if (code >= Settings.MOUSE_BASE) return code - Settings.MOUSE_BASE <= GLFW.GLFW_MOUSE_BUTTON_LAST
                && mousePressed[code - Settings.MOUSE_BASE];
        return code >= 0 && code <= GLFW.GLFW_KEY_LAST && pressed[code];
    }

    /** Last keycode seen as pressed since the last frame, or {@code -1}. For key-binding capture. */
    public int lastKeyPressed() {
        return lastKeyPressed;
    }

    /** Mouse button seen as pressed since the last frame, or {@code -1}. For key-binding capture. */
    public int lastMousePressed() {
        return lastMousePressed;
    }

    /** Horizontal mouse delta accumulated since the last frame, in raw pixels. */
    public float mouseDx() {
        return dx;
    }

    /** Vertical mouse delta accumulated since the last frame, in raw pixels (positive = down). */
    public float mouseDy() {
        return dy;
    }

    /** Cursor position as last seen by the callbacks. */
    public float cursorX() {
        // This still moves on events whose delta was dropped. It reads 0 before the first cursor
        // event.
        return (float) lastX;
    }

    /** Vertical cursor position, in the same space as {@link #cursorX()}. */
    public float cursorY() {
        return (float) lastY;
    }

    /** Drop the inter-frame mouse baseline — call after a capture toggle to avoid a snap. */
    public void resetMouse() {
        // lastX and lastY are left as they are; the next cursor event replaces them as the
        // baseline.
        firstMove = true;
        dx = 0;
        dy = 0;
    }
}
