/*
 * Persists the shared world and a per-name player record in a Java properties file. load applies
 * the file to a World once and fills the in-memory player map. restorePlayer, rememberPlayer and
 * seedInventory move data between that map and live Player and Inventory objects. save writes the
 * world state and the whole map back. Keys are prop.i as "damage,destroyed", crate.i as "x,z",
 * loot.count, loot.i as "id,ordinal,x,y,z" and player.name as "x,z,yaw,placed" followed by one
 * count per item. A missing, short or unparseable value falls back to a default or is skipped
 * instead of failing the load.
 */
package com.dravilio.server;

import com.dravilio.app.Log;
import com.dravilio.app.Version;
import com.dravilio.net.Wire;
import com.dravilio.player.Inventory;
import com.dravilio.player.Player;
import com.dravilio.world.Crate;
import com.dravilio.world.Item;
import com.dravilio.world.Loot;
import com.dravilio.world.Prop;
import com.dravilio.world.World;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The dedicated server's save: the shared world (clock, breakables, crates,
 * loot) plus a small book per player name so an inventory survives a
 * disconnect. Stored as a properties file.
 *
 * <p>Saves are written whole and atomically (temp file then move).
 */
final class WorldStore {

    /**
     * Saved counts and the loot ordinals in the file index this array, so stored numbers follow
     * the declaration order of Item.
     */
    private static final Item[] ITEMS = Item.values();

    /** What we remember of a player. */
    private static final class Saved {
        float x;
        float z;
        float yaw;
        final int[] counts = new int[ITEMS.length];
        /**
         * False when the record was created only by seedInventory, meaning x, z and yaw hold no
         * real position.
         */
        boolean placed;
    }

    private final Path file;
    /**
     * Keyed by cleaned player name, so names loaded from the file and names seen live meet in the
     * same entry.
     */
    private final Map<String, Saved> players = new HashMap<>();

    WorldStore(Path file) {
        this.file = file;
    }

    /**
     * A null or absent file leaves the world as it is; a read failure is logged and likewise
     * changes nothing.
     */
    void load(World world) {
        if (file == null || !Files.isRegularFile(file)) {
            return;
        }
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            p.load(in);
        } catch (IOException e) {
            Log.warn("could not read " + file + ": " + e);
            return;
        }

        // A missing or unparseable hour keeps the world's current hour.
        world.day().setHour(number(p.getProperty("hour"), world.day().hour()));

        List<Prop> props = world.props();
        for (int i = 0; i < props.size(); ++i) {
            String v = p.getProperty("prop." + i);
            if (v != null) {
                // For example "3.5,1" restores damage 3.5 and destroyed; "2" alone gives damage 2,
                // not destroyed, since split always yields at least one part.
                String[] parts = v.split(",");
                float damage = number(parts[0], 0f);
                boolean destroyed = parts.length > 1 && parts[1].trim().equals("1");
                world.restoreProp(i, damage, destroyed);
            }
        }

        List<Crate> crates = world.movableCrates();
        for (int i = 0; i < crates.size(); ++i) {
            // Entries with fewer than two fields are skipped; a coordinate that does not parse
            // falls back to the crate's current position.
            String[] parts = split(p.getProperty("crate." + i), 2);
            if (parts != null) {
                world.placeCrate(i, number(parts[0], crates.get(i).x()),
                        number(parts[1], crates.get(i).z()), 0f, 0f);
            }
        }

        // loot.count bounds the loop, so entries numbered at or beyond it are never read; short
        // entries and out-of-range item ordinals are skipped.
        int loots = (int) number(p.getProperty("loot.count"), 0);
        for (int i = 0; i < loots; ++i) {
            String[] parts = split(p.getProperty("loot." + i), 5);
            if (parts == null) {
                continue;
            }
            int ordinal = (int) number(parts[1], -1);
            if (ordinal >= 0 && ordinal < ITEMS.length) {
                world.loot().place((int) number(parts[0], 0), ITEMS[ordinal],
                        number(parts[2], 0), number(parts[3], 0), number(parts[4], 0), 0, 0, 0, 0);
            }
        }

        for (String key : p.stringPropertyNames()) {
            if (!key.startsWith("player.")) {
                continue;
            }
            String name = Wire.cleanName(key.substring("player.".length()));
            // The value needs 4 + ITEMS.length fields; with three items, "1.0,18.0,0.5,1,4,0,2"
            // gives x 1, z 18, yaw 0.5, placed, counts 4, 0 and 2.
            String[] parts = split(p.getProperty(key), 4 + ITEMS.length);
            if (name == null || parts == null) {
                continue;
            }
            Saved s = players.computeIfAbsent(name, k -> new Saved());
            s.x = number(parts[0], 0);
            s.z = number(parts[1], 18);
            s.yaw = number(parts[2], 0);
            s.placed = parts[3].trim().equals("1");
            for (int i = 0; i < ITEMS.length; ++i) {
                // Negative counts in the file are clamped to zero.
                s.counts[i] = Math.max(0, (int) number(parts[4 + i], 0));
            }
        }

