package com.dravilio.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class WireTest {

    private static String fixed(float v) {
        return Wire.fixed(new StringBuilder(), v).toString();
    }

    @Test
    void fixedPointHasThreeDecimalsAndNeverNaN() {
        assertEquals("-0.050", fixed(-0.05f));
        assertEquals("3.007", fixed(3.007f));
        assertEquals("0.000", fixed(-0.0004f));
        assertEquals("0.000", fixed(Float.NaN));
        assertEquals("12345.680", fixed(12345.68f));
    }

    @Test
    void parsingIsBoundedAndKeepsFieldsInPlace() {
        Wire.Tokens t = new Wire.Tokens().reset("IN  12 -7 +3 1x 99999999999 - 1");
        assertTrue(t.next());
        assertTrue(t.is("IN"));
        assertFalse(t.is("I"));
        int[] want = {12, -7, 3, 0, 0, 0};
        for (int w : want) assertEquals(w, t.nextInt());
        assertTrue(t.nextBool());
        assertFalse(t.nextBool());
        assertEquals(0, t.nextInt());

        t.reset("1.5 -.25 1e5 1.2.3 7. x");
        float[] floats = {1.5f, -0.25f, 0f, 0f, 7f, 0f, 0f};
        for (float f : floats) assertEquals(f, t.nextFloat(), 1e-6f);
        assertEquals("", t.nextString());

        t.reset("CHAT 3 BOB   hello   world  ");
        t.next();
        t.nextInt();
        assertEquals("BOB", t.nextString());
        assertEquals("hello   world", t.rest());
    }

    @Test
    void namesAndChatAreCleaned() {
        assertEquals("ABCD", Wire.cleanName(" ab c!d"));
        assertEquals("A-B_C", Wire.cleanName("a-b_c"));
        assertEquals(Wire.MAX_NAME, Wire.cleanName("x".repeat(40)).length());
        assertNull(Wire.cleanName("!! ?"));
        assertNull(Wire.cleanName(null));

        assertEquals("hi there", Wire.cleanChat("\t hi   there "));
        assertEquals("caf au lait", Wire.cleanChat("café au\u0007 lait"));
        assertEquals(Wire.MAX_CHAT, Wire.cleanChat("abcd".repeat(50)).length());
        assertNull(Wire.cleanChat(" \t "));
    }
}
