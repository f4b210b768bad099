/*
 * Steps Loot at 60 ticks a second against fixed collectors to check when a piece may be taken,
 * that only the nearest collector is offered it, how far pieces are pulled, and that a full list
 * drops its oldest piece.
 */
package com.dravilio.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LootTest {

    private static final float DT = 1f / 60f;

    /** A collector standing still, taking everything unless told not to. */
    private static final class Taker implements Loot.Collector {
        final float x, y, z;
        boolean accepts = true;
        final List<Item> got = new ArrayList<>();

        Taker(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }
        @Override public float x() { return x; }
        @Override public float y() { return y; }
        @Override public float z() { return z; }
        @Override public boolean collect(Item item) {
            if (accepts) got.add(item);
            return accepts;
        }
    }

    private final Loot loot = new Loot();
    private final List<Integer> removed = new ArrayList<>();

    private void run(float seconds, List<Taker> takers) {
        // Math.round(seconds / DT) turns seconds into ticks, so 0.9 s is 54 ticks.
        for (int i = 0; i < Math.round(seconds / DT); i++) loot.update(DT, takers);
    }

    @Test
    void aPieceWaitsOutItsDelayThenGoesToTheNearestCollectorThatTakesIt() {
        loot.setListener(new Loot.Listener() {
            @Override public void added(Loot l, int index) { }
            @Override public void removed(int id) { removed.add(id); }
        });
        loot.place(7, Item.WOOD, 0f, 0f, 0f, 0f, 0f, 0f, 1f);
        Taker near = new Taker(0.5f, 0f, 0f);
        Taker far = new Taker(-0.7f, 0f, 0f);
        // Placed with a last argument of 1f, the piece is still there after 0.9 s.
        run(0.9f, List.of(far, near));
        assertEquals(1, loot.count());

        near.accepts = false;
        // The nearer collector, 0.5 away against 0.7, refuses, and the piece is not handed to the
        // farther one instead.
        run(0.3f, List.of(far, near));
        assertEquals(1, loot.count(), "refused: it stays");
        near.accepts = true;
        run(0.1f, List.of(far, near));
        assertEquals(0, loot.count());
        assertEquals(List.of(Item.WOOD), near.got);
        assertEquals(List.of(7), removed);
        // consumePicked reports the one wood picked up and then resets, so a second call gives 0.
        assertEquals(1, loot.consumePicked(Item.WOOD));
        assertEquals(0, loot.consumePicked(Item.WOOD));
    }

    @Test
    void theMagnetPullsOnlyWithinItsRadiusAndReach() {
        loot.place(1, Item.ROCK, 3f, 0f, 0f, 0f, 0f, 0f, 0f);
        loot.place(2, Item.ROCK, 0f, 0f, 3.5f, 0f, 0f, 0f, 0f);
        // The piece 3 m along x reaches the collector at the origin within 0.5 s; the one at z =
        // 3.5 stays on the ground although a collector stands 4 m straight above it.
        run(0.5f, List.of(new Taker(0f, 0f, 0f), new Taker(0f, 4f, 3.5f)));
        assertEquals(1, loot.count(), "pulled in and taken");
        assertEquals(2, loot.id(0));
        assertEquals(3.5f, loot.z(0), 1e-6f);
        assertEquals(0f, loot.y(0), 1e-6f);
    }

    @Test
    void aFullListForgetsItsOldestPiece() {
        for (int i = 0; i < Loot.MAX; i++) {
            loot.place(-1, Item.GRASS, 0f, 0f, 0f, 0f, 0f, 0f, 0f);
            loot.update(DT, List.of());
        }
        int oldest = loot.id(0);
        loot.toss(Item.BLOCK, 0f, 1f, 0f, 1f, 0f);
        assertEquals(Loot.MAX, loot.count());
        assertEquals(-1, loot.indexOf(oldest));
        // The MAX + 1st piece evicts index 0 and takes id MAX + 1.
        assertTrue(loot.indexOf(Loot.MAX + 1) >= 0, "a new id above every other");
    }
}
