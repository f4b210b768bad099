/*
 * Opens count clients to one server, then runs count×60×seconds-free timing: for the given seconds
 * at 60 ticks per second, it drains each client's incoming lines, printing kick and welcome lines,
 * and sends each connected client a synthetic input. One Controls object is cleared and refilled
 * for every bot before its send. All clients are closed after the last tick.
 */
package com.dravilio.tools;

import com.dravilio.net.Client;
import com.dravilio.net.Wire;
import com.dravilio.player.Controls;

import java.util.ArrayList;
import java.util.List;

/** A load-test client: N bots walking around like real players for a while. */
public final class Bot {

    private Bot() {}

    public static void main(String[] args) throws InterruptedException {
        String host = "127.0.0.1";
        int port = Wire.DEFAULT_PORT;
        int count = 1;
        int seconds = 30;
        String baseName = "BOT";
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--server" -> {
                    String v = args[++i];
                    // Splitting at the last colon keeps earlier colons in the host; with no colon,
                    // or one only at index 0, the whole value is the host and the port stays
                    // unchanged.
                    host = v.lastIndexOf(':') > 0 ? v.substring(0, v.lastIndexOf(':')) : v;
                    port = v.lastIndexOf(':') > 0
                            ? Integer.parseInt(v.substring(v.lastIndexOf(':') + 1)) : port;
                }
                case "--count" -> count = Integer.parseInt(args[++i]);
                case "--seconds" -> seconds = Integer.parseInt(args[++i]);
                case "--name" -> baseName = args[++i];
                default -> {
                    System.err.println("usage: Bot [--server host:port] [--count n] [--seconds n] [--name prefix]");
                    System.exit(2);
                }
            }
        }

        List<Client> bots = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // A single bot takes the prefix as is; several get a 1-based suffix, e.g. BOT1, BOT2.
            String name = count == 1 ? baseName : baseName + (i + 1);
            bots.add(new Client(host, port, name));
        }

        Controls c = new Controls();
        // 60 ticks per second.
        long ticks = seconds * 60L;
        long tickNanos = 16_666_666L;
        // The deadline grows from the start time, so a late tick shortens the next wait instead of
        // shifting every later tick.
        long next = System.nanoTime();
        for (long tick = 1; tick <= ticks; tick++) {
            for (int b = 0; b < bots.size(); b++) {
                Client bot = bots.get(b);
                String line;
                while ((line = bot.poll()) != null) {
                    // Only kicks and welcomes are worth printing.
                    if (line.startsWith("KICK") || line.startsWith("WELCOME")) {
                        System.out.println(bot.host() + " bot " + (b + 1) + ": " + line);
                    }
                }
                // Bots that are not connected are still polled every tick.
                if (bot.state() != Client.State.CONNECTED) continue;

                c.clear();
                c.seq = (int) tick;
                // Wander: walk forward, drift the heading, occasionally sprint and jump.
                float phase = (tick / 60f + b * 2.1f) * 0.25f;
                c.moveZ = 1;
                // Sprint is on for ticks 0–299 of each 900-tick cycle.
                c.sprint = (tick / 300) % 3 == 0;
                // Bot 0 jumps at ticks 240, 480…; bot 1 at 7, 247…
                c.jump = tick % 240 == b * 7L;
                c.punchTap = tick % 90 == b * 11L;
                c.yawQ = Controls.quantise((float) Math.IEEEremainder(phase, 2 * Math.PI));
                c.pitchQ = 0;
                bot.sendInput(c);
            }
            next += tickNanos;
            long wait = next - System.nanoTime();
            // Splits the remaining nanoseconds into the millisecond and nanosecond arguments; no
            // sleep when already late.
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }

        for (Client bot : bots) bot.close();
        System.out.println(count + " bot(s) done after " + seconds + " s");
    }
}
