package com.dravilio.world;

import com.dravilio.math.Mat4;
import com.dravilio.player.Inventory;

import java.util.List;
import java.util.Random;

/**
 * Everything lying on the ground that is waiting to be picked up: the haul
 * scattered when a prop comes down, and items tossed away.
 *
 * <p>Each live piece falls, bounces, settles, bobs, and is collected once a
 * collector comes within {@link #COLLECT_RADIUS}. {@link #update} takes any
 * number of {@link Collector}s; the nearest one within reach pulls the piece
 * in.
 *
 * <p>Pure simulation over preallocated arrays, like {@link Fragments}: zero
 * garbage per frame. Every piece carries an id; pieces can also be placed with
 * an id assigned elsewhere, and a {@link Listener} sees pieces come and go.
 */
public final class Loot {

    /** Most loose pieces tracked at once; past that the oldest is forgotten. */
    public static final int MAX = 256;
    /** Pull radius, in world units - from here a piece begins to home in on a collector. */
    public static final float MAGNET_RADIUS = 3.2f;
    /** Collect radius, in world units - inside it the piece is gone. */
    public static final float COLLECT_RADIUS = 0.9f;
    /** Seconds a tossed piece must wait before it can be collected, so a toss is not picked up the instant it leaves your hand. */
    public static final float TOSS_DELAY = 1.4f;
    /** The wait a felled prop's scatter gets before it can be collected. */
    public static final float SPAWN_DELAY = 0.6f;

    /**
     * Same gravity as Fragments, so debris and loot fall alike.
     */
    private static final float GRAVITY = -18f;
    /** Acceleration towards a collector once a piece is in its magnet ring. */
    private static final float PULL = 34f;
    private static final float MAX_PULL_SPEED = 10f;
    /** Beyond this height difference a piece is not reachable from that collector. */
    private static final float REACH_HEIGHT = 3.0f;

    /** A thing that can gather {@link Loot}. */
    public interface Collector {
        float x();

        /** Standing height - a piece is only reachable from roughly the same height. */
        float y();

        float z();

        /**
         * Offered a piece of {@code item}.
         *
         * @return {@code true} if it was accepted; otherwise the piece stays
         *         on the ground.
         */
        boolean collect(Item item);
    }

    /** Sees every piece come and go, with its id. */
    public interface Listener {
        void added(Loot loot, int index);

        void removed(int lootId);
    }

    /**
     * Cached once, because values() returns a new array on every call. It is indexed by ordinal.
     */
    private static final Item[] ITEMS = Item.values();

    private final Item[] item = new Item[MAX];
    private final int[] id = new int[MAX];
    private final float[] x = new float[MAX];
    private final float[] y = new float[MAX];
    private final float[] z = new float[MAX];
    private final float[] vx = new float[MAX];
    private final float[] vy = new float[MAX];
    private final float[] vz = new float[MAX];
    private final float[] spin = new float[MAX];
    private final float[] age = new float[MAX];
    private final float[] delay = new float[MAX];

    /** Pieces collected and not yet read back, per item - see {@link #consumePicked}. */
    private final int[] picked = new int[ITEMS.length];

    private final Random rng = new Random(17);
    private final SingleCollector single = new SingleCollector();
    /**
     * One reused collector and list, so the single-player update allocates nothing per frame.
     */
    private final List<Collector> singleList = List.of(single);

    private Listener listener;
    /**
     * Ids start at 1. Any id installed through place pushes this above itself.
     */
    private int nextId = 1;
    private int count;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Pours the haul of a felled prop onto the ground at its foot: one to
     * three pieces of the prop's drop, sprayed outwards.
     *
     * @return how many pieces were put down
     */
    public int spawnDrops(Prop prop) {
        Item kind = Item.dropOf(prop.kind());
        // Always 1 to 3 pieces.
        int n = 1 + rng.nextInt(3);
        for (int i = 0; i < n; i++) {
            double theta = rng.nextFloat() * Math.PI * 2.0;
            float outward = 0.5f + rng.nextFloat() * 0.8f;
            float ring = rng.nextFloat() * 0.35f;
            add(-1,
                    kind,
                    prop.x() + (float) Math.cos(theta) * ring,
                    0.5f + rng.nextFloat() * Math.min(1f, prop.height() * 0.4f),
                    prop.z() + (float) Math.sin(theta) * ring,
                    (float) Math.cos(theta) * outward,
                    3.2f + rng.nextFloat() * 1.4f,
                    (float) Math.sin(theta) * outward,
                    SPAWN_DELAY
            );
        }
        return n;
    }

