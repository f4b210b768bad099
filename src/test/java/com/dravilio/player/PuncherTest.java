/*
 * Drives a Puncher tick by tick against a generated world and records the world's hit and destroy
 * callbacks in order. The player stands 3 m south of the rock prop and faces it, so every swing
 * that lands strikes that rock. Tapped swings, held swings and a turned-away miss are compared by
 * hit counts, fragments and loot.
 */
package com.dravilio.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravilio.world.Fragments;
import com.dravilio.world.Item;
import com.dravilio.world.Prop;
import com.dravilio.world.Props;
import com.dravilio.world.World;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PuncherTest {

    private static final float DT = 1f / 60f;

    private final Fragments fragments = new Fragments();
    private final World world = World.create(new Props(), 9.5f, fragments);
    private final Player player = new Player();
    private final Puncher puncher = new Puncher();
    private final List<String> heard = new ArrayList<>();
    /** The rock at (2, 2). */
    private final Prop rock = world.prop(8);

    PuncherTest() {
        world.setListener(new World.Listener() {
            @Override public void hit(Prop prop) { heard.add("HIT " + prop.id()); }
            @Override public void destroyed(Prop prop) { heard.add("DESTROY " + prop.id()); }
        });
        player.setPhysics(world.physics());
        // Yaw 0 faces north, towards the rock at (2, 2).
        player.placeAt(2f, 5f, 0f);
    }

    /**
     * A tap is queued with press before the ticks run; each tick is one sixtieth of a second, with
     * held telling whether the button is down.
     */
    private void swing(boolean tap, boolean held, int ticks) {
        if (tap) puncher.press();
        for (int i = 0; i < ticks; i++) puncher.update(DT, held, player, world, null, null);
    }

    @Test
    void threeHitsBreakAPropIntoFragmentsAndLoot() {
        assertEquals(Prop.Kind.ROCK, rock.kind());
        swing(true, false, 15);
        swing(true, false, 15);
        assertFalse(rock.destroyed());
        assertTrue(world.physics().rocks().contains(rock.collider()));
        // A click during a swing is queued for the next one.
        swing(true, false, 3);
        swing(true, false, 30);
        assertTrue(rock.destroyed());
        // The queued fourth swing finds nothing left to hit.
        assertEquals(List.of("HIT 8", "HIT 8", "HIT 8", "DESTROY 8"), heard);
        assertTrue(fragments.count() >= 12);
        assertTrue(world.loot().count() >= 1 && world.loot().count() <= 3);
        assertEquals(Item.ROCK, world.loot().item(0));
        assertFalse(world.physics().rocks().contains(rock.collider()));
    }

    @Test
    void heldSwingsDealLessAndAMissStrikesNothing() {
        // 12 * 6 + 6 = 78 ticks of holding give 7 hits, one per 12-tick held swing, yet the rock
        // still stands where three tapped hits broke it.
        swing(false, true, 12 * 6 + 6);
        assertEquals(7, rock.hits());
        assertFalse(rock.destroyed());
        swing(false, true, 12);
        assertTrue(rock.destroyed());

        // Turned by pi the player faces away, so the tapped swing after the held one finishes
        // lands on nothing and the hit count stays at 8.
        player.placeAt(2f, 5f, (float) Math.PI);
        swing(false, false, 12);
        swing(true, false, 5);
        assertTrue(puncher.lastMissed());
        assertEquals(8, rock.hits());
    }
}
