package com.dravilio.world;

import com.dravilio.audio.AudioEngine;
import com.dravilio.math.MathUtil;
import com.dravilio.player.Puncher;
import com.dravilio.render.Mesh;
import com.dravilio.render.MeshBuilder;

import java.util.List;

/**
 * The arena world: a square floor with a lake, ringed by a boundary wall and
 * scattered with {@linkplain Prop props} and the colliders that block movement.
 *
 * <p>It holds:
 * <ul>
 *   <li>a single static {@link Mesh} for the land,</li>
 *   <li>a {@link Mesh} for the lake water,</li>
 *   <li>the props, each with its own uploaded mesh, and</li>
 *   <li>the {@link Physics} each prop's collider registers into.</li>
 * </ul>
 *
 * <p>{@link #generate} builds the world into a {@link MeshBuilder} + output list and
 * is GL free, so the layout and collidability can be unit tested without a context.
 */
public final class Arena implements Puncher.Targets {

    /** Full side length of the square arena floor. */
    public static final float SIZE   = 100f;
    /** Half of {@link #SIZE}; building code works in centred coordinates. */
    public static final float HALF   = SIZE / 2f;
    /** Floor height. */
    public static final float FLOOR  = 0f;
    /** Height of the boundary wall. */
    public static final float WALL_HEIGHT = 2.5f;
    /** Thickness of the boundary wall. */
    public static final float WALL_THICKNESS = 1f;
    /** Crate colour. */
    public static final float CRATE_R = 0.76f;
    public static final float CRATE_G = 0.54f;
    public static final float CRATE_B = 0.32f;

    private static final float TILE = 2f;
    /** How close the player may get to the wall face. */
    private static final float PLAYER_MARGIN = 1.2f;
    /** Inflation of a prop's footprint for the puncher's hit test. */
    private static final float PUNCH_MARGIN = 0.35f;

    /**
     * The lake: an oval off-centre, rotated off the axes. The same centre + basin
     * shape are read by {@link #basinDepth} (geometry) and {@link #generateWater}.
     */
    static final float   LAKE_X        = -22f;
    static final float   LAKE_Z        = -18f;
    static final float   LAKE_RX       = 14f;   // semi-axis, local X (pre-rotation)
    static final float   LAKE_RZ       = 9f;    // semi-axis, local Z
    static final float   LAKE_ROTATION = 0.45f; // sprawling, off-axis
    static final float   LAKE_DEPTH    = 0.9f;  // basin drop at the lake centre
    /** The lake surface height, just under the floor. */
    public static final float   WATER_LEVEL = -0.08f;

    private final Mesh mesh;
    private final Mesh water;
    private final int triangles;
    private final Physics physics;
    private final List<Prop> props;
    private final Loot loot;

    private Arena(Mesh mesh, Mesh water, int triangles, Physics physics, List<Prop> props, Loot loot) {
        this.mesh = mesh;
        this.water = water;
        this.triangles = triangles;
        this.physics = physics;
        this.props = props;
        this.loot = loot;
    }

    /** Builds the arena mesh and returns a ready-to-render world. Call with a GL context bound. */
    public static Arena build(Props propsFactory) {
        return build(World.create(propsFactory, 9.5f, new Fragments()));
    }

    /** Renders a pre-generated {@link World}: its land, the lake water and its props. */
    public static Arena build(World world) {
        MeshBuilder mb = world.takeLand();
        Mesh land = mb.build();
        // Read the count before clear, because the same builder is reused for the water.
        int triangles = mb.triangleCount();
        mb.clear();
        generateWater(mb);
        Mesh water = mb.build();
        // Props keep their own copied geometry from generate, so each one uploads separately here.
        for (Prop p : world.props()) p.upload();
        return new Arena(land, water, triangles, world.physics(), world.props(), world.loot());
    }

