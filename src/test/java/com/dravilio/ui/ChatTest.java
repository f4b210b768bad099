/*
 * Checks Chat's composing line and its log of recent lines with their fade.
 */
package com.dravilio.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ChatTest {

    private final Chat chat = new Chat();

    @Test
    void composingKeepsWhatTheFontDrawsAndSubmitsTrimmed() {
        chat.open();
        // Typed text is uppercased and characters the font lacks, here é and {, are dropped,
        // leaving " HI !".
        chat.type(" hi é{!");
        assertEquals(" HI !", chat.input().toString());
        chat.backspace();
        // Backspace removes the "!" and submit trims the surrounding spaces.
        assertEquals("HI", chat.submit());
        assertFalse(chat.isOpen());
        chat.open();
        chat.type("   ");
        assertNull(chat.submit());
        chat.open();
        chat.type("x".repeat(200));
        assertEquals(Chat.MAX_LENGTH, chat.input().length());
    }

    @Test
    void theLogKeepsEightLinesAndFadesThemOut() {
        chat.say("bob", "héllo", false);
        assertEquals("BOB:", chat.name(0).toString());
        // Received text keeps its length, an undrawable character becoming "?" rather than being
        // dropped.
        assertEquals("H?LLO", chat.line(0).toString());
        // Nine lines into an eight-line log push the first message out.
        for (int i = 1; i <= 8; i++) chat.note("line " + i);
        assertEquals(Chat.MAX_LINES, chat.lineCount());
        assertEquals("LINE 1", chat.line(0).toString());
        assertEquals("LINE 8", chat.line(7).toString());

        // At 11.5 s old a line is at half visibility; opening the composer shows it fully.
        chat.update(11.5f);
        assertEquals(0.5f, chat.visibility(0), 1e-6f);
        chat.open();
        assertEquals(1f, chat.visibility(0));
        chat.close();
        chat.note("fresh");
        // After 13 s in all, the eight old lines are gone while the new one stays fully visible.
        chat.update(1.5f);
        assertEquals(1, chat.lineCount());
        assertTrue(chat.visibility(0) == 1f);
        assertEquals("FRESH", chat.line(0).toString());
    }
}