        Log.info("world restored from " + file + ": " + players.size() + " known players, "
                + world.loot().count() + " items on the ground");
    }

    /** Restore what we remember of this player onto fresh state. Returns
     * true only when a saved position was applied. */
    boolean restorePlayer(String name, Player player, Inventory inventory) {
        Saved s = players.get(name);
        if (s == null) {
            return false;
        }
        // Adds saved minus current for each item, so a player holding 2 with 5 saved gets 3 more,
        // leaving 5.
        for (int i = 0; i < ITEMS.length; ++i) {
            int have = inventory.count(ITEMS[i]);
            inventory.add(ITEMS[i], s.counts[i] - have);
        }
        // The inventory is restored even for a record without a position; only the placement is
        // skipped.
        if (!s.placed) {
            return false;
        }
        player.placeAt(s.x, s.z, s.yaw);
        return true;
    }

    void rememberPlayer(String name, Player player, Inventory inventory) {
        // Overwrites the whole snapshot and marks it placed, so a later restorePlayer moves the
        // player back here.
        Saved s = players.computeIfAbsent(name, k -> new Saved());
        s.x = player.x();
        s.z = player.z();
        s.yaw = player.yaw();
        s.placed = true;
        for (int i = 0; i < ITEMS.length; ++i) {
            s.counts[i] = inventory.count(ITEMS[i]);
        }
    }

    /** Add stock to the remembered inventory of a player by name. */
    void seedInventory(String name, Item item, int amount) {
        // Seeded amounts add to any remembered count; a new record starts unplaced, so
        // restorePlayer grants the items but no position.
        if (name != null) {
            players.computeIfAbsent(name, k -> new Saved()).counts[item.ordinal()] += amount;
        }
    }

    // Does nothing when there is no save file.
    void save(World world) throws IOException {
        if (file == null) {
            return;
        }
        Properties p = new Properties();
        p.setProperty("hour", Float.toString(world.day().hour()));
        List<Prop> props = world.props();
        for (int i = 0; i < props.size(); ++i) {
            Prop prop = props.get(i);
            // Only damaged or destroyed props are written; on load a prop with no key keeps its
            // current state.
            if (prop.destroyed() || prop.damage() > 0f) {
                p.setProperty("prop." + i, prop.damage() + "," + (prop.destroyed() ? 1 : 0));
            }
        }
        List<Crate> crates = world.movableCrates();
        for (int i = 0; i < crates.size(); ++i) {
            p.setProperty("crate." + i, crates.get(i).x() + "," + crates.get(i).z());
        }
        Loot loot = world.loot();
        // Loot is renumbered 0..count-1 on every save, and a fresh Properties is written whole, so
        // no stale loot keys remain.
        p.setProperty("loot.count", Integer.toString(loot.count()));
        for (int i = 0; i < loot.count(); ++i) {
            p.setProperty("loot." + i, loot.id(i) + "," + loot.item(i).ordinal() + ","
                    + loot.x(i) + "," + loot.y(i) + "," + loot.z(i));
        }
        for (var e : players.entrySet()) {
            Saved s = e.getValue();
            StringBuilder sb = new StringBuilder();
            sb.append(s.x).append(',').append(s.z).append(',').append(s.yaw)
                    .append(',').append(s.placed ? 1 : 0);
            for (int c : s.counts) {
                sb.append(',').append(c);
            }
            p.setProperty("player." + e.getKey(), sb.toString());
        }
        // Made absolute first: a bare file name has no parent of its own.
        Files.createDirectories(file.toAbsolutePath().getParent());
        // The temp file sits beside the target, so the move stays within one directory; with
        // ATOMIC_MOVE, readers see either the old file or the new one.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (OutputStream out = Files.newOutputStream(tmp)) {
            p.store(out, Version.TITLE + " world");
        }
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Returns null when the value is absent or has fewer than atLeast fields; extra fields are
     * allowed.
     */
    private static String[] split(String v, int atLeast) {
        if (v == null) {
            return null;
        }
        String[] parts = v.split(",");
        return parts.length >= atLeast ? parts : null;
    }

    /**
     * Values are trimmed first; NaN, infinities and unparseable text all yield the fallback.
     */
    private static float number(String s, float fallback) {
        if (s == null) {
            return fallback;
        }
        try {
            float v = Float.parseFloat(s.trim());
            return Float.isFinite(v) ? v : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