    /**
     * Throws a piece out from the origin along a slightly jittered direction.
     * It is collectable after {@link #TOSS_DELAY}, so you cannot pick straight
     * back up what you just threw.
     */
    public void toss(Item kind, float originX, float originY, float originZ, float dirX, float dirZ) {
        // Rotates the direction by up to 0.3 radians either way. Lines 391 and 392 are a 2D
        // rotation, so the direction's length is unchanged.
        double jitter = (rng.nextFloat() - 0.5f) * 0.6;
        float jx = dirX * (float) Math.cos(jitter) - dirZ * (float) Math.sin(jitter);
        float jz = dirX * (float) Math.sin(jitter) + dirZ * (float) Math.cos(jitter);
        float speed = 4.2f + rng.nextFloat() * 1.6f;
        add(-1,
                kind,
                originX,
                originY,
                originZ,
                jx * speed,
                2.6f + rng.nextFloat() * 1f,
                jz * speed,
                TOSS_DELAY
        );
    }

    /**
     * Installs a piece with an id assigned elsewhere and the given position,
     * velocity and pickup delay. Later generated ids are kept above it.
     */
    public void place(int lootId, Item kind, float px, float py, float pz, float pvx, float pvy, float pvz, float delay) {
        // A negative lootId makes add generate a fresh id instead.
        nextId = Math.max(nextId, lootId + 1);
        add(lootId, kind, px, py, pz, pvx, pvy, pvz, delay);
    }

    private int add(int forcedId, Item kind, float px, float py, float pz, float pvx, float pvy, float pvz, float delay) {
        // When full, the piece with the greatest age is evicted, and the lowest index wins ties.
        // The listener sees that removal before the new piece is added.
        if (count >= MAX) {
            // Full: drop the oldest piece to make room.
            int oldest = 0;
            for (int i = 1; i < MAX; i++) {
                if (age[i] > age[oldest]) {
                    oldest = i;
                }
            }
            remove(oldest);
        }
        int i = count++;
        item[i] = kind;
        id[i] = forcedId >= 0 ? forcedId : nextId++;
        x[i] = px;
        y[i] = py;
        z[i] = pz;
        vx[i] = pvx;
        vy[i] = pvy;
        vz[i] = pvz;
        spin[i] = rng.nextFloat() * 6.28f;
        age[i] = 0f;
        this.delay[i] = delay;
        // The index passed is only good until the next removal, because swap-remove moves pieces.
        if (listener != null) {
            listener.added(this, i);
        }
        return i;
    }

    /** Single-collector convenience for {@link #update(float, List)}. */
    public void update(float dt, float playerX, float playerY, float playerZ, Inventory inventory) {
        // The shared SingleCollector is overwritten on every call. With a null inventory, pieces
        // still home in but are never collected.
        single.x = playerX;
        single.y = playerY;
        single.z = playerZ;
        single.inventory = inventory;
        update(dt, singleList);
    }

    /**
     * Advances every piece one step. Once its delay has passed, each piece is
     * pulled towards the nearest collector within {@link #MAGNET_RADIUS} and
     * within reach in height, and is offered to it once inside
     * {@link #COLLECT_RADIUS}. Pieces with no collector just fall.
     */
    public void update(float dt, List<? extends Collector> collectors) {
        for (int i = 0; i < count; i++) {
            age[i] += dt;
            Collector collector = null;
            // Starting at MAGNET_RADIUS means only collectors strictly inside it can be chosen.
            float nearest = MAGNET_RADIUS;
            // Until the delay has passed no collector is chosen, and the piece only falls.
            if (age[i] >= delay[i]) {
                for (int c = 0; c < collectors.size(); c++) {
                    Collector candidate = collectors.get(c);
                    if (Math.abs(candidate.y() - y[i]) >= REACH_HEIGHT) {
                        continue;
                    }
                    float dx = candidate.x() - x[i];
                    float dz = candidate.z() - z[i];
                    // Horizontal distance only; height is gated separately above.
                    float d = (float) Math.sqrt(dx * dx + dz * dz);
                    if (d < nearest) {
                        nearest = d;
                        collector = candidate;
                    }
                }
            }
            // collect is only offered inside COLLECT_RADIUS. A refused piece stays and keeps being
            // pulled each frame.
            if (collector != null && nearest < COLLECT_RADIUS && collector.collect(item[i])) {
                picked[item[i].ordinal()]++;
                remove(i);
                // Step back because remove swapped the last piece into slot i.
                i--;
                continue;
            }
            if (collector != null) {
                // Accelerate towards the collector with a capped horizontal
                // speed, and ease vertically towards just above its feet.
                float dx = collector.x() - x[i];
                float dz = collector.z() - z[i];
                // dx and dz divided by the distance form a unit direction, so the acceleration is
                // PULL regardless of distance. The 0.001 floor guards against a zero distance.
                float pull = PULL * dt / Math.max(nearest, 0.001f);
                vx[i] += dx * pull;
                vz[i] += dz * pull;
                float speed = (float) Math.sqrt(vx[i] * vx[i] + vz[i] * vz[i]);
                if (speed > MAX_PULL_SPEED) {
                    vx[i] *= MAX_PULL_SPEED / speed;
                    vz[i] *= MAX_PULL_SPEED / speed;
                }
                // A damped spring towards 0.9 above the collector's feet replaces gravity while
                // the piece is pulled.
                vy[i] += ((collector.y() + 0.9f - y[i]) * 12f - vy[i] * 4f) * dt;
            } else {
                vy[i] += GRAVITY * dt;
            }
            x[i] += vx[i] * dt;
            y[i] += vy[i] * dt;
            z[i] += vz[i] * dt;
            if (y[i] < 0f) {
                y[i] = 0f;
                // Impacts faster than 1.2 bounce back at 30%. Slower ones settle, so a piece comes
                // to rest instead of jittering.
                vy[i] = Math.abs(vy[i]) > 1.2f ? -vy[i] * 0.30f : 0f;
                vx[i] *= 0.6f;
                vz[i] *= 0.6f;
            }
            // Keep pieces inside the world's edge.
            float b = 49.5f;
            if (x[i] < -b || x[i] > b) {
                x[i] = Math.max(-b, Math.min(b, x[i]));
                vx[i] = -vx[i] * 0.4f;
            }
            if (z[i] < -b || z[i] > b) {
                z[i] = Math.max(-b, Math.min(b, z[i]));
                vz[i] = -vz[i] * 0.4f;
            }
        }
    }

