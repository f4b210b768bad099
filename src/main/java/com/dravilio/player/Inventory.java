package com.dravilio.player;

import com.dravilio.world.Item;

/**
 * The player's personal stores: a count of every {@link Item}, and a
 * selected slot. The slots read straight off {@link Item}, so new kinds
 * show up here with no further wiring.
 */
public final class Inventory {
    /**
     * Cached because values() returns a new array on each call. Slot index equals the item's
     * ordinal.
     */
    private static final Item[] ITEMS = Item.values();

    private final int[] counts = new int[ITEMS.length];
    private int selected;

    public void add(Item item, int amount) {
        // Zero and negative amounts are ignored.
        if (amount > 0) counts[item.ordinal()] += amount;
    }

    /** Spend {@code amount} of an item. Returns whether there was enough,
     *  so callers can treat insufficient stores as a no-op. */
    public boolean remove(Item item, int amount) {
        // On failure the count is left unchanged.
        if (amount <= 0 || counts[item.ordinal()] < amount) return false;
        counts[item.ordinal()] -= amount;
        return true;
    }

    /** Force a stack to an exact count. Negative input clamps to zero. */
    public void set(Item item, int amount) {
        counts[item.ordinal()] = Math.max(0, amount);
    }

    public int count(Item item) {
        return counts[item.ordinal()];
    }

    /** Sum of every count in the inventory. */
    public int total() {
        int sum = 0;
        for (int count : counts) sum += count;
        return sum;
    }

    public int slots() {
        return ITEMS.length;
    }

    public Item slot(int index) {
        // No bounds check: an index outside 0..slots()-1 throws.
        return ITEMS[index];
    }

    public int selectedIndex() {
        return selected;
    }

    public Item selected() {
        return ITEMS[selected];
    }

    public void select(int index) {
        // Out-of-range indices are ignored and the selection stays put.
        if (index >= 0 && index < ITEMS.length) selected = index;
    }

    /** Move the selection, wrapping around the hotbar (-1 = previous). */
    public void scroll(int steps) {
        // floorMod keeps negatives in range: with 5 items, 0 scrolled by -1 gives 4.
        selected = Math.floorMod(selected + steps, ITEMS.length);
    }
}