    /**
     * Generates the whole static world: floor, wall, props and their colliders.
     * Pure (no GL, no RNG) so it is safe and fast to run in unit tests.
     */
    public static void generate(MeshBuilder mb, Props props, Physics physics, List<Prop> out) {
        floor(mb);
        walls(mb, props);

        // A staging buffer for each prop's local mesh; Prop copies out of it, so we
        // clear and reuse one pre-sized builder.
        MeshBuilder scratch = new MeshBuilder(8 * 1024);

        // Every prop helper clears the scratch builder before drawing, because Prop copies
        // whatever the builder holds.
        crate(scratch, props, physics, out, -6f, -6f, 2.0f);
        crate(scratch, props, physics, out, 12f, 3f, 2.6f);
        tree(scratch, props, physics, out, 6f, -8f, 0.60f, 0.30f);
        tree(scratch, props, physics, out, -12f, 4f, 0.80f, 0.80f);
        tree(scratch, props, physics, out, 26f, -24f, 0.90f, 0.10f);
        tree(scratch, props, physics, out, -32f, 22f, 0.50f, 0.40f);
        tree(scratch, props, physics, out, 30f, 28f, 0.70f, 0.90f);
        tree(scratch, props, physics, out, -8f, -38f, 0.85f, 0.75f);

        rock(scratch, props, physics, out, 2f, 2f, 0.35f, 0.70f);
        rock(scratch, props, physics, out, 9f, 8f, 1.00f, 0.20f);
        rock(scratch, props, physics, out, -30f, -2f, 0.60f, 0.50f);
        rock(scratch, props, physics, out, 18f, 30f, 0.80f, 0.85f);
        rock(scratch, props, physics, out, -8f, -24f, 0.45f, 0.30f);
        rock(scratch, props, physics, out, -36f, -12f, 0.70f, 0.60f);
        bush(scratch, props, physics, out, -4f, 10f, 0.50f, 0.20f);
        bush(scratch, props, physics, out, 16f, 12f, 0.80f, 0.70f);
        bush(scratch, props, physics, out, -16f, -4f, 0.60f, 0.40f);
        bush(scratch, props, physics, out, 24f, -8f, 0.40f, 0.90f);
        bush(scratch, props, physics, out, -34f, 8f, 0.70f, 0.10f);
        stump(scratch, props, physics, out, 14f, -16f, 0.30f);
        stump(scratch, props, physics, out, -26f, 30f, 0.80f);
        log(scratch, props, physics, out, -14f, 14f, 4.2f, 0.42f, 0.0f);
        log(scratch, props, physics, out, 22f, 18f, 3.6f, 0.38f, 1.5707964f);
    }

    /**
     * The lake surface: a flat quad per grid cell at {@link #WATER_LEVEL}. Only cells
     * with at least one corner inside the sunken basin get water. GL free.
     */
    static void generateWater(MeshBuilder mb) {
        // 50 tiles of TILE 2 cover the full SIZE 100, from -HALF to +HALF, matching the floor's 51
        // corner samples.
        int grid = 50;
        float r = 0.22f, g = 0.44f, b = 0.60f;
        for (int j = 0; j < grid; j++) {
            for (int i = 0; i < grid; i++) {
                float x0 = -HALF + i * TILE;
                float x1 = x0 + TILE;
                float z0 = -HALF + j * TILE;
                float z1 = z0 + TILE;
                // basinDepth is exactly 0 outside the oval, so only cells touching the basin get
                // water. Where a cell reaches past the shore, the floor at height 0 sits above
                // WATER_LEVEL and hides the overhang.
                if (basinDepth(x0, z0) > 0f || basinDepth(x1, z0) > 0f
                        || basinDepth(x0, z1) > 0f || basinDepth(x1, z1) > 0f) {
                    mb.tri(x0, WATER_LEVEL, z0, x0, WATER_LEVEL, z1, x1, WATER_LEVEL, z0, r, g, b);
                    mb.tri(x1, WATER_LEVEL, z1, x1, WATER_LEVEL, z0, x0, WATER_LEVEL, z1, r, g, b);
                }
            }
        }
    }

    private static void crate(MeshBuilder mb, Props props, Physics physics, List<Prop> out,
                              float x, float z, float size) {
        Crate crate = new Crate(x, z, size);
        // The collider is registered at build time; destroy later removes this same object from
        // physics.
        physics.addCrate(crate);
        mb.clear();
        props.box(mb, 0f, 0f, 0f, size, size, size, CRATE_R, CRATE_G, CRATE_B);
        out.add(new Prop(Prop.Kind.CRATE, x, z, mb, crate));
    }

    private static void tree(MeshBuilder mb, Props props, Physics physics, List<Prop> out,
                             float x, float z, float size, float hueOffset) {
        mb.clear();
        props.tree(mb, 0f, 0f, 0f, size, hueOffset);
        out.add(new Prop(Prop.Kind.TREE, x, z, mb, physics.addTree(x, z, Props.treeRadius(size))));
    }