    /** Removes a piece by id; {@code false} if there is none. */
    public boolean removeId(int lootId) {
        // Linear scan over live pieces.
        int i = indexOf(lootId);
        if (i < 0) {
            return false;
        }
        remove(i);
        return true;
    }

    /** Index of the piece with {@code lootId}, or {@code -1}. */
    public int indexOf(int lootId) {
        for (int i = 0; i < count; i++) {
            if (id[i] == lootId) {
                return i;
            }
        }
        return -1;
    }

    private void remove(int i) {
        // The id is read before the slot is overwritten, so the listener gets the removed piece's
        // id rather than the moved one's.
        int gone = id[i];
        int last = --count;
        item[i] = item[last];
        id[i] = id[last];
        x[i] = x[last];
        y[i] = y[last];
        z[i] = z[last];
        vx[i] = vx[last];
        vy[i] = vy[last];
        vz[i] = vz[last];
        spin[i] = spin[last];
        age[i] = age[last];
        delay[i] = delay[last];
        // Clears the vacated slot's Item reference.
        item[last] = null;
        if (listener != null) {
            listener.removed(gone);
        }
    }

    /** The pieces of {@code item} collected since this was last called. */
    public int consumePicked(Item item) {
        // Reading the count resets it to zero, so each collection is reported once.
        int n = picked[item.ordinal()];
        picked[item.ordinal()] = 0;
        return n;
    }

    public int count() {
        return count;
    }

    public Item item(int i) {
        return item[i];
    }

    public int id(int i) {
        return id[i];
    }

    public float x(int i) {
        return x[i];
    }

    public float y(int i) {
        return y[i];
    }

    public float z(int i) {
        return z[i];
    }

    public float vx(int i) {
        return vx[i];
    }

    public float vy(int i) {
        return vy[i];
    }

    public float vz(int i) {
        return vz[i];
    }

    /** Seconds remaining before {@code i} can be collected - zero once it is. */
    public float delayLeft(int i) {
        return Math.max(0f, delay[i] - age[i]);
    }

    /**
     * Writes a piece's model matrix into {@code out} - a spin about its own
     * up axis and a small bob above the ground. The bob is phased by the
     * piece's own spin so a scatter of drops does not bounce in step.
     */
    public Mat4 model(int i, Mat4 out, Mat4 tmp) {
        // The bob ranges between 0.06 and 0.18 above the piece's height.
        float bob = 0.12f + 0.06f * (float) Math.sin(age[i] * 3.0 + spin[i]);
        out.translation(x[i], y[i] + bob, z[i]);
        // The piece turns at 1.4 rad/s, starting from its own random phase.
        Mat4.rotationY(age[i] * 1.4f + spin[i], tmp);
        return Mat4.mul(out, tmp, out);
    }

    private static final class SingleCollector implements Collector {
        float x;
        float y;
        float z;
        Inventory inventory;

        @Override
        public float x() {
            return x;
        }

        @Override
        public float y() {
            return y;
        }

        @Override
        public float z() {
            return z;
        }

        @Override
        public boolean collect(Item item) {
            // With no inventory the piece is refused and stays on the ground.
            if (inventory == null) {
                return false;
            }
            inventory.add(item, 1);
            return true;
        }
    }
}
