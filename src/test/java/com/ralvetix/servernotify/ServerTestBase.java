/*
 * Loads the compiled plugin into a StandInServer rooted at a JUnit temporary folder and drives it
 * with console lines. run starts the server lazily on its first call, so fixture has to write data
 * files before that call. Each later call returns only the output lines that its own lines
 * produced. The static helpers build player UUIDs, base64 fields and N4 notification lines in the
 * plugin's data format, and the assertions match output by the "[name] " prefix the server prints;
 * after each test, any SEVERE line fails it.
 */
package com.ralvetix.servernotify;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

/**
 * Runs the plugin from target/classes in the stand-in server, driven by the console's lines
 * ("join alex", "alex: /notify sam hi", "wait 5", ...).
 */
abstract class ServerTestBase {
    static final long MINUTE = 60_000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

    @TempDir Path folder;
    StandInServer server;

    /** Starts the server on first use; returns what the lines printed. */
    List<String> run(String... lines) throws Exception {
        if (server == null) {
            server = new StandInServer(folder, null);
            server.load(Path.of("target", "classes"));
            server.enable();
        }
        // Remembers where the output stood so that only lines printed by this call are returned,
        // even when earlier calls printed output.
        int from = server.output.size();
        for (String line : lines) server.run(line);
        // Copies the slice, because a subList view would change as later calls keep appending to
        // server.output.
        return List.copyOf(server.output.subList(from, server.output.size()));
    }

    Path data(String file) { return folder.resolve("plugins").resolve("ServerNotify").resolve(file); }

    String read(String file) throws IOException { return Files.readString(data(file)); }

    /** Writes a data file before the server starts. */
    void fixture(String file, String... lines) throws IOException {
        Files.createDirectories(data(file).getParent());
        Files.write(data(file), List.of(lines));
    }

    static UUID uuid(String name) { return StandInServer.offlineUuid(name); }

    static String b64(String text) { return TextUtil.b64(text); }

    static String at(String name, long millis) { return uuid(name) + ":" + millis; }

    /** A direct notification in the N4 format; read, dismissed and blocked are at(...) entries or "". */
    static String direct(int id, String sender, String recipient, String body, long createdAt, String read, String dismissed, String blocked) {
        // Builds one tab-separated line: sender and body are base64 text, and the recipient field
        // is base64 of "uuid|base64(name)". The read, dismissed and blocked entries are
        // base64-encoded as given, so "" stays an empty field.
        return String.join("\t", "N4", Integer.toString(id), "DIRECT", uuid(sender).toString(), b64(sender), b64(body),
                Long.toString(createdAt), b64(uuid(recipient) + "|" + b64(recipient)), "", b64(read), b64(dismissed), b64(blocked),
                "", "false", "false", "false");
    }

    static void assertSaw(List<String> out, String who, String text) {
        // A line counts only if it starts with "[who] " and contains the text, so assertNotSaw
        // with "" rejects any line at all for that name.
        assertTrue(out.stream().anyMatch(line -> line.startsWith("[" + who + "] ") && line.contains(text)),
                () -> who + " did not get \"" + text + "\" in:\n" + String.join("\n", out));
    }

    static void assertNotSaw(List<String> out, String who, String text) {
        assertFalse(out.stream().anyMatch(line -> line.startsWith("[" + who + "] ") && line.contains(text)),
                () -> who + " got \"" + text + "\" in:\n" + String.join("\n", out));
    }

    @AfterEach
    void noErrors() {
        // Relies on the empty-text rule above: any "[SEVERE] " line fails the test, for example a
        // logged save failure. Tests that never started a server are skipped.
        if (server != null) assertNotSaw(server.output, "SEVERE", "");
    }
}