    private static void rock(MeshBuilder mb, Props props, Physics physics, List<Prop> out,
                             float x, float z, float size, float hueOffset) {
        mb.clear();
        props.rock(mb, 0f, 0f, 0f, size, hueOffset);
        float s = Props.rockSize(size);
        // Sizes come from Props.rockSize, so the collider follows the scaled mesh and not the raw
        // size argument.
        Rock rock = new Rock(x, z, s * 0.95f, s * 0.75f, FLOOR - s * 0.30f);
        physics.addRock(rock);
        out.add(new Prop(Prop.Kind.ROCK, x, z, mb, rock));
    }

    /** A bush: collides like a tree, with a circle of the bush's own radius. */
    private static void bush(MeshBuilder mb, Props props, Physics physics, List<Prop> out,
                             float x, float z, float size, float hueOffset) {
        mb.clear();
        props.bush(mb, 0f, 0f, 0f, size, hueOffset);
        out.add(new Prop(Prop.Kind.BUSH, x, z, mb, physics.addTree(x, z, Props.bushRadius(size))));
    }

    private static void stump(MeshBuilder mb, Props props, Physics physics, List<Prop> out,
                              float x, float z, float size) {
        mb.clear();
        props.stump(mb, 0f, 0f, 0f, size);
        // A stump always gets a 0.6 circle, whatever its size.
        out.add(new Prop(Prop.Kind.STUMP, x, z, mb, physics.addTree(x, z, Props.STUMP_RADIUS)));
    }

    private static void log(MeshBuilder mb, Props props, Physics physics, List<Prop> out,
                            float x, float z, float length, float radius, float yaw) {
        mb.clear();
        props.log(mb, 0f, 0f, 0f, length, radius, yaw, 0.40f, 0.29f, 0.19f);
        // The log lies along X or Z; an axis-aligned box of that footprint is a good
        // collider, and (being `fixed`) it can't be shoved — a real obstacle to route.
        boolean alongZ = Math.abs(Math.sin(yaw)) > 0.5;
        float w = alongZ ? radius * 2f : length;
        float d = alongZ ? length : radius * 2f;
        Crate box = new Crate(x, z, w, d, radius * 1.85f, true);
        physics.addCrate(box);
        out.add(new Prop(Prop.Kind.LOG, x, z, mb, box));
    }

    // -- Puncher.Targets ----------------------------------------------------

    /** Interface form: the first prop the punch reaches, via the shared {@link #findTarget}. */
    @Override
    public Prop findTarget(float px, float pz, float fx, float fz, float range) {
        return findTarget(props, px, pz, fx, fz, range);
    }

    /** Destroys a struck prop on the world's {@link #physics()}, then plays the crack sound. */
    @Override
    public void destroy(Prop prop, Fragments fragments, AudioEngine audio) {
        destroy(prop, physics, fragments, loot);
        if (audio != null) audio.crack();
    }

    /**
     * Finds the first {@link Prop} a punch reaches, or {@code null} for a miss.
     * Steps along the facing ray and tests each point against every prop's
     * footprint inflated by {@link #PUNCH_MARGIN}.
     */
    public static Prop findTarget(List<Prop> props, float px, float pz, float fx, float fz, float maxDist) {
        // The ray starts 0.4 ahead and steps by 0.3, so a maxDist under 0.4 always misses. At each
        // step the earliest prop in the list wins.
        for (float step = 0.4f; step <= maxDist; step += 0.3f) {
            float cx = px + fx * step;
            float cz = pz + fz * step;
            for (int i = 0; i < props.size(); i++) {
                Prop prop = props.get(i);
                if (prop.contains(cx, cz, PUNCH_MARGIN)) return prop;
            }
        }
        return null;
    }

    /** Test seam: destroy a prop against an explicit collision set and fragment pool. */
    public static void destroyForTest(Prop prop, Physics physics, Fragments fragments) {
        destroy(prop, physics, fragments, null);
    }

    /** Test seam: as above, but also spawns the struck prop's {@link Loot} drops. */
    public static void destroyForTest(Prop prop, Physics physics, Fragments fragments, Loot loot) {
        destroy(prop, physics, fragments, loot);
    }

    /** The live pickups spawned by destroyed props. */
    public Loot loot() { return loot; }

    /**
     * Destroys a prop: removes its collider so it can be walked through, and spawns
     * its {@link Fragments}. Idempotent, so a prop can never burst twice.
     * A non-null {@code loot} also spawns that prop's {@linkplain Loot drops}.
     */
    static void destroy(Prop prop, Physics physics, Fragments fragments, Loot loot) {
        // Marking before removal makes a repeated call return here, so fragments and loot spawn at
        // most once.
        if (prop.destroyed()) return;
        prop.markDestroyed();
        physics.remove(prop.collider());
        // fragments and loot may each be null; the collider is removed either way.
        if (fragments != null) fragments.spawn(prop);
        if (loot != null) loot.spawnDrops(prop);
    }

