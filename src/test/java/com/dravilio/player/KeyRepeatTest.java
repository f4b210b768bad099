package com.dravilio.player;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class KeyRepeatTest {

    @Test
    void firesOnThePressThenRepeatsFasterTheLongerItIsHeld() {
        KeyRepeat r = new KeyRepeat();
        assertEquals(0, r.update(0.1f, false));
        assertEquals(1, r.update(5f, true));
        assertEquals(0, r.update(0.29f, true));
        assertEquals(1, r.update(0.02f, true));
        // The next repeats come 0.14 s apart, shortening to 0.04 s once 1.5 s of repeating has gone by.
        assertEquals(0, r.update(0.12f, true));
        assertEquals(1, r.update(0.02f, true));
        for (int i = 0; i < 100; i++) r.update(0.02f, true);
        int fires = 0;
        for (int i = 0; i < 50; i++) fires += r.update(0.02f, true);
        assertEquals(1f / KeyRepeat.MIN_INTERVAL, fires, 1f);
        // Released, the next press fires at once again.
        assertEquals(0, r.update(0.02f, false));
        assertEquals(1, r.update(0.02f, true));
    }
}
