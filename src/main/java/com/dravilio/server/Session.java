package com.dravilio.server;

import com.dravilio.net.Wire;
import com.dravilio.player.Controls;
import com.dravilio.player.Inventory;
import com.dravilio.player.Player;
import com.dravilio.player.Puncher;
import com.dravilio.world.Item;
import com.dravilio.world.Loot;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One connected client: the player's simulated state plus the socket
 * plumbing around it.
 *
 * <p>Two threads per client: the reader parses whole lines and enqueues them
 * for the game loop (bounded), and the writer drains the outgoing queue.
 */
final class Session implements Loot.Collector {

    private static final int OUTBOX = 512;
    /** Inputs arriving while this many are still queued are dropped. */
    private static final int INBOX_SOFT_LIMIT = GameServer.MAX_QUEUED_INPUTS;
    private static final int HELLO_TIMEOUT_MS = 5000;
    private static final Item[] ITEMS = Item.values();
    /**
     * writeLoop compares by reference against this constant to know when to stop.
     */
    private static final String POISON = "";

    final Socket socket;
    final int id;

    final ConcurrentLinkedQueue<Controls> inputs = new ConcurrentLinkedQueue<>();
    final ConcurrentLinkedQueue<String> chat = new ConcurrentLinkedQueue<>();
    long lastChatTick = -1000;
    long joinedAtMillis;
    /** The last measured round trip in milliseconds. -1 until the first PONG
     * comes back. */
    volatile int pingMillis = -1;
    /**
     * Counts the entries in inputs. The reader increments it after each add, and readLoop sheds
     * input once it reaches INBOX_SOFT_LIMIT.
     */
    final AtomicInteger queued = new AtomicInteger();
    final Player player = new Player();
    final Puncher puncher = new Puncher();
    final Inventory inventory = new Inventory();
    /**
     * Indexed by Item ordinal; collect() bumps the entry for each item picked up.
     */
    final int[] picked = new int[ITEMS.length];
    final StringBuilder personal = new StringBuilder(256);
    int ackSeq;
    boolean inventoryDirty;
    boolean admitted;

    private volatile String name;
    private volatile boolean closed;
    private volatile boolean helloSeen;
    private volatile String closeReason = "connection lost";
    private final BlockingQueue<String> outbox = new ArrayBlockingQueue<>(OUTBOX);
    private final GameServer server;

    Session(GameServer server, Socket socket, int id) {
        this.server = server;
        this.socket = socket;
        this.id = id;
    }

    String name() {
        return name;
    }

    boolean closed() {
        return closed;
    }

    String closeReason() {
        return closeReason;
    }

    boolean helloSeen() {
        return helloSeen;
    }

    void start() {
        Thread reader = new Thread(this::readLoop, "client-" + id + "-in");
        Thread writer = new Thread(this::writeLoop, "client-" + id + "-out");
        reader.setDaemon(true);
        writer.setDaemon(true);
        reader.start();
        writer.start();
    }

    /** Queue a line for the writer. A client whose queue is full is cut off. */
    void send(String message) {
        if (closed) {
            return;
        }
        // offer never blocks, so a slow client cannot stall the caller; it is disconnected
        // instead.
        if (!outbox.offer(message)) {
            close("too slow");
        }
    }

    /** Start the disconnect. Safe from any thread, idempotent. The writer
     * flushes and closes the socket when it takes the queued poison; if the
     * queue is full, the socket is closed right away. */
    void close(String reason) {
        if (closed) {
            return;
        }
        closed = true;
        closeReason = reason;
        // Messages queued ahead of the poison are still written and flushed before the writer
        // stops.
        if (!outbox.offer(POISON)) {
            closeSocket();
        }
    }