    // -- Lake bathymetry ----------------------------------------------------

    /**
     * Normalized elliptical distance from the lake centre: {@code 0} at the centre,
     * {@code 1} on the shoreline, {@code > 1} outside. Rotates world space into the
     * lake's local axes first so the basin is a rotated oval.
     */
    static float lakeRadius(float x, float z) {
        // Example: the point (-8, -18) lies 14 along world X, the length of LAKE_RX. After the
        // 0.45 rotation it gives lx ≈ 12.6 and lz ≈ -6.1, so r ≈ 1.13 and the point is outside the
        // shore.
        float dx = x - LAKE_X, dz = z - LAKE_Z;
        float cos = (float) Math.cos(LAKE_ROTATION), sin = (float) Math.sin(LAKE_ROTATION);
        float lx = dx * cos + dz * sin;
        float lz = -dx * sin + dz * cos;
        return (float) Math.sqrt((lx * lx) / (LAKE_RX * LAKE_RX) + (lz * lz) / (LAKE_RZ * LAKE_RZ));
    }

    /**
     * How far the lake floor drops below {@link #FLOOR} at {@code (x,z)}. Zero
     * outside the lake, easing down to {@link #LAKE_DEPTH} toward the centre.
     */
    static float basinDepth(float x, float z) {
        float r = lakeRadius(x, z);
        // Returning exactly 0 at the shore and beyond is what the water test's "> 0" relies on.
        if (r >= 1f) return 0f;
        // The argument is 0 at the shore (r = 1) and reaches 1 at r = 0.45, so the inner part of
        // the oval holds the full LAKE_DEPTH.
        return LAKE_DEPTH * MathUtil.smoothstep((1f - r) / 0.55f);
    }

    /**
     * Builds the floor as a heightfield of corner samples sunk into the lake basin,
     * with per-vertex ground colours. Each quad is two triangles.
     */
    private static void floor(MeshBuilder mb) {
        int grid = 51;
        float tile = TILE;
        float half = HALF;

        float[] colors = new float[grid * grid * 3];
        float[] heights = new float[grid * grid];
        for (int j = 0; j < grid; j++) {
            for (int i = 0; i < grid; i++) {
                float x = -half + i * tile, z = -half + j * tile;
                int k = j * grid + i;
                // Heights and colours are stored per corner, and neighbouring quads read the same
                // samples, so the surface has no cracks.
                heights[k] = FLOOR - basinDepth(x, z);
                groundColor(x, z, colors, k * 3);
            }
        }

        float[] c00 = new float[3], c10 = new float[3], c01 = new float[3], c11 = new float[3];
        // Capture the pushed verts and smooth their normals so the floor
        // shades as one smooth surface (the per-vertex colour is baked in, untouched).
        int start = mb.vertexCount();
        for (int j = 0; j < grid - 1; j++) {
            for (int i = 0; i < grid - 1; i++) {
                float x0 = -half + i * tile, x1 = x0 + tile;
                float z0 = -half + j * tile, z1 = z0 + tile;
                // k10 is the +X neighbour and k01 the +Z neighbour, one grid row of 51 further on.
                int k00 = j * grid + i, k10 = k00 + 1, k01 = k00 + grid, k11 = k01 + 1;
                System.arraycopy(colors, k00 * 3, c00, 0, 3);
                System.arraycopy(colors, k10 * 3, c10, 0, 3);
                System.arraycopy(colors, k01 * 3, c01, 0, 3);
                System.arraycopy(colors, k11 * 3, c11, 0, 3);
                mb.triColored(x0, heights[k00], z0, c00, x0, heights[k01], z1, c01, x1, heights[k10], z0, c10);
                mb.triColored(x1, heights[k11], z1, c11, x1, heights[k10], z0, c10, x0, heights[k01], z1, c01);
            }
        }
        mb.smoothNormals(start, mb.vertexCount());
    }

