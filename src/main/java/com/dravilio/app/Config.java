package com.dravilio.app;

import com.dravilio.net.Wire;

/**
 * Command-line configuration.
 *
 * @param fullscreen   borderless fullscreen on the primary monitor
 * @param smokeFrames  when &gt; 0, render that many frames, save screenshots
 *                     and exit; the run is offline unless a server was asked
 *                     for explicitly
 * @param width        initial window width
 * @param height       initial window height
 * @param spawnX       player start x
 * @param spawnZ       player start z
 * @param spawnYawDegrees player start heading in degrees
 * @param thirdPerson  start with the camera behind the player
 * @param startHour    time of day for the *solo* world, 0-24
 * @param serverHost   the server {@code JOIN} connects to (see
 *                     {@link #DEFAULT_SERVER})
 * @param serverPort   that server's port
 * @param name         skip the name screen and join straight away
 * @param solo         developer flag: run a private server inside the game
 *                     instead of joining one
 * @param shotFile     file the smoke run writes its final screenshot to
 */
public record Config(boolean fullscreen, int smokeFrames, int width, int height,
                     float spawnX, float spawnZ, float spawnYawDegrees,
                     boolean thirdPerson, float startHour,
                     String serverHost, int serverPort, String name,
                     boolean solo, String shotFile) {

    /** The server host JOIN connects to by default. */
    public static final String DEFAULT_SERVER = "game.host.example";

    /**
     * Filled in with formatted(), so any literal percent sign in this text would have to be
     * written as %%.
     */
    public static final String USAGE = """
            Usage: DraviLio [options]
              --fullscreen      borderless fullscreen on the primary monitor
              --size <WxH>      window size (default 1280x720)
              --third-person    start in the third-person view (V toggles in game)
              --server <host[:port]>  the server JOIN connects to (default %s:7777)
              --name <name>     skip the name screen and join straight away
              --solo            developer: run a private server inside the game instead of joining
              --time <hour>     developer: time of day for that private world, 0-24 (default 9.5)
              --smoke [frames]  render the given number of frames (default 120), save screenshots, exit;
                                offline unless --server is given
              --spawn <x,z,yaw> developer: start position and heading in degrees (default 0,18,0)
              --shot < file>     developer: with --smoke, write the final screenshot to this file
            """.formatted(DEFAULT_SERVER);

    /**
     * Every rejection is an IllegalArgumentException; NumberFormatException from the parse calls
     * is one too, so Main prints the usage text for it as well.
     */
    public static Config fromArgs(String[] args) {
        boolean fullscreen = false;
        int smokeFrames = 0;
        int width = 1280;
        int height = 720;
        float spawnX = 0f;
        float spawnZ = 18f;
        float spawnYaw = 0f;
        boolean thirdPerson = false;
        float startHour = 9.5f;
        String host = DEFAULT_SERVER;
        int port = Wire.DEFAULT_PORT;
        String name = null;
        boolean solo = false;
        boolean serverGiven = false;
        String shotFile = null;

        // Options may come in any order; a repeated option overrides the earlier one.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            switch (arg) {
                case "--fullscreen" -> fullscreen = true;
                case "--smoke" -> {
                    // The frame count is optional and is only taken when the next argument is all
                    // digits. "--smoke --fullscreen" keeps 120, and "--smoke 0" leaves smokeFrames
                    // at 0, so it is not a smoke run.
                    if (i + 1 < args.length && args[i + 1].matches("\\d+")) {
                        smokeFrames = Integer.parseInt(args[++i]);
                    } else {
                        smokeFrames = 120;
                    }
                }
                case "--size" -> {
                    // Lowercasing accepts "1920X1080". "1920x" splits into one piece because
                    // trailing empty strings are dropped, so it is rejected.
                    String[] wh = require(args, ++i, arg).toLowerCase().split("x");
                    if (wh.length != 2) {
                        // args[i] is the value here, since i was already advanced past the option.
                        throw new IllegalArgumentException("--size expects WxH, got " + args[i]);
                    }
                    width = Integer.parseInt(wh[0]);
                    height = Integer.parseInt(wh[1]);
                }
                case "--spawn" -> {
                    String[] xyz = require(args, ++i, arg).split(",");
                    if (xyz.length != 3) {
                        throw new IllegalArgumentException(
                                "--spawn expects x,z,yaw, got " + args[i]);
                    }
                    spawnX = Float.parseFloat(xyz[0]);
                    spawnZ = Float.parseFloat(xyz[1]);
                    spawnYaw = Float.parseFloat(xyz[2]);
                }
                case "--third-person" -> thirdPerson = true;
                case "--time" -> {
                    startHour = Float.parseFloat(require(args, ++i, arg));
                    if (startHour < 0f || startHour > 24f) {
                        throw new IllegalArgumentException("--time must be between 0 and 24");
                    }
                }
                case "--server" -> {
                    serverGiven = true;
                    String v = require(args, ++i, arg);
                    // Splits at the last colon: "myhost:9000" gives host "myhost" and port 9000. A
                    // colon at index 0 keeps the whole value as the host.
                    int colon = v.lastIndexOf(':');
                    if (colon > 0) {
                        host = v.substring(0, colon);
                        port = Integer.parseInt(v.substring(colon + 1));
                    } else {
                        host = v;
                    }
                    if (host.isBlank() || port < 1 || port > 65535) {
                        throw new IllegalArgumentException(
                                "--server expects host or host:port, got " + v);
                    }
                }
                case "--name" -> {
                    // A null from Wire.cleanName counts as no usable name.
                    name = Wire.cleanName(require(args, ++i, arg));
                    if (name == null) {
                        throw new IllegalArgumentException("--name needs letters or digits");
                    }
                }
                case "--solo" -> solo = true;
                case "--shot" -> shotFile = require(args, ++i, arg);
                // Help goes through the error path: Main prints this version line, then USAGE,
                // then exits with 2.
                case "--help", "-h" -> throw new IllegalArgumentException(
                        Version.TITLE + " " + Version.STRING);
                default -> throw new IllegalArgumentException("Unknown argument: " + arg);
            }
        }
        // Checked after the loop so defaults and explicit sizes are held to the same minimum.
        if (width < 320 || height < 200) {
            throw new IllegalArgumentException("--size is too small");
        }
        if (smokeFrames > 0) {
            // A smoke run stays offline unless it was explicitly handed a server.
            solo = solo || !serverGiven;
            // A smoke run always has a name, so it never waits on the name screen.
            if (name == null) {
                name = "SMOKE";
            }
        }
        return new Config(fullscreen, smokeFrames, width, height,
                spawnX, spawnZ, spawnYaw, thirdPerson, startHour, host, port, name, solo, shotFile);
    }

    /**
     * index has already been advanced by the caller; the option being last on the line is the only
     * failure.
     */
    private static String require(String[] args, int index, String option) {
        if (index >= args.length) {
            throw new IllegalArgumentException(option + " needs a value");
        }
        return args[index];
    }
}
