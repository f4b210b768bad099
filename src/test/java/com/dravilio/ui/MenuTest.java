/*
 * Drives Menu one frame at a time from a cleared input, checking screen changes, settings edits
 * with their dirty and save flags, key rebinding with swaps, and the name entry before joining.
 */
package com.dravilio.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravilio.app.Settings;
import com.dravilio.app.Settings.Action;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class MenuTest {

    private final Menu menu = new Menu();
    private final Menu.In in = new Menu.In();
    private final Settings settings = new Settings();

    /**
     * Each frame starts from a cleared input, so a flag set for one press does not carry into the
     * next.
     */
    private Menu.Result press(Runnable what) {
        in.clear();
        what.run();
        return menu.update(in, settings, false);
    }

    /**
     * status is private, so it is read by reflection.
     */
    private String status() throws Exception {
        Field f = Menu.class.getDeclaredField("status");
        f.setAccessible(true);
        return (String) f.get(menu);
    }

    @Test
    void settingsSlidersApplyAtOnceAndAreSavedOnLeaving() {
        // Down then accept on the main screen opens SETTINGS.
        press(() -> in.down = true);
        press(() -> in.accept = true);
        assertEquals(Menu.Screen.SETTINGS, menu.screen());
        // Right raises sensitivity to 1.1 at once, marking the menu dirty without yet asking for a
        // save.
        press(() -> in.right = true);
        assertEquals(1.1f, settings.sensitivity(), 1e-6f);
        assertTrue(menu.consumeDirty());
        assertFalse(menu.consumeSave());
        // A click on the left half of the FOV row lowers it.
        press(() -> {
            in.click = true;
            in.cursorMoved = true;
            in.cursorX = 400f;
            // y = SETTINGS_TOP - ROW + 10 falls on the FOV row and x = 400 on its left half, so
            // FOV drops to 70.
            in.cursorY = Menu.SETTINGS_TOP - Menu.ROW + 10f;
        });
        assertEquals(70f, settings.fov());
        // Only leaving the settings screen requests the save.
        press(() -> in.back = true);
        assertEquals(Menu.Screen.MAIN, menu.screen());
        assertTrue(menu.consumeSave());
    }

    @Test
    void keyBindingsRebindWithASwapAndReset() {
        menu.open(Menu.Screen.KEYS);
        press(() -> in.accept = true);
        assertEquals(Action.FORWARD, menu.capturing());
        // Escape cancels the capture and is never bound.
        press(() -> in.pressedKey = GLFW.GLFW_KEY_ESCAPE);
        assertNull(menu.capturing());
        press(() -> in.accept = true);
        // Binding S, which BACK held, to FORWARD hands FORWARD's old W to BACK.
        press(() -> in.pressedKey = GLFW.GLFW_KEY_S);
        assertEquals(GLFW.GLFW_KEY_S, settings.binding(Action.FORWARD));
        assertEquals(GLFW.GLFW_KEY_W, settings.binding(Action.BACK));
        assertTrue(menu.consumeSave());

        // Up from the first row wraps to BACK, once more is RESET KEYS.
        press(() -> in.up = true);
        press(() -> in.up = true);
        press(() -> in.accept = true);
        assertEquals(GLFW.GLFW_KEY_W, settings.binding(Action.FORWARD));
        press(() -> in.back = true);
        assertEquals(Menu.Screen.SETTINGS, menu.screen());
    }

    @Test
    void playAsksForANameBeforeItJoins() throws Exception {
        press(() -> in.accept = true);
        assertEquals(Menu.Screen.NAME, menu.screen());
        // Accept with an empty name gives NONE and a hint in status, which the next typed key
        // clears.
        assertEquals(Menu.Result.NONE, press(() -> in.accept = true));
        assertEquals("TYPE A NAME FIRST", status());
        press(() -> in.pressedKey = GLFW.GLFW_KEY_A);
        assertEquals("", status());
        press(() -> in.pressedKey = GLFW.GLFW_KEY_KP_7);
        // Keypad 7 types '7' and the minus key '-', and a key with accept in one frame both apply
        // before JOIN.
        assertEquals(Menu.Result.JOIN, press(() -> {
            in.pressedKey = GLFW.GLFW_KEY_MINUS;
            in.accept = true;
        }));
        assertEquals("A7-", menu.name());
        // Escape puts the old name back.
        press(() -> in.back = true);
        assertEquals("", menu.name());
    }
}
