/*
 * Writes notification histories straight into notifications.dat to check how far back each
 * rate-limit window looks and what wait it reports. It then checks that out-of-range config values
 * are clamped on load and that settingAdjust keeps values inside their bounds. Expected waits are
 * matched as regexes because a few seconds may pass between writing the fixture and sending.
 */
package com.ralvetix.servernotify;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The rate-limit windows and Settings' clamps, which the send and settings jobs rest on. */
class RulesTest extends ServerTestBase {
    /**
     * Passes when any line is that player's wait message with a duration matching pattern; on
     * failure the whole output is shown.
     */
    static void assertWait(List<String> out, String who, String pattern) {
        assertTrue(out.stream().anyMatch(line -> line.matches("\\[" + who + "] You can send another notification in (" + pattern + ")\\.")), String.join("\n", out));
    }

    @Test
    void eachWindowCountsItsOwnHistoryAndReportsTheWaitUntilRoomFrees() throws Exception {
        long now = System.currentTimeMillis();
        List<String> lines = new ArrayList<>();
        int id = 1;
        // alex's ten sends 90 minutes ago keep alex blocked, and the wait is 120 - 90 = 30 minutes
        // until they leave the two-hour window.
        for (int i = 0; i < 10; i++) lines.add(direct(id++, "alex", "p" + i, "x", now - 90 * MINUTE - i, "", "", ""));
        // cat's four read copies to sam three hours ago hold the same-recipient day window, so the
        // wait is 24 - 3 = 21 hours.
        for (int i = 0; i < 4; i++) lines.add(direct(id++, "cat", "sam", "x", now - 3 * HOUR - i, at("sam", now), "", ""));
        // dan's twenty sends are a minute older than a day, outside every window, so dan can send.
        for (int i = 0; i < 20; i++) lines.add(direct(id++, "dan", "p" + i, "x", now - DAY - MINUTE, "", "", ""));
        StringBuilder eight = new StringBuilder();
        for (int i = 0; i < 8; i++) eight.append(i == 0 ? "" : "\n").append(uuid("q" + i)).append('|').append(b64("q" + i));
        String bobLine = direct(id++, "bob", "q0", "x", now - MINUTE, "", "", "");
        // bob's record is rewritten so its one send a minute ago carries eight recipients,
        // blocking bob for 5 - 1 = 4 minutes.
        lines.add(bobLine.replace("\t" + b64(uuid("q0") + "|" + b64("q0")) + "\t", "\t" + b64(eight.toString()) + "\t"));
        fixture("notifications.dat", lines.toArray(String[]::new));
        run("join sam", "join alex", "join bob", "join cat", "join dan");
        assertWait(run("alex: /notify sam hi"), "alex", "30m 0s|29m \\d+s");
        assertWait(run("bob: /notify sam hi"), "bob", "4m 0s|3m \\d+s");
        assertWait(run("cat: /notify sam hi"), "cat", "21h 0m|20h 59m");
        assertSaw(run("dan: /notify sam hi"), "dan", "Notification sent.");
    }

    @Test
    void settingsClampStoredValuesAndParseModeLabels() throws Exception {
        // Values below their floors, a mode written as a label and an unknown mode word test
        // parsing on load.
        fixture("config.yml", "features:", "  notifications: operators only", "  team-messaging: bogus",
                "notifications:", "  max-recipients: 0", "  max-length: 5", "  multi-confirm-at: 1");
        List<String> out = run("console: /notify settings", "console: /notify settings messages");
        // The label "operators only" parses to the mode, and the unknown word falls back to
        // Everyone.
        assertSaw(out, "CONSOLE", "Notifications: Operators Only");
        assertSaw(out, "CONSOLE", "Team messaging: Everyone");
        // A length of 5 is raised to 100 and 0 recipients to 1; the threshold of 1 fits under
        // that.
        assertSaw(out, "CONSOLE", "Maximum length: 100 characters");
        assertSaw(out, "CONSOLE", "Maximum recipients: 1 players");
        assertSaw(out, "CONSOLE", "Confirm at: 1 recipients");
    }

    @Test
    void adjustKeepsBoundsAndTheConfirmThresholdUnderMaximumRecipients() throws Exception {
        // From the default of 3, a step of +10 stops at 6, the default maximum recipients, since
        // the threshold cannot exceed it.
        assertSaw(run("console: /notify settingAdjust messages notifications.multi-confirm-at 10"), "CONSOLE", "Confirm at: 6 recipients");
        List<String> out = run("console: /notify settingAdjust messages notifications.max-recipients -4");
        // Dropping the maximum from 6 to 2 pulls the threshold down with it, and the saved config
        // shows the change.
        assertSaw(out, "CONSOLE", "Maximum recipients: 2 players");
        assertSaw(out, "CONSOLE", "Confirm at: 2 recipients");
        assertTrue(read("config.yml").contains("multi-confirm-at: 2"));
        // The maximum tops out at 50.
        assertSaw(run("console: /notify settingAdjust messages notifications.max-recipients 100"), "CONSOLE", "Maximum recipients: 50 players");
        // per-sender stops at 20 going up, so the step down shows 19.
        out = run("console: /notify settingAdjust offline notifications.offline-queue.per-sender 100", "console: /notify settingAdjust offline notifications.offline-queue.per-sender -1");
        assertSaw(out, "CONSOLE", "Waiting per sender: 19");
        assertTrue(read("config.yml").contains("per-sender: 19"));
        // Retention days stop at 0 and the introduction delay at 10 seconds.
        assertSaw(run("console: /notify settingAdjust retention notifications.dismissed-retention-days -100"), "CONSOLE", "Dismissed messages: 0 days");
        assertSaw(run("console: /notify settingAdjust general onboarding.delay-seconds -1000"), "CONSOLE", "Introduction delay: 10 seconds");
    }
}
