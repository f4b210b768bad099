/*
 * Stamps each message with the local time and prints it to stdout. After init opens latest.log, it
 * also writes the message there. The writer and data directory are shared static state, so
 * messages logged before init or after close reach the console only.
 */
package com.dravilio.app;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/**
 * Lightweight logging that writes to the console and to {@code latest.log}
 * in the data directory ({@code %LOCALAPPDATA%} or the user's home, plus the
 * application name).
 */
public final class Log {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
    private static PrintWriter file;
    private static Path dataDir;

    private Log() {
    }

    public static void init(String appName) {
        // LOCALAPPDATA is used when set and not blank; otherwise the user's home directory is
        // used.
        String base = System.getenv("LOCALAPPDATA");
        if (base == null || base.isBlank()) {
            base = System.getProperty("user.home");
        }
        dataDir = Path.of(base, appName);
        try {
            Files.createDirectories(dataDir);
            // The default open options truncate an existing file, so each run starts fresh.
            // Auto-flush pushes every println to disk, so lines survive a crash.
            file = new PrintWriter(Files.newBufferedWriter(dataDir.resolve("latest.log")), true);
        } catch (IOException e) {
            // No file logging is fine; console logging still works.
            System.err.println("log file unavailable: " + e);
        }
    }

    public static Path dataDir() {
        return dataDir != null ? dataDir : Path.of(System.getProperty("user.home"), Version.APP_NAME);
    }

    public static void info(String message) {
        write("INFO  " + message);
    }

    public static void warn(String message) {
        write("WARN  " + message);
    }

    public static void error(String message, Throwable t) {
        StringWriter sw = new StringWriter();
        // The stack trace is rendered into the same string so it goes out as one stamped entry.
        t.printStackTrace(new PrintWriter(sw));
        write("ERROR " + message + "\n" + sw);
    }

    private static void write(String line) {
        String stamped = LocalTime.now().format(TIME) + " " + line;
        System.out.println(stamped);
        if (file != null) {
            file.println(stamped);
        }
    }

    public static void close() {
        if (file != null) {
            file.close();
            // Clearing the field makes later write calls fall back to console-only output.
            file = null;
        }
    }
}
