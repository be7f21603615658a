/*
 * Boots the plugin through the shared test base and checks what survives its lifecycle. It covers
 * the default config, the enable log line, command registration, and the connection-throttle
 * warning, including its absence when bukkit.yml sets an accepted value. It also covers migration
 * of older boolean feature keys to mode names and reload of every data file after a restart. The
 * last two tests hand-write data files with fixture, showing that a bad line is dropped alone and
 * that each older record layout still loads. Results are read from captured chat and console lines
 * and from the files on disk.
 */
package com.ralvetix.servernotify;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class LifecycleTest extends ServerTestBase {
    @Test
    void enableWritesDefaultsRegistersCommandsAndWarnsDisableSavesEveryFile() throws Exception {
        // An empty run still enables the plugin, so the enable log and config.yml can be checked
        // before any player acts.
        run();
        assertSaw(server.output, "WARNING", "connection throttle is 4000 ms");
        assertSaw(server.output, "INFO", "Server Notify System 2.3.0 enabled - 0 notifications, 0 teams, 0 pending invitations.");
        assertTrue(read("config.yml").contains("multi-confirm-at: 3"));
        List<String> out = run("join alex", "alex: /notify", "alex: /notifications", "alex: /teammsg", "alex: /tc hi");
        assertNotSaw(out, "alex", "Unknown command");
        assertSaw(out, "alex", "Notification Help");
        // The four data files are checked right after disabling, with nothing in between.
        server.disable();
        for (String file : List.of("players.dat", "notifications.dat", "teams.dat", "drafts.dat")) assertTrue(Files.exists(data(file)), file);
    }

    @Test
    void acceptedThrottleGivesNoWarningAndNoOperatorReminder() throws Exception {
        // Written before the first run so the plugin reads this throttle on enable; with 1000 ms
        // neither the console warning nor the operator setup reminder appears, even after the
        // wait.
        Files.writeString(folder.resolve("bukkit.yml"), "settings:\n  connection-throttle: 1000\n");
        List<String> out = run("join alex op", "wait 2");
        assertNotSaw(server.output, "WARNING", "connection throttle");
        assertNotSaw(out, "alex", "Server Notify System Setup");
    }

    @Test
    void olderFeatureBooleansAreMigratedToModes() throws Exception {
        // Only the older boolean keys are given; on load they must become mode names, so
        // players-can-send false turns into OPERATORS_ONLY and teams enabled false into DISABLED.
        fixture("config.yml", "notifications:", "  enabled: true", "  players-can-send: false", "teams:", "  enabled: false");
        List<String> out = run("join alex", "alex: /notify sam hi", "alex: /teammsg");
        assertTrue(read("config.yml").contains("notifications: OPERATORS_ONLY"));
        assertTrue(read("config.yml").contains("team-messaging: DISABLED"));
        assertSaw(out, "alex", "Only operators can send notifications right now.");
        assertSaw(out, "alex", "Team messaging is disabled.");
    }

    @Test
    void restartKeepsNotificationsProfilesTeamsInvitesSelectionsAndDrafts() throws Exception {
        // kim is offline when invited and notified, so both wait; sam opens a draft with one line
        // and turns sound off, giving one item of each kind to carry across the restart.
        run("join alex", "join sam", "join kim", "quit kim", "alex: /teammsg create Crew", "alex: /teammsg invite kim",
                "alex: /notify kim hello", "sam: /notify alex", "sam: first line", "sam: /notifications settingToggle sound");
        run("restart");
        assertSaw(server.output, "INFO", "1 notifications, 1 teams, 1 pending invitations.");
        assertSaw(run("sam: /notify composerView"), "sam", "first line");
        assertSaw(run("alex: /teammsg"), "alex", "Active team: ● Crew");
        assertSaw(run("sam: /notifications settings"), "sam", "Online notification sound: [OFF]");
        // The first join shows the waiting notification, because an unread one refuses the login
        // as PlayerListenerTest covers, so only the second join reaches the invitation.
        assertSaw(run("join kim"), "kim", "hello");
        assertSaw(run("join kim"), "kim", "alex invited you to ● Crew");
    }

    @Test
    void aMalformedLineSkipsOnlyThatLineInEachDataFile() throws Exception {
        long now = System.currentTimeMillis();
        String alex = uuid("alex").toString(), pio = uuid("pio").toString(), crew = uuid("crew").toString();
        // Each file gets one broken line first and one good line second; the enable count of 1
        // notification and 1 team shows only the broken line was skipped.
        fixture("players.dat", "P3\tnot-a-uuid",
                String.join("\t", "P3", pio, b64("pio"), "1", "true", "true", "0", "0", "0", "0", "0", "30", "30", "true", "false", "true", "15", "", ""));
        // Swapping the type field for an unknown word is enough to make this otherwise well-formed
        // record unreadable.
        fixture("notifications.dat", direct(1, "alex", "pio", "x", now, "", "", "").replace("\tDIRECT\t", "\tBOGUS\t"),
                direct(2, "alex", "pio", "kept", now, at("pio", now), "", ""));
        fixture("teams.dat", "T\ttruncated", String.join("\t", "T", crew, b64("Crew"), alex, alex, "1", "#62DDE3"),
                String.join("\t", "M", crew, alex, b64("alex"), "1"));
        fixture("drafts.dat", "D\tnot-a-uuid\tDIRECT\t\t", String.join("\t", "D", alex, "DIRECT", b64(pio + "|" + b64("pio") + "|false"), b64("draft")));
        // The draft for alex loaded, so it answers with the continue prompt before the new send
        // goes out.
        List<String> out = run("join alex", "join pio", "alex: /notify composerCancel", "alex: /notify pio hi");
        assertSaw(server.output, "INFO", "1 notifications, 1 teams, 0 pending invitations.");
        assertSaw(out, "alex", "Continuing your notification to pio.");
        assertSaw(out, "pio", "hi");
        // No sound cue for pio here follows from the kept profile line.
        assertNotSaw(out, "pio", "(sound");
    }

    @Test
    void olderNotificationAndProfileFormatsLoad() throws Exception {
        long now = System.currentTimeMillis();
        String alex = uuid("alex").toString(), pat = uuid("pat").toString(), pia = uuid("pia").toString(), pio = uuid("pio").toString();
        // Three profile prefixes, P, P2 and P3, each with its own field count, must all parse.
        fixture("players.dat",
                String.join("\t", "P", pat, b64("pat"), "1", "true", "true", "0", "0", "0", "0", "0"),
                String.join("\t", "P2", pia, b64("pia"), "1", "true", "true", "0", "0", "0", "0", "0", "30", "true", "15", alex, ""),
                String.join("\t", "P3", pio, b64("pio"), "1", "true", "true", "0", "0", "0", "0", "0", "30", "30", "true", "false", "true", "15", "", ""));
        // N, N2 and N3 records mirror the three profile formats and are read back below by ids 1,
        // 2 and 3.
        fixture("notifications.dat", "nextId=4",
                String.join("\t", "N", "1", "DIRECT", alex, b64("alex"), pat, b64("pat"), b64("oldest format"), Long.toString(now), "", "", "", ""),
                String.join("\t", "N2", "2", "DIRECT", alex, b64("alex"), b64("second format"), Long.toString(now),
                        b64(pia + "|" + b64("pia")), "", "", b64(at("pia", now)), "", "false", "false"),
                String.join("\t", "N3", "3", "DIRECT", alex, b64("alex"), b64("third format"), Long.toString(now),
                        b64(pio + "|" + b64("pio")), "", b64(at("pio", now)), "", "", "", "false", "false"));
        List<String> out = run("console: /notifications read 1", "console: /notifications read 2", "console: /notifications read 3");
        assertSaw(out, "CONSOLE", "oldest format");
        // pat never joined, so the oldest-format copy is still unread.
        assertSaw(out, "CONSOLE", "State: 1 unread");
        assertSaw(out, "CONSOLE", "second format");
        assertSaw(out, "CONSOLE", "third format");
        assertSaw(run("join pat"), "pat", "oldest format");
        assertSaw(run("join pia", "pia: /notifications dismissed"), "pia", "second format");
        // pia's P2 profile line names alex, and alex's new note for pia ends up in blocked while
        // pio receives it directly.
        out = run("join alex", "join pio", "alex: /notify pio, pia later");
        assertNotSaw(out, "pio", "(sound");
        assertSaw(out, "pio", "later");
        assertNotSaw(out, "pia", "later");
        assertSaw(run("pia: /notifications blocked"), "pia", "later");
    }
}
