/*
 * Parses the arguments into a Config, then starts logging and runs the Game. Bad arguments,
 * including --help, print their message and usage text and exit with status 2. Anything thrown by
 * the game is logged and exits with status 1, otherwise 0. Logging is closed before exit.
 */
package com.dravilio;

import com.dravilio.app.Config;
import com.dravilio.app.Game;
import com.dravilio.app.Log;
import com.dravilio.app.Version;

/**
 * Entry point. Parses the command line, logs, runs {@link Game}, and
 * exits the JVM with the resulting exit code.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) {
        Config config;
        try {
            config = Config.fromArgs(args);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.err.println(Config.USAGE);
            System.exit(2);
            // Unreached after System.exit, but it tells the compiler that config is assigned on
            // every path that continues.
            return;
        }

        Log.init(Version.APP_NAME);
        Log.info(Version.APP_NAME + " " + Version.STRING + " starting with " + config);

        int exitCode = 0;
        try {
            new Game(config).run();
            Log.info("clean shutdown");
        } catch (Throwable t) {
            Log.error("fatal error", t);
            exitCode = 1;
        } finally {
            Log.close();
        }
        System.exit(exitCode);
    }
}
