/*
 * Checks that Inventory keeps counts at zero or above and wraps its selection over one slot per
 * Item value. A negative add is ignored and a failed remove changes nothing.
 */
package com.dravilio.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravilio.world.Item;

import org.junit.jupiter.api.Test;

class InventoryTest {

    @Test
    void countsNeverGoNegativeAndTheSelectionWraps() {
        Inventory inv = new Inventory();
        inv.add(Item.WOOD, 3);
        // Had the -5 been applied, the remove of 3 below would fail.
        inv.add(Item.WOOD, -5);
        assertFalse(inv.remove(Item.WOOD, 4));
        assertTrue(inv.remove(Item.WOOD, 3));
        assertFalse(inv.remove(Item.WOOD, 0));
        inv.set(Item.ROCK, -2);
        inv.add(Item.GRASS, 2);
        assertEquals(0, inv.count(Item.ROCK));
        assertEquals(2, inv.total());

        assertEquals(Item.values().length, inv.slots());
        inv.scroll(-1);
        assertEquals(Item.BLOCK, inv.selected());
        inv.scroll(2);
        assertEquals(1, inv.selectedIndex());
        inv.select(9);
        inv.select(-1);
        assertEquals(Item.WOOD, inv.selected());
    }
}
