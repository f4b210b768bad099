package com.dravilio.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ConfigTest {

    @Test
    void aFullCommandLineIsParsed() {
        Config c = Config.fromArgs(new String[] {"--size", "1920X1080", "--third-person", "--server", "myhost:9000",
            "--name", " bob!", "--time", "21", "--spawn", "3,-4,90", "--fullscreen"});
        assertEquals(new Config(true, 0, 1920, 1080, 3f, -4f, 90f, true, 21f, "myhost", 9000, "BOB", false, null), c);
    }

    @Test
    void aSmokeRunStaysOfflineUnlessGivenAServer() {
        Config c = Config.fromArgs(new String[] {"--smoke", "--shot", "x.png"});
        assertEquals(120, c.smokeFrames());
        assertTrue(c.solo());
        assertEquals("SMOKE", c.name());
        assertEquals(false, Config.fromArgs(new String[] {"--smoke", "40", "--server", "h"}).solo());
    }

    @Test
    void helpUnknownOptionsAndBadValuesAreRejected() {
        String[][] bad = {
            {"--help"}, {"--bogus"}, {"--size", "1920x"}, {"--size", "300x200"}, {"--time", "25"},
            {"--time", "noon"}, {"--server", "h:0"}, {"--name", "!!"}, {"--spawn", "1,2"}, {"--shot"},
        };
        for (String[] args : bad) {
            assertThrows(IllegalArgumentException.class, () -> Config.fromArgs(args), String.join(" ", args));
        }
    }
}
