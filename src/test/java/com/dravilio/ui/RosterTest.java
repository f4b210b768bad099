/*
 * Feeds Roster a tokenized ROSTER line, checks its entries and local clock, and checks
 * formatTime's minute and hour layouts.
 */
package com.dravilio.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dravilio.net.Wire;

import org.junit.jupiter.api.Test;

class RosterTest {

    private static String time(int seconds) {
        StringBuilder sb = new StringBuilder();
        Roster.formatTime(sb, seconds);
        return sb.toString();
    }

    @Test
    void theListComesFromTheBroadcastAndItsClockTicksOn() {
        Roster roster = new Roster();
        // After the count come id, name, seconds and ping per player; a ping of -1 is kept as
        // given.
        Wire.Tokens t = new Wire.Tokens().reset("ROSTER 2 1 ALICE 65 40 2 BOB 3725 -1");
        // next skips the ROSTER word so update starts at the count.
        t.next();
        roster.update(t);
        assertEquals(2, roster.count());
        assertEquals("BOB", roster.name(1));
        assertEquals(2, roster.id(1));
        assertEquals(-1, roster.ping(1));
        roster.advance(1.5f);
        assertEquals(66, roster.seconds(0));

        assertEquals("1:06", time(roster.seconds(0)));
        // 3725 s plus the 1.5 s advanced, counted as 3726, is 1 h 2 min 6 s.
        assertEquals("1:02:06", time(roster.seconds(1)));
        assertEquals("0:05", time(5));

        t.reset("ROSTER 1000 7 EVE 1 1");
        t.next();
        roster.update(t);
        // A claimed count of 1000 is capped at Roster.MAX.
        assertEquals(Roster.MAX, roster.count());
        assertEquals(0, roster.seconds(0) - 1);
        roster.clear();
        assertEquals(0, roster.count());
    }
}
