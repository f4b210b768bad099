package com.dravilio.server;

import com.dravilio.app.Log;
import com.dravilio.net.Wire;
import com.dravilio.player.Controls;
import com.dravilio.world.Crate;
import com.dravilio.world.Item;
import com.dravilio.world.Loot;
import com.dravilio.world.Prop;
import com.dravilio.world.Props;
import com.dravilio.world.World;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The authoritative server.
 *
 * <p>Everyone connected shares a single {@link World}: the same props, the same crates and the
 * same loot.
 *
 * <p><b>The tick.</b> The simulation runs at a fixed 60 Hz and always calls {@link World#step} with
 * exactly 1/60 seconds. If the server falls far behind, it does not try to catch up on the missed
 * ticks but continues from the current time.
 *
 * <p>Inputs are acknowledged back with their sequence number, so the client's reconciliation knows
 * which inputs are already included in the authoritative state.
 */
public final class GameServer implements World.Listener, Loot.Listener {

    public static final int TICK_RATE = 60;
    public static final float STEP = 1f / TICK_RATE;
    /** Send every {@code SNAPSHOT_EVERY} ticks - 20 times per second at the standard 60 Hz. */
    public static final int SNAPSHOT_EVERY = 3;
    public static final int MAX_PLAYERS = 32;

    /**
     * Used by Session, not in this class.
     */
    static final int MAX_QUEUED_INPUTS = 30;
    /** More queued inputs than this means the client is ahead - apply two per tick to catch up. */
    private static final int CATCH_UP_BACKLOG = 4;
    /** Minimum ticks between two relayed chat messages (two a second). */
    static final int CHAT_INTERVAL = 30;
    /** How often the roster is sent: once every two seconds. */
    static final int ROSTER_EVERY = TICK_RATE * 2;
    private static final float AUTOSAVE_SECONDS = 30f;
    private static final Item[] ITEMS = Item.values();

    private final int requestedPort;
    private final WorldStore store;

    private final World world;
    private final List<Session> sessions = new ArrayList<>();
    /** Sessions finished with the handshake on their reader threads, admitted in the next tick. */
    private final ConcurrentLinkedQueue<Session> joining = new ConcurrentLinkedQueue<>();

    private final StringBuilder events = new StringBuilder(1024);
    private final StringBuilder snapshot = new StringBuilder(2048);
    private final StringBuilder scratch = new StringBuilder(256);

    private ServerSocket socket;
    private Thread tickThread;
    private Thread acceptThread;
    private volatile boolean running;

    private int nextSessionId = 1;
    private long tick;
    private float sinceSave;
    private boolean dirty;

    // Spawn point for players without a saved position
    private float spawnX, spawnZ = 18f, spawnYaw;

    /**
     * @param port the TCP port to listen on ({@code 0} lets the operating system choose)
     * @param dataDir where {@code world.properties} lives, or {@code null}
     * @param startHour the hour of the day a brand-new world starts at
     */
    public GameServer(int port, Path dataDir, float startHour) {
        this.requestedPort = port;
        this.world = World.create(new Props(), startHour, null);
        this.store = new WorldStore(dataDir == null ? null : dataDir.resolve("world.properties"));
        world.setListener(this);
        world.loot().setListener(this);
    }

    public void setSpawn(float x, float z, float yawRadians) {
        this.spawnX = x;
        this.spawnZ = z;
        this.spawnYaw = yawRadians;
    }

    /** Starts listening and ticking. Returns as soon as both threads have been started. */
    public void start() throws IOException {
        // The world is loaded before the socket is bound, so no session can be welcomed with the
        // unloaded state.
        store.load(world);
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(requestedPort), 16);
        running = true;
        acceptThread = new Thread(this::acceptLoop, "accept");
        // Daemon threads do not keep the JVM alive. Without stop() nothing is saved on exit.
        acceptThread.setDaemon(true);
        acceptThread.start();
        tickThread = new Thread(this::tickLoop, "tick");
        tickThread.setDaemon(true);
        tickThread.start();
        Log.info("server listening on port " + port());
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() {
        // Closing the socket is what breaks acceptLoop out of its blocking accept(). The tick
        // thread is joined before sessions are touched because only that thread may use the list.
        running = false;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        try {
            tickThread.join(3000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (Session s : sessions) {
            s.send("KICK server shutting down\n");
            s.close("server stopped");
        }
        // Players still online are remembered inside save(), so they keep their position and
        // inventory too.
        save();
        Log.info("server stopped after " + tick + " ticks");
    }

    /** Adds to a player's stored inventory, for the next time they join. */
    public void seedInventory(String name, Item item, int amount) {
        // The name is cleaned here in the same way as at login, so the seeded entry matches when
        // the player arrives.
        store.seedInventory(Wire.cleanName(name), item, amount);
    }

    // ---------------------------------------------------------------------------------- inspection

    public int playerCount() {
        return sessions.size();
    }

    public long tick() {
        return tick;
    }

    /** The live world. Only safe to touch while the tick thread is not running. */
    World world() {
        return world;
    }

    // -------------------------------------------------------------------------------------- threads

    void enqueueJoin(Session session) {
        joining.add(session);
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket client = socket.accept();
                // nextSessionId is only touched by the accept thread.
                Session s = new Session(this, client, nextSessionId++);
                s.start();
            } catch (IOException e) {
                if (running) {
                    Log.warn("accept failed: " + e);
                }
            }
        }
    }

    private void tickLoop() {
        // At 60 Hz this is 16,666,666 ns.
        long period = 1_000_000_000L / TICK_RATE;
        long next = System.nanoTime();
        while (running) {
            try {
                doTick();
            } catch (RuntimeException e) {
                // One broken tick must not take the whole server down with it.
                Log.error("tick failed", e);
            }
            // next is advanced by a whole period rather than reset from now, so a late tick is
            // made up by a shorter sleep and the rate does not drift.
            next += period;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    // The wait is split into milliseconds plus a nanosecond remainder below
                    // 1,000,000, which is the range Thread.sleep accepts.
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                } catch (InterruptedException e) {
                    return;
                }
            } else if (wait < -period * 10) {
                // Fallen badly behind: start counting afresh instead of racing through the missed ticks.
                next = System.nanoTime();
            }
        }
    }

    // ------------------------------------------------------------------------------------- the tick

    /** One tick of the simulation. */
    void doTick() {
        // The World and Loot listeners append to events during this tick, so events must be
        // cleared before anything can happen.
        events.setLength(0);

        admitJoiners();
        // Admission runs before removal. PLAYER- lines go into this tick's events, while joiners
        // are told about themselves directly.
        dropLeavers();

        for (int i = 0; i < sessions.size(); i++) {
            applyInputs(sessions.get(i));
            relayChat(sessions.get(i));
        }

        // Inputs are applied before the step, so every ackSeq sent this tick covers state that has
        // really been simulated.
        world.step(STEP, sessions);
        tick++;

        // tick has already been incremented, so the first snapshot goes out on tick 3 and then
        // every third tick.
        boolean snap = tick % SNAPSHOT_EVERY == 0;
        if (snap) {
            buildSnapshotBody();
        }
        if (tick % ROSTER_EVERY == 0) {
            appendRoster(events);
        }
        for (int i = 0; i < sessions.size(); i++) {
            flush(sessions.get(i), snap);
        }

        sinceSave += STEP;
        // sinceSave keeps counting while nothing is dirty. The first change after a quiet spell is
        // therefore saved on the next tick.
        if (dirty && sinceSave >= AUTOSAVE_SECONDS) {
            save();
        }
    }

    // --------------------------------------------------------------------------------- join/leave

    private void admitJoiners() {
        Session s;
        while ((s = joining.poll()) != null) {
            if (s.closed()) {
                continue; // the client left before being admitted
            }
            if (sessions.size() >= MAX_PLAYERS) {
                s.send("KICK the server is full\n");
                s.close("full");
                continue;
            }
            // Names are compared case-insensitively, so "Bob" and "bob" cannot both be online.
            if (findByName(s.name()) != null) {
                s.send("KICK that name is already playing\n");
                s.close("name in use");
                continue;
            }

            // New players without a saved position are spread alternately left and right of the
            // spawn point, so that they do not appear inside each other.
            s.player.setPhysics(world.physics());
            s.joinedAtMillis = System.currentTimeMillis();
            if (!store.restorePlayer(s.name(), s.player, s.inventory)) {
                // k cycles over ids: k = 0 gives offset 0, 1 gives +1.4, 2 gives -1.4, 3 gives
                // +2.8 and 4 gives -2.8. Ids 1 and 6 therefore share the same spot.
                int k = (s.id - 1) % 5;
                float spread = ((k % 2 == 1) ? 1f : -1f) * ((k + 1) / 2) * 1.4f;
                s.player.placeAt(spawnX + spread, spawnZ, spawnYaw);
            }
            s.admitted = true;

            // The welcome is sent before the session enters the list. Its player list and the
            // broadcast below both leave the newcomer out.
            welcome(s);

            // Everyone already playing is told about the newcomer.
            scratch.setLength(0);
            scratch.append("PLAYER+ ").append(s.id).append(' ').append(s.name()).append('\n');
            String joined = scratch.toString();
            for (Session other : sessions) {
                other.send(joined);
            }

            sessions.add(s);
            Log.info(s.name() + " joined from " + s.socket.getInetAddress().getHostAddress()
                    + " (" + sessions.size() + " online)");
        }
    }

    /** Greeting to the new player: who they are and the state of the world as it is right now. */
    private void welcome(Session s) {
        StringBuilder sb = new StringBuilder(4096);
        sb.append("WELCOME ").append(s.id).append(' ').append(1).append('\n');
        for (Session other : sessions) {
            sb.append("PLAYER+ ").append(other.id).append(' ').append(other.name()).append('\n');
        }
        // Only props that are damaged or destroyed need to be sent
        List<Prop> props = world.props();
        for (int i = 0; i < props.size(); i++) {
            Prop p = props.get(i);
            if (p.destroyed() || p.damage() > 0) {
                sb.append("PROP ").append(i).append(' ');
                Wire.fixed(sb, p.damage()).append(' ').append(p.destroyed() ? 1 : 0).append('\n');
            }
        }
        appendCrates(sb);
        Loot loot = world.loot();
        for (int i = 0; i < loot.count(); i++) {
            appendLoot(sb, loot, i);
        }
        appendInventory(sb, s);
        s.send(sb.toString());
    }

    private void dropLeavers() {
        // The loop walks backwards so remove(i) does not skip the next session.
        for (int i = sessions.size() - 1; i >= 0; i--) {
            Session s = sessions.get(i);
            if (s.closed()) {
                sessions.remove(i);
                // The player is remembered on leaving and the world marked dirty, so the next
                // autosave writes them out.
                store.rememberPlayer(s.name(), s.player, s.inventory);
                dirty = true;
                events.append("PLAYER- ").append(s.id).append('\n');
                Log.info(s.name() + " left: " + s.closeReason() + " (" + sessions.size() + " online)");
            }
        }
    }

    // ---------------------------------------------------------------------------------- gameplay

    private void applyInputs(Session s) {
        // With more than 4 inputs queued, two are applied this tick. Otherwise one is applied, and
        // none if the queue is empty.
        int steps = s.queued.get() > CATCH_UP_BACKLOG ? 2 : 1;
        for (int k = 0; k < steps; k++) {
            Controls c = s.inputs.poll();
            if (c == null) {
                return;
            }
            // queued is kept in step with inputs, one decrement for each input actually taken.
            s.queued.decrementAndGet();

            s.player.update(STEP, c, null);
            if (c.punchTap) {
                s.puncher.press();
            }
            // The puncher runs after the player update, so it uses this step's position and
            // facing.
            s.puncher.update(STEP, c.punchHeld, s.player, world, null, null);
            if (s.puncher.lastMissed()) {
                // A swing that hit nothing is reported back to this player only.
                s.personal.append("SWING\n");
            }

            s.inventory.select(c.slot);
            for (int d = 0; d < c.drops; d++) {
                Item item = s.inventory.selected();
                // A failed removal, such as an empty slot, ends the drops for this input.
                if (!s.inventory.remove(item, 1)) {
                    break;
                }
                // The dropped item is thrown forward from just in front of the player
                float fx = (float) Math.sin(s.player.yaw());
                float fz = (float) -Math.cos(s.player.yaw());
                world.loot().toss(item,
                        s.player.x() + fx * 0.7f, s.player.y() + 1.1f, s.player.z() + fz * 0.7f, fx, fz);
                s.inventoryDirty = true;
                dirty = true;
            }

            // We confirm each input once it really has been used as a simulation step
            s.ackSeq = c.seq;
        }
    }

    private void relayChat(Session s) {
        String text = s.chat.poll();
        if (text == null) {
            return;
        }
        // Messages are allowed at most once every 30 ticks. The limit is checked only when a
        // message is waiting.
        if (tick - s.lastChatTick < CHAT_INTERVAL) {
            // Over the rate limit: the message and everything queued behind it is dropped, so a
            // flood cannot build up a backlog.
            s.chat.clear();
            return;
        }
        s.lastChatTick = tick;
        events.append("CHAT ").append(s.id).append(' ').append(s.name()).append(' ').append(text).append('\n');
    }

    private void appendRoster(StringBuilder sb) {
        long now = System.currentTimeMillis();
        // Format: the count, then per player their id, name, seconds since joining and pingMillis.
        sb.append("ROSTER ").append(sessions.size());
        for (int i = 0; i < sessions.size(); i++) {
            Session s = sessions.get(i);
            sb.append(' ').append(s.id).append(' ').append(s.name()).append(' ')
                    .append((now - s.joinedAtMillis) / 1000).append(' ').append(s.pingMillis);
        }
        sb.append('\n');
        sb.append("PING ").append(now).append('\n');
    }

    // ------------------------------------------------------------------------------------- output

    private void buildSnapshotBody() {
        // The body is built once per snapshot tick and shared by every session. Only the S header
        // differs between them.
        StringBuilder sb = snapshot;
        sb.setLength(0);
        for (int i = 0; i < sessions.size(); i++) {
            Session s = sessions.get(i);
            sb.append("P ").append(s.id).append(' ');
            Wire.fixed(sb, s.player.x()).append(' ');
            Wire.fixed(sb, s.player.y()).append(' ');
            Wire.fixed(sb, s.player.z()).append(' ');
            sb.append(Controls.quantise(s.player.yaw())).append(' ');
            sb.append(Controls.quantise(s.player.pitch())).append(' ');
            Wire.fixed(sb, s.player.velX()).append(' ');
            Wire.fixed(sb, s.player.verticalVelocity()).append(' ');
            Wire.fixed(sb, s.player.velZ()).append(' ');
            sb.append(s.player.onGround() ? 1 : 0).append(' ');
            Wire.fixed(sb, s.player.walkPhase()).append(' ');
            Wire.fixed(sb, s.puncher.phase()).append('\n');
        }
        // Movable crates are simulated on the server and sent with every snapshot.
        appendCrates(sb);
    }

    private void appendCrates(StringBuilder sb) {
        List<Crate> crates = world.movableCrates();
        for (int i = 0; i < crates.size(); i++) {
            Crate c = crates.get(i);
            // Crates are addressed by their index in movableCrates(), so that list's order has to
            // be the same for server and clients.
            sb.append("C ").append(i).append(' ');
            Wire.fixed(sb, c.x()).append(' ');
            Wire.fixed(sb, c.z()).append(' ');
            Wire.fixed(sb, c.vx()).append(' ');
            Wire.fixed(sb, c.vz()).append('\n');
        }
    }

    /** Collated events plus, on a snapshot tick, the snapshot body; everything in one packet. */
    private void flush(Session s, boolean snap) {
        // The whole thing goes into its own scratch buffer (events are shared between all) because the
        // personal commands must never leak to another player
        StringBuilder sb = scratch;
        sb.setLength(0);
        sb.append(events);
        // Pickup counts are keyed by Item ordinal and reset once sent, so each pickup is reported
        // exactly once.
        for (int i = 0; i < ITEMS.length; i++) {
            if (s.picked[i] > 0) {
                sb.append("PICK ").append(i).append(' ').append(s.picked[i]).append('\n');
                s.picked[i] = 0;
            }
        }
        if (s.inventoryDirty) {
            appendInventory(sb, s);
            s.inventoryDirty = false;
            // An inventory change also makes the world dirty, so it reaches the next autosave.
            dirty = true;
        }
        sb.append(s.personal);
        s.personal.setLength(0);
        if (snap) {
            // Header: the tick number, the hour of day and the last input sequence applied for
            // this player.
            sb.append("S ").append(tick).append(' ');
            Wire.fixed(sb, world.day().hour()).append(' ').append(s.ackSeq).append('\n');
            sb.append(snapshot);
        }
        // A session with nothing to hear this tick gets no packet.
        if (sb.length() > 0) {
            s.send(sb.toString());
        }
    }

    private static void appendInventory(StringBuilder sb, Session s) {
        sb.append("INV");
        // Counts are written in Item.values() order, so reordering Item changes the wire format.
        for (Item item : ITEMS) {
            sb.append(' ').append(s.inventory.count(item));
        }
        sb.append('\n');
    }

    /**
     * The command for a piece of loot - the same line is sent at welcome time and when
     * {@link Loot.Listener} reports a new piece.
     */
    private static void appendLoot(StringBuilder sb, Loot loot, int i) {
        sb.append("LOOT+ ").append(loot.id(i)).append(' ').append(loot.item(i).ordinal()).append(' ');
        Wire.fixed(sb, loot.x(i)).append(' ');
        Wire.fixed(sb, loot.y(i)).append(' ');
        Wire.fixed(sb, loot.z(i)).append(' ');
        Wire.fixed(sb, loot.vx(i)).append(' ');
        Wire.fixed(sb, loot.vy(i)).append(' ');
        Wire.fixed(sb, loot.vz(i)).append(' ');
        Wire.fixed(sb, loot.delayLeft(i)).append('\n');
    }

    private Session findByName(String name) {
        for (Session s : sessions) {
            if (s.name().equalsIgnoreCase(name)) {
                return s;
            }
        }
        return null;
    }

    private void save() {
        for (Session s : sessions) {
            store.rememberPlayer(s.name(), s.player, s.inventory);
        }
        try {
            // dirty and sinceSave are cleared only on success. After a failed write the save is
            // retried every tick while dirty.
            store.save(world);
            dirty = false;
            sinceSave = 0f;
        } catch (IOException e) {
            Log.warn("could not save the world: " + e);
        }
    }

    // --------------------------------------------------------------------------- World.Listener

    @Override
    public void hit(Prop prop) {
        // Called from world.step on the tick thread, so the line goes out with this tick's flush.
        events.append("HIT ").append(prop.id()).append('\n');
        dirty = true;
    }

    @Override
    public void destroyed(Prop prop) {
        events.append("DESTROY ").append(prop.id()).append('\n');
        dirty = true;
    }

    // --------------------------------------------------------------------------- Loot.Listener

    @Override
    public void added(Loot loot, int index) {
        // New loot reaches everyone through events, in the same form as the welcome's loot list.
        appendLoot(events, loot, index);
    }

    @Override
    public void removed(int id) {
        events.append("LOOT- ").append(id).append('\n');
    }
}