    /**
     * Writes the floor colour at {@code (x,z)} into {@code out[o..o+2]}: grassland
     * everywhere, blended toward a shore colour near the lake and to lakebed mud
     * in the basin. GL-free, so it is unit testable.
     */
    static void groundColor(float x, float z, float[] out, int o) {
        grassColor(x, z, out, o);
        float r = lakeRadius(x, z);
        // Shore weight is 0 for r ≥ 1.18 and full for r ≤ 0.83, so the tint starts just outside
        // the waterline.
        float shore = MathUtil.clamp01((1.18f - r) / 0.35f);
        // Mud is applied after the shore blend and wins inside the basin. It is full from 62.5% of
        // LAKE_DEPTH, since 1 / 1.6 = 0.625.
        float mud   = MathUtil.clamp01(basinDepth(x, z) / LAKE_DEPTH * 1.6f);
        out[o]     = MathUtil.lerp(MathUtil.lerp(out[o],     0.74f, shore), 0.42f, mud);
        out[o + 1] = MathUtil.lerp(MathUtil.lerp(out[o + 1], 0.68f, shore), 0.40f, mud);
        out[o + 2] = MathUtil.lerp(MathUtil.lerp(out[o + 2], 0.50f, shore), 0.31f, mud);
    }

    /** Grassland colour without the shore and mud blend: two noises for soft light
     *  patches and warmer patches. */
    static void grassColor(float x, float z, float[] out, int o) {
        // The weights 0.6 and 0.4 sum to 1, so light stays within the noise's -1..1 range, and k
        // stays within 0.93..1.07.
        float light = noise(x * 0.045f, z * 0.045f) * 0.6f + noise(x * 0.12f + 7f, z * 0.12f + 3f) * 0.4f;
        float warm  = noise(x * 0.03f + 50f, z * 0.03f - 20f);
        float k = 1f + 0.07f * light;
        out[o]     = (0.47f + 0.04f * warm) * k;   // light patches read brighter, dry warms
        out[o + 1] = (0.64f + 0.01f * warm) * k;
        out[o + 2] = (0.34f - 0.03f * warm) * k;
    }

    /** A smoothstepped hashed value-noise at {@code (x,y)}, in {@code -1..1}. */
    static float noise(float x, float y) {
        int ix = MathUtil.floor(x), iy = MathUtil.floor(y);
        float tx = MathUtil.smoothstep(x - ix), ty = MathUtil.smoothstep(y - iy);
        // Corners are hashed from integer cells, so adjacent cells share corner values and the
        // noise is continuous across cell borders.
        float a = Props.hash(0.5f, ix, iy)        * 2f - 1f;
        float b = Props.hash(0.5f, ix + 1, iy)    * 2f - 1f;
        float c = Props.hash(0.5f, ix, iy + 1)    * 2f - 1f;
        float d = Props.hash(0.5f, ix + 1, iy + 1) * 2f - 1f;
        return MathUtil.lerp(MathUtil.lerp(a, b, tx), MathUtil.lerp(c, d, tx), ty);
    }

    /** The four boundary walls, built as separate box segments of one colour. */
    private static void walls(MeshBuilder mb, Props props) {
        float t = WALL_THICKNESS;
        float y = FLOOR;
        float h = WALL_HEIGHT;
        // Long enough to overlap the corners so there are no gaps where they meet.
        float len = SIZE + t * 2f;
        // Centres sit at 50.5, so each wall's inner face lies exactly on ±HALF.
        float inset = HALF + t / 2f;
        float r = 0.68f, g = 0.65f, b = 0.60f;

        props.box(mb, 0f, y, -inset, len, h, t, r, g, b);   // north
        props.box(mb, 0f, y, inset, len, h, t, r, g, b);    // south
        props.box(mb, -inset, y, 0f, t, h, SIZE, r, g, b);  // west
        props.box(mb, inset, y, 0f, t, h, SIZE, r, g, b);   // east
    }

    /** Clamps a coordinate to the playable space inside the walls, keeping the player's margin. */
    public static float clampInside(float value) {
        // 50 - 1.2 = 48.8: the centre stays PLAYER_MARGIN clear of the inner wall face.
        float limit = HALF - PLAYER_MARGIN;
        return MathUtil.clamp(value, -limit, limit);
    }

    public Mesh mesh() {
        return mesh;
    }

    /** The lake water mesh. */
    public Mesh water() {
        return water;
    }

    public int triangleCount() {
        return triangles;
    }

    /** The world collision registry the player resolves against. */
    public Physics physics() {
        return physics;
    }

    public List<Prop> props() {
        return props;
    }

    public void dispose() {
        // Only props that have a mesh are disposed.
        for (Prop p : props) if (p.mesh() != null) p.mesh().dispose();
        water.dispose();
        mesh.dispose();
    }
}
