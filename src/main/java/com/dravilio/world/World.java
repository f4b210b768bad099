package com.dravilio.world;

import com.dravilio.audio.AudioEngine;
import com.dravilio.player.Puncher;
import com.dravilio.render.DayCycle;
import com.dravilio.render.MeshBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the simulation state: physics, props, movable crates, loot, fragments and the
 * day clock. The baked landscape mesh can be handed over once via {@link #takeLand()}.
 *
 * Collaborators are injected, not singletons: {@link Props} tells {@link Arena} what
 * to generate, and {@link Fragments} is what destruction sprays.
 */
public final class World implements Puncher.Targets {

    /** Receives notifications about hits and destroyed props. */
    public interface Listener {
        void hit(Prop prop);
        void destroyed(Prop prop);
    }

    private final Physics physics = new Physics();
    private final List<Prop> props = new ArrayList<>();
    /**
     * Callers get this view, so they cannot add or remove entries and shift the positions that
     * serve as prop ids.
     */
    private final List<Prop> readOnlyProps = Collections.unmodifiableList(props);
    private final List<Crate> movable = new ArrayList<>();
    private final Loot loot = new Loot();
    private final DayCycle day;
    private final Fragments fragments;
    private MeshBuilder land;
    private Listener listener;

    private World(float startHour, Fragments fragments) {
        this.day = new DayCycle(startHour);
        this.fragments = fragments;
    }

    /**
     * Lays out the arena: bakes the landscape mesh (held until {@link #takeLand()}),
     * and populates prop, physics and crate registries.
     */
    public static World create(Props factory, float startHour, Fragments fragments) {
        World w = new World(startHour, fragments);
        w.land = new MeshBuilder(1 << 17);
        Arena.generate(w.land, factory, w.physics, w.props);
        // Give every prop its registry index and collect the crates that can move.
        for (int i = 0; i < w.props.size(); i++) {
            Prop p = w.props.get(i);
            // The id equals the list index, so prop(id) and restoreProp(index) reach the same
            // prop.
            p.setId(i);
            // Fixed crates are left out, so movable indices count only movable crates. Snapshots
            // rely on generation producing the same order.
            if (p.collider() instanceof Crate c && !c.fixed()) w.movable.add(c);
        }
        return w;
    }

    public void setListener(Listener listener) { this.listener = listener; }

    /** Hands over the baked landscape mesh exactly once, for the renderer to upload. */
    MeshBuilder takeLand() {
        MeshBuilder mb = land;
        // Cleared so that a second call returns null and the world keeps no reference to the mesh.
        land = null;
        return mb;
    }

    /** One tick of world logic: prop animation, rigid-body physics, loot, fragments and
     *  the day clock. */
    public void step(float dt, List<? extends Loot.Collector> collectors) {
        // Props animate before the physics step, so physics sees this tick's prop state.
        for (int i = 0; i < props.size(); i++) props.get(i).update(dt);
        physics.step(dt);
        loot.update(dt, collectors);
        // The world may have been created without fragments.
        if (fragments != null) fragments.update(dt);
        day.advance(dt);
    }

    @Override
    public Prop findTarget(float ox, float oz, float dx, float dz, float reach) {
        return Arena.findTarget(props, ox, oz, dx, dz, reach);
    }

    @Override
    public void struck(Prop prop) {
        if (listener != null) listener.hit(prop);
    }

    /** Targets callback: break a prop and play the smash. */
    @Override
    public void destroy(Prop prop, Fragments unused, AudioEngine audio) {
        // The passed Fragments is ignored; the cascade uses the world's own.
        destroy(prop);
        if (audio != null) audio.crack();
    }

    /** Breaks a prop: the prop → collider → loot → fragments cascade in one place, then
     *  a single listener notification. */
    public void destroy(Prop prop) {
        // This guard makes repeat calls do nothing, with no second cascade or notification.
        if (prop.destroyed()) return;
        Arena.destroy(prop, physics, fragments, loot);
        if (listener != null) listener.destroyed(prop);
    }

    /** The cascade without loot or listener notification. */
    public void destroyQuietly(Prop prop) {
        // Passing null for loot means nothing drops.
        if (!prop.destroyed()) Arena.destroy(prop, physics, fragments, null);
    }

    /**
     * Restores one prop from a snapshot: a destroyed prop's collider is removed,
     * a living one gets its damage back.
     */
    public void restoreProp(int index, float damage, boolean destroyed) {
        // An index out of range throws here, unlike placeCrate.
        Prop p = props.get(index);
        if (destroyed) {
            // This only marks the prop and removes its collider, with no fragments, loot or
            // listener call. The damage argument is unused in this branch.
            if (!p.destroyed()) { p.markDestroyed(); physics.remove(p.collider()); }
        } else p.restoreDamage(damage);
    }

    /** The movable crates, in prop registration order; the index identifies a crate. */
    public List<Crate> movableCrates() { return movable; }

    /** Snapshot restore: lands a crate at a pose with its velocity. Out-of-range indices
     *  are ignored. */
    public void placeCrate(int index, float x, float z, float vx, float vz) {
        if (index < 0 || index >= movable.size()) return;
        Crate c = movable.get(index);
        c.set(x, z);
        c.setVelocity(vx, vz);
    }

    public Physics physics() { return physics; }
    public List<Prop> props() { return readOnlyProps; }
    public Prop prop(int index) { return index >= 0 && index < props.size() ? props.get(index) : null; }
    public Loot loot() { return loot; }
    public DayCycle day() { return day; }
    public Fragments fragments() { return fragments; }
}
