/*
 * Walks a Player north through Physics at 60 ticks a second into a tree, crates and rocks,
 * checking where it stops, what moves and what it climbs, while tracking the highest point
 * reached.
 */
package com.dravilio.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravilio.player.Controls;
import com.dravilio.player.Player;

import org.junit.jupiter.api.Test;

/** Walking north (towards -Z) into each kind of obstacle, through Player as the game moves it. */
class PhysicsTest {

    private static final float DT = 1f / 60f;

    private final Physics physics = new Physics();
    private final Player player = new Player();
    private float highest;

    /**
     * Each walk rebinds the player to this physics and places it at x 0, yaw 0, with forward held.
     */
    private void walkFrom(float z, int ticks) {
        player.setPhysics(physics);
        player.placeAt(0f, z, 0f);
        Controls c = new Controls();
        c.moveZ = 1;
        for (int i = 0; i < ticks; i++) {
            player.update(DT, c, null);
            highest = Math.max(highest, player.y());
        }
    }

    @Test
    void aTreeBlocksUntilItIsRemoved() {
        Circle tree = physics.addTree(0f, 0f, 1f);
        walkFrom(4f, 90);
        // Head-on, the player stops one tree radius plus its own radius short, z = 1 + RADIUS, and
        // is not pushed sideways.
        assertEquals(1f + Player.RADIUS, player.z(), 0.01f);
        assertEquals(0f, player.x(), 1e-4f);

        assertTrue(physics.remove(tree));
        walkFrom(player.z(), 60);
        assertTrue(player.z() < -2f);
    }

    @Test
    void aLooseCrateIsPushedAndSlidesOnButAFixedBoxHolds() {
        Crate crate = new Crate(0f, 0f, 2f);
        physics.addCrate(crate);
        walkFrom(4f, 60);
        assertTrue(crate.z() < -1f, "pushed: " + crate.z());
        assertTrue(player.z() >= crate.maxZ() + Player.RADIUS - 0.05f);
        float released = crate.z();
        // Stepping physics alone, with no push, the crate keeps sliding and then comes to rest.
        for (int i = 0; i < 120; i++) physics.step(DT);
        assertTrue(crate.z() < released, "slides on");
        assertEquals(0f, crate.vz(), 1e-6f);

        Crate log = new Crate(0f, -10f, 4f, 1f, 0.8f, true);
        physics.addCrate(log);
        walkFrom(-6f, 120);
        // The crate built with true is not moved, and the player stops against its maxZ face.
        assertEquals(-10f, log.z());
        assertEquals(log.maxZ() + Player.RADIUS, player.z(), 0.01f);
    }

    @Test
    void lowRocksAndBoxesAreClimbedButATallRockBlocks() {
        // Sized as Arena sizes rocks 0.35 and 1.0.
        physics.addRock(new Rock(0f, 0f, 1.36f, 1.07f, -0.43f));
        walkFrom(4f, 90);
        assertTrue(highest > 0.5f && player.z() < -1f, "over the low rock");

        Physics tall = new Physics();
        tall.addRock(new Rock(0f, -10f, 2.47f, 1.95f, -0.78f));
        tall.addCrate(new Crate(0f, 10f, 3f, 3f, 0.4f, true));
        player.setPhysics(tall);
        highest = 0f;
        Controls c = new Controls();
        c.moveZ = 1;
        player.placeAt(0f, 14f, 0f);
        for (int i = 0; i < 40; i++) player.update(DT, c, null);
        // The 0.4-high fixed box at z = 10 is stepped onto within 40 ticks from z = 14.
        assertEquals(0.4f, player.y(), 1e-6f, "on the box");
        for (int i = 0; i < 300; i++) player.update(DT, c, null);
        // The tall rock stops the player at z = -10 + 2.47 * 0.7 + RADIUS, where 2.47 * 0.7 =
        // 1.729.
        assertEquals(-10f + 2.47f * 0.7f + Player.RADIUS, player.z(), 0.01f);
    }
}