    private void closeSocket() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private void readLoop() {
        try {
            // This timeout applies only until HELLO arrives. A silent client gets a
            // SocketTimeoutException and is closed as "connection lost".
            socket.setSoTimeout(HELLO_TIMEOUT_MS);
            socket.setTcpNoDelay(true);
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8), 4096);
            Wire.Tokens t = new Wire.Tokens();
            StringBuilder buf = new StringBuilder(128);
            String line;
            while ((line = readLine(in, buf)) != null) {
                // readLine stops reading at 513 chars, so a line that never ends cannot fill
                // memory; anything over 512 chars ends the session.
                if (line.length() > Wire.MAX_LINE) {
                    close("bad message");
                    return;
                }
                t.reset(line);
                // Blank lines are skipped, even before HELLO.
                if (!t.next()) {
                    continue;
                }
                if (!helloSeen) {
                    // The first non-blank line must be "HELLO 1 <name>". The KICK is queued before
                    // close() so it goes out ahead of the poison.
                    if (!t.is("HELLO") || t.nextInt() != Wire.VERSION) {
                        send("KICK wrong version, update the game\n");
                        close("wrong version");
                        return;
                    }
                    String wanted = Wire.cleanName(t.nextString());
                    if (wanted == null) {
                        send("KICK that name cannot be used\n");
                        close("bad name");
                        return;
                    }
                    name = wanted;
                    // name is written before the volatile helloSeen, so a thread that sees
                    // helloSeen true also sees the name.
                    helloSeen = true;
                    // Once joined, the read timeout is cleared so an idle player is not dropped.
                    socket.setSoTimeout(0);
                    server.enqueueJoin(this);
                    continue;
                }
                if (t.is("IN")) {
                    // Extra inputs are discarded rather than blocking the reader.
                    if (queued.get() >= INBOX_SOFT_LIMIT) {
                        continue; // shed while the queue is full
                    }
                    Controls c = new Controls();
                    c.seq = t.nextInt();
                    c.moveX = t.nextInt();
                    c.moveZ = t.nextInt();
                    c.yawQ = t.nextInt();
                    c.pitchQ = t.nextInt();
                    c.setFlags(t.nextInt());
                    c.slot = t.nextInt();
                    c.drops = t.nextInt();
                    // Sanitised against the current slot count before the game loop ever sees it.
                    c.sanitise(inventory.slots());
                    inputs.add(c);
                    queued.incrementAndGet();
                } else if (t.is("PING")) {
                    send("PONG " + t.nextString() + "\n");
                } else if (t.is("PONG")) {
                    // The PONG carries our own send time in milliseconds. An unparsable value
                    // parses as 0 and is ignored. The round trip is clamped to 0..9999, so a PONG
                    // sent 120 ms ago gives 120.
                    long sent = parseLong(t.nextString());
                    if (sent > 0) {
                        pingMillis = (int) Math.max(0, Math.min(9999, System.currentTimeMillis() - sent));
                    }
                } else if (t.is("SAY")) {
                    String text = Wire.cleanChat(t.rest());
                    // At most four chat lines wait at once; further ones are dropped.
                    if (text != null && chat.size() < 4) {
                        chat.add(text);
                    }
                }
                // Anything else is ignored.
            }
            // readLine returned null, so the client closed its end.
            close("left");
        } catch (IOException e) {
            // If a close is already under way, its reason is kept.
            close(closed ? closeReason : "connection lost");
        }
    }

    /**
     * The next line without its terminator (a CR or an LF; the empty line between a CR and its LF
     * is skipped as blank), or null at the end of the stream. Gives up after 513 chars and returns
     * those.
     */
    private static String readLine(BufferedReader in, StringBuilder buf) throws IOException {
        buf.setLength(0);
        int c = 0;
        while (buf.length() <= Wire.MAX_LINE && (c = in.read()) >= 0 && c != '\n' && c != '\r') {
            buf.append((char) c);
        }
        return c < 0 && buf.length() == 0 ? null : buf.toString();
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void writeLoop() {
        try {
            BufferedWriter out = new BufferedWriter(
                    new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), 16384);
            while (true) {
                String message = outbox.take();
                if (message == POISON) {
                    out.flush();
                    return;
                }
                out.write(message);
                // Flushing only when the queue runs dry batches a burst of lines into one write.
                if (outbox.isEmpty()) {
                    out.flush();
                }
            }
        } catch (IOException | InterruptedException e) {
            close("connection lost");
        } finally {
            // Closing the socket here also ends the reader's blocking read.
            closeSocket();
        }
    }

    // -- Loot.Collector ------

    @Override
    public float x() {
        return player.x();
    }

    @Override
    public float y() {
        return player.y();
    }

    @Override
    public float z() {
        return player.z();
    }

    @Override
    public boolean collect(Item item) {
        inventory.add(item, 1);
        picked[item.ordinal()]++;
        inventoryDirty = true;
        return true;
    }
}
