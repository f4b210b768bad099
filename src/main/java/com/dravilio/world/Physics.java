package com.dravilio.world;

import com.dravilio.math.MathUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The physics context for one world: every collidable thing (trees, rocks, crates) plus crate dynamics.
 *
 * <p>Crates collide as axis-aligned boxes: pushing moves them in X/Z, and a push can chain into the crates
 * behind, up to a fixed depth. Trees and rocks are immovable, so a crate jammed against one stops flush.
 */
public final class Physics {

    public static final float STEP_UP  = 0.45f;  // height an agent can step onto
    private static final float PUSH     = 0.75f;  // how far a push shifts a crate per move step
    private static final float PUSH_SPEED = 0.9f; // share of the mover's speed into the crate that it picks up
    private static final float CHAIN_TRANSFER = 0.8f; // chained crates inherit most of the pusher's velocity

    private static final float FRICTION   = 5f;    // 1/s exponential slowdown for sliding crates
    private static final float REST_SPEED = 0.1f;  // units/s — slower than this and a crate settles
    private static final int   ITERATIONS = 3;
    /** Depth cap on a recursive push chain, so a long concertina can't recurse without bound. */
    private static final int   MAX_CHAIN = 2;

    private final Colliders trees = new Colliders();
    private final List<Rock>  rocks  = new ArrayList<>();
    private final List<Crate> crates = new ArrayList<>();
    /**
     * Shared scratch for every collider query. moveCrate overwrites it and recurses, so callers
     * must read tmp before the next call. One Physics instance can't be used from two threads at
     * once.
     */
    private final float[] tmp = new float[2];

    public Circle addTree(float x, float z, float r) { return trees.addCircle(x, z, r); }
    public void   addRock(Rock r)   { rocks.add(r); }
    public void   addCrate(Crate c) { crates.add(c); }

    /** Removes a previously added obstacle (by the handle it registered as) — used when a world object is smashed. */
    public boolean remove(Object collider) {
        if (collider instanceof Circle c) return trees.remove(c);
        if (collider instanceof Rock r)   return rocks.remove(r);
        if (collider instanceof Crate c)  return crates.remove(c);
        return false;
    }

    public Colliders trees() { return trees; }
    public List<Rock> rocks() { return rocks; }
    public List<Crate> crates() { return crates; }

    /** Highest walkable surface at (x,z) for an agent of radius {@code r}: a rock, or a crate whose footprint (widened by half of {@code r}) covers the point, else 0. */
    public float groundAt(float x, float z, float r) {
        float g = 0f;
        for (int i = 0; i < rocks.size(); i++) g = Math.max(g, rocks.get(i).heightAt(x, z));
        // The crate footprint is widened by half the agent radius. For r = 0.6 an agent counts as
        // on the crate up to 0.3 past its edge.
        float e = r * 0.5f;
        for (int i = 0; i < crates.size(); i++) {
            Crate c = crates.get(i);
            if (x >= c.minX() - e && x <= c.maxX() + e && z >= c.minZ() - e && z <= c.maxZ() + e) g = Math.max(g, c.top());
        }
        return g;
    }

    // ---- movement resolution -------------------------------------------------------------------------------

    /**
     * Resolves a move for an agent standing at feet height {@code feetY}, radius {@code r}, from
     * (px,pz) toward (nx,nz). Trees always block; rocks and crates stop blocking once the feet are within
     * {@link #STEP_UP} of their top. {@code velX/Z} (units/sec) is only used to give a pushed crate momentum.
     * Writes the accepted (x,z) into {@code out} (length-2) and moves crates.
     */
    public void move(float px, float pz, float feetY, float nx, float nz, float r,
                     float velX, float velZ, float[] out) {
        // Trees go first and ignore feet height, so no step-up ever lets an agent pass through
        // one.
        if (trees.resolve(nx, nz, r, tmp)) { nx = tmp[0]; nz = tmp[1]; }

        for (int i = 0; i < rocks.size(); i++) {
            Rock rk = rocks.get(i);
            // With feet at 0, a rim at 0.4 is climbable (0 + 0.45 >= 0.4) and stops blocking. A
            // rim at 0.5 still blocks.
            if (feetY + STEP_UP >= rk.rimHeight()) continue;            // climbing
            if (Colliders.pushOutOfCircle(nx, nz, r, rk.x(), rk.z(), rk.blockRadius(), tmp)) {
                nx += tmp[0]; nz += tmp[1];
            }
        }

        for (int i = 0; i < crates.size(); i++) {
            Crate c = crates.get(i);
            if (feetY + STEP_UP >= c.top()) continue;                   // standing on it
            if (!Colliders.pushOutOfBox(nx, nz, r, c.minX(), c.minZ(), c.maxX(), c.maxZ(), tmp)) continue;

            // Pushing the crate: it picks up the part of the mover's velocity heading into it, so it keeps
            // sliding after release; a mover heading away gives it none.
            float len = (float) Math.sqrt(tmp[0] * tmp[0] + tmp[1] * tmp[1]);
            // A zero-length push-out has no direction, so the crate's velocity is left unchanged.
            if (len > 1e-6f) {
                // tmp points from the crate out toward the mover. Negating it gives the direction
                // into the crate.
                float ux = -tmp[0] / len, uz = -tmp[1] / len;           // direction into the crate
                // Moving at (2,0) straight into a crate gives d = 2 * 0.9 = 1.8. Moving sideways
                // or away gives 0.
                float d = Math.max(0f, velX * ux + velZ * uz) * PUSH_SPEED; // speed into it
                c.setVelocity(ux * d, uz * d);
            }

            // Push (recursively chaining into crates behind it), move.
            moveCrate(c, c.x() - tmp[0] * PUSH, c.z() - tmp[1] * PUSH, 0);

            // Cancel whatever penetration remains (a fixed wall, the bounds, or a crate that wouldn't give).
            if (Colliders.pushOutOfBox(nx, nz, r, c.minX(), c.minZ(), c.maxX(), c.maxZ(), tmp)) { nx += tmp[0]; nz += tmp[1]; }
        }

        out[0] = nx;
        out[1] = nz;
    }

