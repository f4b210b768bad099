package com.dravilio.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.dravilio.app.Settings.Action;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

class SettingsTest {

    @Test
    void savedSettingsAreReadBackAtTheNextStart(@TempDir Path dir) throws Exception {
        Settings s = new Settings();
        s.adjustSensitivity(3);
        s.adjustFov(-2);
        s.adjustVolume(-1);
        s.cycleFrameCap(-1);
        s.setPlayerName("ALICE");
        s.bind(Action.JUMP, Settings.MOUSE_BASE + GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        Path file = dir.resolve("DraviLio/settings.properties");
        s.save(file);

        Settings loaded = Settings.load(file);
        assertEquals(s.toProperties(), loaded.toProperties());
        assertEquals(1.3f, loaded.sensitivity(), 1e-6f);
        assertEquals(65f, loaded.fov());
        assertEquals(Settings.CAP_UNLIMITED, loaded.frameCap());

        // A missing or unreadable file gives the defaults.
        assertEquals(new Settings().toProperties(), Settings.load(dir.resolve("none")).toProperties());
        Files.writeString(file, "fov=\\u00");
        assertEquals(new Settings().toProperties(), Settings.load(file).toProperties());
    }

    @Test
    void valuesAreClampedAndFrameCapsWrap() {
        Settings s = new Settings();
        s.adjustSensitivity(100);
        s.adjustFov(-100);
        s.setVolume(0.83f);
        assertEquals(3.0f, s.sensitivity());
        assertEquals(60f, s.fov());
        assertEquals(0.85f, s.volume(), 1e-6f);
        s.cycleFrameCap(-1);
        s.cycleFrameCap(1);
        assertEquals(Settings.CAP_VSYNC, s.frameCap());
        s.setFrameCap(75);
        assertEquals(Settings.CAP_VSYNC, s.frameCap());
    }

    @Test
    void bindingAKeyInUseSwapsAndEscapeIsRefused() {
        Settings s = new Settings();
        s.bind(Action.JUMP, GLFW.GLFW_KEY_W);
        assertEquals(GLFW.GLFW_KEY_W, s.binding(Action.JUMP));
        assertEquals(GLFW.GLFW_KEY_SPACE, s.binding(Action.FORWARD));
        assertFalse(s.bind(Action.CHAT, GLFW.GLFW_KEY_ESCAPE));
        assertFalse(s.bind(Action.CHAT, -1));
        assertEquals(GLFW.GLFW_KEY_ENTER, s.binding(Action.CHAT));
    }

    @Test
    void aFileWithDuplicateOrBadKeysStillLoadsUniqueBindings() {
        Properties p = new Properties();
        p.setProperty("key.FORWARD", Integer.toString(GLFW.GLFW_KEY_E));
        p.setProperty("key.BACK", Integer.toString(GLFW.GLFW_KEY_E));
        p.setProperty("key.LEFT", Integer.toString(GLFW.GLFW_KEY_ESCAPE));
        p.setProperty("sensitivity", "NaN");
        Settings s = new Settings();
        s.fromProperties(p);
        assertEquals(GLFW.GLFW_KEY_E, s.binding(Action.FORWARD));
        assertEquals(GLFW.GLFW_KEY_S, s.binding(Action.BACK));
        assertEquals(GLFW.GLFW_KEY_A, s.binding(Action.LEFT));
        assertEquals(1.0f, s.sensitivity());
        for (Action a : Action.values()) {
            for (Action b : Action.values()) {
                if (a != b) assertNotEquals(s.binding(a), s.binding(b), a + " " + b);
            }
        }
    }
}
