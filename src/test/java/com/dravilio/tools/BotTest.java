/*
 * Runs the Bot tool on its own thread against a live server while the test thread samples the
 * player count, then checks the console lines Bot printed.
 */
package com.dravilio.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravilio.server.GameServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class BotTest {

    @Test
    void botsJoinTheServerThenReportTheyAreDone() throws Exception {
        GameServer server = new GameServer(0, null, 9.5f);
        server.start();
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int most = 0;
        try {
            // System.out is swapped for an autoflushing buffer so both the bots' and the server's
            // lines are captured; the finally block puts the console back before the server stops.
            System.setOut(new PrintStream(out, true));
            Thread bots = new Thread(() -> {
                try {
                    Bot.main(new String[] {"--server", "localhost:" + server.port(), "--count", "2", "--seconds", "1"});
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
            bots.start();
            // Polling every 5 ms keeps the highest count seen, which must reach 2 while both bots
            // are connected.
            while (bots.isAlive()) {
                most = Math.max(most, server.playerCount());
                Thread.sleep(5);
            }
        } finally {
            System.setOut(console);
            server.stop();
        }
        assertEquals(2, most);
        String printed = out.toString();
        assertTrue(printed.contains("bot 1: WELCOME") && printed.contains("bot 2: WELCOME"), printed);
        // The server logs to the same stream, so its "left" lines may follow the done line.
        assertTrue(printed.contains("2 bot(s) done after 1 s" + System.lineSeparator()), printed);
    }
}