    // ---- crate dynamics ------------------------------------------------------------------------------------

    /** Slides crates by velocity, decays it with friction, and settles stopped crates. */
    public void step(float dt) {
        // Exponential decay doesn't depend on the step size. Over 1 s speed drops by e^-5 (about
        // 0.0067) at any frame rate. At 1/60 s each step keeps about 0.92.
        float damp = (float) Math.exp(-FRICTION * dt);
        for (int i = 0; i < crates.size(); i++) {
            Crate c = crates.get(i);
            float vx = c.vx(), vz = c.vz();
            // Squared speeds are compared to avoid a sqrt. Fixed and resting crates get velocity
            // zeroed so they stay settled.
            if (c.fixed() || (vx * vx + vz * vz) < REST_SPEED * REST_SPEED) { c.setVelocity(0f, 0f); continue; }
            float bx = c.x(), bz = c.z();
            moveCrate(c, bx + vx * dt, bz + vz * dt, 0);
            // Derive velocity from the actual displacement so it decays on collision instead of bouncing off.
            float ax = (c.x() - bx) / dt, az = (c.z() - bz) / dt;
            c.setVelocity(ax * damp, az * damp);
        }
    }

    /**
     * Moves a crate toward (wantX,wantZ), clamped to the arena bounds (±50), then resolves overlaps with
     * trees, rocks and the other crates. An overlapped crate is pushed along by the overlap (recursively, up
     * to {@link #MAX_CHAIN} deep) and this crate backs off whatever it refused to give.
     * Resolution is iterated so a crate jammed into a dead corner settles without jittering.
     */
    void moveCrate(Crate c, float wantX, float wantZ, int depth) {
        if (c.fixed()) return; // anchored — never moves
        float hw = c.width() / 2f, hd = c.depth() / 2f;
        // The clamp keeps the whole footprint inside ±50. A crate 2 wide has its centre limited to
        // [-49, 49].
        float x = MathUtil.clamp(wantX, -Arena.HALF + hw, Arena.HALF - hw);
        float z = MathUtil.clamp(wantZ, -Arena.HALF + hd, Arena.HALF - hd);

        for (int it = 0; it < ITERATIONS; it++) {
            boolean any = false;
            // pushOutOfBox returns the circle's push-out from the box. The box is the one that
            // moves here, so the vector is subtracted.
            for (int i = 0; i < trees.circleCount(); i++) if (Colliders.pushOutOfBox(trees.circleX(i), trees.circleZ(i), trees.circleRadius(i), x - hw, z - hd, x + hw, z + hd, tmp)) { x -= tmp[0]; z -= tmp[1]; any = true; }
            for (int i = 0; i < rocks.size(); i++) { Rock rk = rocks.get(i); if (Colliders.pushOutOfBox(rk.x(), rk.z(), rk.blockRadius(), x - hw, z - hd, x + hw, z + hd, tmp)) { x -= tmp[0]; z -= tmp[1]; any = true; } }
            for (int i = 0; i < crates.size(); i++) {
                Crate o = crates.get(i);
                if (o == c) continue;
                // Penetration on each axis is the smaller of the two side overlaps. Either one
                // being <= 0 means the boxes are apart.
                float overlapX = Math.min((x + hw) - o.minX(), o.maxX() - (x - hw));
                float overlapZ = Math.min((z + hd) - o.minZ(), o.maxZ() - (z - hd));
                if (overlapX <= 0 || overlapZ <= 0) continue; // no overlap
                any = true;
                float px = 0f, pz = 0f;
                // Separate along the shallower axis, pushing the other crate away from this one.
                if (overlapX < overlapZ) px = x < o.x() ? overlapX : -overlapX;
                else pz = z < o.z() ? overlapZ : -overlapZ;
                // Depth 0 pushes depth 1, which pushes depth 2. A crate reached at MAX_CHAIN and a
                // fixed crate never move, so all the overlap comes back to the pusher.
                if (depth < MAX_CHAIN && !o.fixed()) {                  // push it along by the overlap
                    float oldX = o.x(), oldZ = o.z();
                    moveCrate(o, oldX + px, oldZ + pz, depth + 1);
                    float mx = o.x() - oldX, mz = o.z() - oldZ;         // how far it actually moved
                    // The neighbour inherits the pusher's current velocity, not the distance it
                    // was shoved.
                    if (mx != 0f || mz != 0f) o.setVelocity(c.vx() * CHAIN_TRANSFER, c.vz() * CHAIN_TRANSFER);
                    // If the neighbour moved the full overlap, px and pz become 0 and this crate
                    // keeps its position.
                    px -= mx; pz -= mz;                                 // only back off what it refused
                }
                x -= px; z -= pz;                                       // back off the remaining overlap
            }
            // Back-offs can carry the crate past the arena edge, so it is clamped again after
            // every pass.
            x = MathUtil.clamp(x, -Arena.HALF + hw, Arena.HALF - hw);
            z = MathUtil.clamp(z, -Arena.HALF + hd, Arena.HALF - hd);
            // ITERATIONS caps the passes. A pass with no contact ends the loop early.
            if (!any) break;
        }
        // The position is committed only here, so crates pushed during resolution see this crate
        // at its old spot.
        c.set(x, z);
    }
}
