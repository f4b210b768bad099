/*
 * Runs the dedicated server from the command line. It parses the flags into a port, a save
 * directory and a starting hour, and checks their ranges. On any bad argument it prints the
 * message and usage, then exits with status 2. Otherwise it logs a banner and starts a GameServer,
 * exiting with status 1 if that fails. The main thread then blocks on a latch that only the
 * shutdown hook releases, after it has stopped the server.
 */
package com.dravilio.server;

import com.dravilio.app.Log;
import com.dravilio.app.Version;
import com.dravilio.net.Wire;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

/**
 * {@code java -jar lowpoly-realms-server.jar [--port 7777] [--data ./data]
 * [--time 9.5]}: runs the dedicated server until killed.
 */
public final class ServerMain {

    public static final String USAGE =
            "Usage: java -jar lowpoly-realms-server.jar [options]\n"
                    + "  --port <n>      TCP port to listen on (default 7777)\n"
                    + "  --data <dir>    where the world is saved (default ./data)\n"
                    + "  --time <hour>   time of day for a brand-new world, 0-24 (default 9.5)\n";

    private ServerMain() {
    }

    public static void main(String[] args) {
        int port = Wire.DEFAULT_PORT;
        Path data = Path.of("data");
        float hour = 9.5f;

        try {
            for (int i = 0; i < args.length; ++i) {
                switch (args[i]) {
                    // The pre-increment moves i onto the value, so the loop does not read it again
                    // as a flag; a non-numeric value throws NumberFormatException, which the catch
                    // below reports as a usage error.
                    case "--port" -> port = Integer.parseInt(value(args, ++i));
                    case "--data" -> data = Path.of(value(args, ++i));
                    case "--time" -> hour = Float.parseFloat(value(args, ++i));
                    default -> throw new IllegalArgumentException("Unknown argument: " + args[i]);
                }
            }
            // Both ends are inclusive, so port 0 and hours 0 and 24 are accepted.
            if (port < 0 || port > 65535 || hour < 0f || hour > 24f) {
                throw new IllegalArgumentException("port or time out of range");
            }
        } catch (RuntimeException e) {
            System.err.println(e.getMessage());
            System.err.println(USAGE);
            System.exit(2);
            return;
        }

        Log.info(Version.TITLE + " server " + Version.STRING + ", protocol " + Wire.VERSION + ", data in "
                + data.toAbsolutePath());

        GameServer server = new GameServer(port, data, hour);
        // The latch keeps main alive until the hook has finished stopping the server, so the
        // process does not run on with no thread waiting for shutdown.
        CountDownLatch done = new CountDownLatch(1);
        try {
            server.start();
        } catch (IOException e) {
            Log.error("could not start", e);
            System.exit(1);
            return;
        }
        // The hook is registered only after start succeeds, so a failed start never triggers a
        // stop.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop();
            done.countDown();
        }, "shutdown"));
        try {
            done.await();
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * i is the index already advanced past the flag, so args[i - 1] is the flag itself; for a lone
     * "--port", i is 1 with length 1 and the message reads "--port needs a value".
     */
    private static String value(String[] args, int i) {
        if (i >= args.length) {
            throw new IllegalArgumentException(args[i - 1] + " needs a value");
        }
        return args[i];
    }
}
