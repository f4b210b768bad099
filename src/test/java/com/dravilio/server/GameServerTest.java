package com.dravilio.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.dravilio.net.Client;
import com.dravilio.player.Controls;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The dedicated server over loopback, spoken to by net.Client as the game speaks to it. */
class GameServerTest {

    /** The rock at (2, 2) is the ninth prop the arena generates. */
    private static final int ROCK = 8;

    @TempDir
    Path data;

    private final List<GameServer> servers = new ArrayList<>();
    private final List<Client> clients = new ArrayList<>();

    @AfterEach
    void tearDown() {
        clients.forEach(Client::close);
        servers.forEach(GameServer::stop);
    }

    private GameServer server() throws Exception {
        GameServer s = new GameServer(0, data, 9.5f);
        // Facing north (yaw 0), 3 m south of the rock.
        s.setSpawn(2f, 5f, 0f);
        s.start();
        servers.add(s);
        return s;
    }

    private Client join(GameServer s, String name) {
        Client c = new Client("localhost", s.port(), name);
        clients.add(c);
        return c;
    }

    /** Waits for a line that matches, keeping every line read in {@code seen}. */
    private static String await(Client c, List<String> seen, Predicate<String> wanted) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            String line = c.poll();
            if (line == null) {
                Thread.sleep(2);
                continue;
            }
            seen.add(line);
            if (wanted.test(line)) return line;
        }
        fail("no matching line in " + seen.subList(Math.max(0, seen.size() - 20), seen.size()));
        return null;
    }

    private static String rawHello(GameServer s, String hello) throws Exception {
        try (Socket socket = new Socket("localhost", s.port())) {
            Writer w = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            w.write(hello + "\n");
            w.flush();
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
    }

    /** Sends one input a tick, as the game does. */
    private static int send(Client c, int seq, int count, int moveZ, boolean punchTap) throws Exception {
        Controls in = new Controls();
        for (int i = 0; i < count; i++) {
            in.clear();
            in.seq = ++seq;
            in.moveZ = moveZ;
            in.punchTap = punchTap && i == 0;
            c.sendInput(in);
            Thread.sleep(16);
        }
        return seq;
    }

    @Test
    void handshakeWelcomesAndKicksEachBadJoinWithItsReason() throws Exception {
        GameServer s = server();
        List<String> seen = new ArrayList<>();
        Client alice = join(s, "alice");
        assertEquals("WELCOME 1 1", await(alice, seen, l -> l.startsWith("WELCOME")));
        assertEquals("INV 0 0 0 0", await(alice, seen, l -> l.startsWith("INV")));

        Client again = join(s, "ALICE");
        assertEquals("KICK that name is already playing", await(again, seen, l -> l.startsWith("KICK")));
        assertEquals("KICK wrong version, update the game", rawHello(s, "HELLO 2 BOB"));
        assertEquals("KICK that name cannot be used", rawHello(s, "HELLO 1 !!!"));
        assertEquals(1, s.playerCount());
    }

    @Test
    void sharedWorldMovesPunchesLootsChatsAndIsSavedAcrossARestart() throws Exception {
        GameServer s = server();
        List<String> seen = new ArrayList<>();
        Client alice = join(s, "ALICE");
        await(alice, seen, l -> l.startsWith("WELCOME"));

        // Walking north: the inputs come back acknowledged, and the player has moved.
        int seq = send(alice, 0, 10, 1, false);
        int walked = seq;
        await(alice, seen, l -> l.startsWith("S ") && l.endsWith(" " + walked));
        String p = await(alice, seen, l -> l.startsWith("P 1 "));
        assertTrue(Float.parseFloat(p.split(" ")[4]) < 4.95f, p);

        // Three punches on the rock ahead break it, and it drops loot.
        for (int punch = 0; punch < 3; punch++) {
            seq = send(alice, seq, 20, 0, true);
        }
        await(alice, seen, l -> l.equals("DESTROY " + ROCK));
        assertEquals(3, seen.stream().filter(l -> l.equals("HIT " + ROCK)).count());
        assertTrue(seen.stream().anyMatch(l -> l.startsWith("LOOT+ ")));

        // Walking onto the rocks picks them up.
        send(alice, seq, 60, 1, false);
        await(alice, seen, l -> l.startsWith("PICK 2 "));
        String inv = await(alice, seen, l -> l.startsWith("INV"));
        assertTrue(Integer.parseInt(inv.split(" ")[3]) >= 1, inv);

        // Chat reaches the other player, at most one line per half second from each.
        Client bob = join(s, "BOB");
        await(alice, seen, l -> l.equals("PLAYER+ 2 BOB"));
        await(bob, new ArrayList<>(), l -> l.startsWith("WELCOME"));
        bob.sendChat("hello  there");
        bob.sendChat("flood");
        await(alice, seen, l -> l.equals("CHAT 2 BOB hello there"));
        Thread.sleep(600);
        bob.sendChat("later");
        await(alice, seen, l -> l.equals("CHAT 2 BOB later"));
        assertFalse(seen.contains("CHAT 2 BOB flood"));

        // A restart restores the broken rock and what the player carried.
        s.stop();
        servers.remove(s);
        assertTrue(Files.isRegularFile(data.resolve("world.properties")));
        GameServer restarted = server();
        List<String> back = new ArrayList<>();
        Client returning = join(restarted, "ALICE");
        await(returning, back, l -> l.startsWith("PROP " + ROCK + " ") && l.endsWith(" 1"));
        assertEquals(inv, await(returning, back, l -> l.startsWith("INV")));
    }

    @Test
    void overlongLinesAreCutWithoutRunningIntoTheNextOne() throws Exception {
        GameServer s = server();
        List<String> seen = new ArrayList<>();
        Client alice = join(s, "ALICE");
        await(alice, seen, l -> l.startsWith("WELCOME"));
        // The client cuts a long chat line to the line limit but keeps its end, so the next
        // line is still read on its own.
        alice.sendChat("x".repeat(600));
        alice.sendPing(5);
        await(alice, seen, l -> l.equals("PONG 5"));

        // A line that never ends is given up at the limit, and the session with it.
        try (Socket socket = new Socket("localhost", s.port())) {
            Writer w = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            w.write("HELLO 1 EVE\n" + "x".repeat(600));
            w.flush();
            InputStream in = socket.getInputStream();
            long end = System.currentTimeMillis() + 5000;
            while (in.read() >= 0) {
                assertTrue(System.currentTimeMillis() < end, "the session stayed open");
            }
        }
    }

    @Test
    void aBareDataFolderSavesTheWorldInTheCurrentDirectory() throws Exception {
        Path saved = Path.of("world.properties");
        GameServer s = new GameServer(0, Path.of(""), 9.5f);
        try {
            s.start();
            s.stop();
            assertTrue(Files.isRegularFile(saved));
        } finally {
            Files.deleteIfExists(saved);
        }
    }
}
