/*
 * Exercises /notify end to end: sends to named players, confirmation once the recipient count
 * reaches the threshold, and suggestions for unknown names. It also covers the chat-line composer
 * and its draft surviving a restart, broadcast audiences, rate and offline-queue limits, console
 * sends, feature modes, the server settings pages and tab completion. Each step is a script line
 * handed to run, and results are checked against what each player, the console or the server saw.
 * Limits that would get in the way are moved first through the same settingAdjust commands an
 * operator uses.
 */
package com.ralvetix.servernotify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class NotifyCommandTest extends ServerTestBase {
    @Test
    void directSendReachesOnlineAtOnceAndOfflineAtLogin() throws Exception {
        // kim is offline at send time, so the copy waits for kim's next join while sam, online,
        // gets it at once with the sound cue.
        List<String> out = run("join alex", "join sam", "join kim", "quit kim", "alex: /notify sam, kim hi there");
        assertSaw(out, "sam", "hi there");
        assertSaw(out, "sam", "(sound block.note_block.pling)");
        assertSaw(out, "alex", "Notification sent to 2 players.");
        // Delivery to an online player counts as read, so nothing is left unread.
        assertSaw(run("sam: /notifications unread"), "sam", "No unread notifications.");
        assertSaw(run("join kim"), "kim", "hi there");
    }

    @Test
    void threeRecipientsAskBeforeSending() throws Exception {
        run("join alex", "join sam", "join kim", "join lee");
        // Three recipients reach the default confirm threshold of 3, so nothing is delivered until
        // confirmSend.
        List<String> out = run("alex: /notify sam, kim, lee hello");
        assertSaw(out, "alex", "[Send] (/notify confirmSend)");
        assertNotSaw(out, "sam", "hello");
        out = run("alex: /notify confirmSend");
        assertSaw(out, "sam", "hello");
        assertSaw(out, "alex", "Notification sent to 3 players.");
        // cancelSend drops the pending send, so the following confirm finds nothing.
        out = run("alex: /notify sam, kim, lee again", "alex: /notify cancelSend", "alex: /notify confirmSend");
        assertSaw(out, "alex", "There is no notification waiting for confirmation.");
        assertNotSaw(out, "sam", "again");
    }

    @Test
    void unknownNamesOfferSuggestionsExactNameOrCancel() throws Exception {
        List<String> out = run("join alex", "join sam", "join kim", "alex: /notify sma, kmi hi");
        assertSaw(out, "alex", "Did you mean");
        assertSaw(out, "alex", "[sam] (/notify useSuggested " + uuid("sam") + " sma)");
        assertSaw(out, "alex", "(/notify pendingCancel)");
        // A suggestion is used up once taken, so repeating it is refused, and sam still gets
        // nothing until kmi is resolved too.
        out = run("alex: /notify useSuggested " + uuid("sam") + " sma", "alex: /notify useSuggested " + uuid("sam") + " sma");
        assertSaw(out, "alex", "That player suggestion is no longer available.");
        assertNotSaw(out, "sam", "hi");
        assertSaw(run("alex: /notify useSuggested " + uuid("kim") + " kmi"), "sam", "hi");
        // useExact sends to a name that never joined; the copy waits and reaches zed on first
        // join.
        out = run("alex: /notify zed later", "alex: /notify useExact");
        assertSaw(out, "alex", "zed has never joined.");
        assertSaw(out, "alex", "Notification sent.");
        assertSaw(run("join zed"), "zed", "later");
        // pendingCancel drops the waiting name, so useExact afterwards has nothing to use.
        out = run("alex: /notify zoe x", "alex: /notify pendingCancel", "alex: /notify useExact");
        assertSaw(out, "alex", "There is no player name waiting for confirmation.");
    }

    @Test
    void composerCollectsChatLinesSurvivesRestartAndSends() throws Exception {
        // With a draft open, plain chat lines go into it instead of public chat, and "view
        // message" shows them joined by newlines; sam never sees them as chat.
        List<String> out = run("join alex", "join sam", "alex: /notify sam", "alex: first line", "alex: second line", "alex: view message");
        assertSaw(out, "alex", "Writing to sam.");
        assertSaw(out, "alex", "first line\nsecond line");
        assertNotSaw(out, "sam", "<alex>");
        // The draft outlives a restart and a rejoin, and the composer greets alex again.
        out = run("restart", "quit alex", "join alex");
        assertSaw(out, "alex", "Continuing your notification to sam.");
        out = run("alex: send");
        assertSaw(out, "sam", "first line\nsecond line");
        assertSaw(run("alex: /notify sam", "alex: /notify composerCancel"), "alex", "Draft cancelled.");
    }

    @Test
    void composerEnforcesTheLengthLimit() throws Exception {
        // -5000 pushes the maximum length down to its floor of 100, so a 101-character line is
        // refused and the draft stays empty.
        run("join alex", "join sam", "console: /notify settingAdjust messages notifications.max-length -5000", "alex: /notify sam");
        List<String> out = run("alex: " + "x".repeat(101), "alex: /notify composerSend");
        assertSaw(out, "alex", "That line would exceed 100 characters.");
        assertSaw(out, "alex", "Write the notification first.");
    }

    @Test
    void audiencesNeedPermissionAndReachTheRightPlayers() throws Exception {
        assertSaw(run("join alex", "join sam", "alex: /notify everyone hi"), "alex", "Only moderators can notify large audiences.");
        // sam, already known, gets J1 and E1 but not N1; newbie, joining for the first time
        // afterwards, gets E1 and then N1.
        List<String> out = run("perm alex servernotify.notify.broadcast", "alex: /notify joined J1", "alex: /notify everyone E1", "alex: /notify newcomers N1");
        assertSaw(out, "sam", "J1");
        assertSaw(out, "sam", "E1");
        assertNotSaw(out, "sam", "N1");
        // newbie's first join is refused with E1 and one more waiting, so the second join shows
        // N1.
        out = run("join newbie");
        assertSaw(out, "newbie", "E1");
        assertSaw(out, "newbie", "1 more unread notification.");
        assertSaw(run("join newbie"), "newbie", "N1");
        assertSaw(run("alex: /notify newcomers"), "alex", "Writing to new players.");
    }

    @Test
    void ordinarySendersAreRateLimitedUnlessTheyMayBypass() throws Exception {
        // The third send is refused with the wait until room frees; the regex allows for a few
        // seconds passing.
        List<String> out = run("join alex", "join sam", "alex: /notify sam one", "alex: /notify sam two", "alex: /notify sam three");
        assertTrue(out.stream().anyMatch(line -> line.matches("\\[alex] You can send another notification in (5m 0s|4m \\d+s)\\.")), String.join("\n", out));
        assertNotSaw(out, "sam", "three");
        // The bypass permission lifts the limit, and operator kim is not held back either.
        assertSaw(run("perm alex servernotify.notify.bypasslimit", "alex: /notify sam three"), "sam", "three");
        assertSaw(run("join kim op", "kim: /notify sam a", "kim: /notify sam b", "kim: /notify sam c"), "sam", "c");
    }

    @Test
    void offlineQueueCapsPerSenderAndInTotal() throws Exception {
        run("join alex", "join kim", "join sam", "quit sam");
        // Each same-recipient window is raised by 10 so that only the offline queue can stop
        // alex's fourth send.
        for (String window : List.of("five-minutes", "two-hours", "day")) run("console: /notify settingAdjust limits notifications.limits.same-recipient." + window + " 10");
        List<String> out = run("alex: /notify sam 1", "alex: /notify sam 2", "alex: /notify sam 3", "alex: /notify sam 4");
        assertSaw(out, "alex", "sam already has too many unread notifications from you.");
        // Cutting the total queue by 100 takes it to its floor; kim's first note still fits and
        // the second finds the queue full.
        out = run("console: /notify settingAdjust offline notifications.offline-queue.total -100", "kim: /notify sam first", "kim: /notify sam second");
        assertSaw(out, "kim", "Notification sent.");
        assertSaw(out, "kim", "sam has a full offline notification queue.");
        // The console's send is accepted even with sam's queue full.
        assertSaw(run("console: /notify sam from console"), "CONSOLE", "Notification sent.");
    }

    @Test
    void consoleNamesThatNeverJoinedWaitAndAMessageIsRequired() throws Exception {
        assertSaw(run("console: /notify ghost"), "CONSOLE", "Include a message when using the console.");
        // Names that never joined are accepted from the console and the note waits for the first
        // join of that name.
        assertSaw(run("console: /notify ghost, Ghost boo"), "CONSOLE", "Notification sent.");
        List<String> out = run("join ghost");
        assertSaw(out, "ghost", "From CONSOLE");
        assertSaw(out, "ghost", "boo");
    }

    @Test
    void helpAndFeatureModes() throws Exception {
        assertSaw(run("join alex", "alex: /notify"), "alex", "Notification Help");
        // In OPERATORS_ONLY mode ordinary players are turned away even from help, while operator
        // kim can still send.
        assertSaw(run("console: /notify settingMode notifications OPERATORS_ONLY", "alex: /notify"), "alex", "Only operators can send notifications right now.");
        assertSaw(run("join kim op", "kim: /notify alex hi"), "alex", "hi");
        assertSaw(run("console: /notify settingMode notifications DISABLED", "kim: /notify alex hi"), "kim", "Notifications are currently disabled by the server.");
    }

    @Test
    void serverSettingsPagesChangeConfigForOperatorsOnly() throws Exception {
        // The console may open server settings pages; each line carries a button running
        // settingAdjust with the page, config key and step.
        List<String> out = run("console: /notify settings limits");
        assertSaw(out, "CONSOLE", "5 minutes: 5");
        assertSaw(out, "CONSOLE", "(/notify settingAdjust limits notifications.limits.actions.five-minutes 1)");
        out = run("console: /notify settingAdjust limits notifications.limits.actions.five-minutes 1");
        assertSaw(out, "CONSOLE", "5 minutes: 6");
        // The change is saved straight into config.yml.
        assertTrue(read("config.yml").contains("five-minutes: 6"));
        assertSaw(run("join alex op", "alex: /notify settingToggle general onboarding.enabled"), "alex", "New-player introduction: [OFF]");
        assertTrue(read("config.yml").contains("enabled: false"));
        assertSaw(run("console: /notify settingMode teams OPERATORS_ONLY"), "CONSOLE", "Team messaging: Operators Only");
        assertTrue(read("config.yml").contains("team-messaging: OPERATORS_ONLY"));
        // sam lacks operator rights and features keys cannot be toggled, so config still holds
        // EVERYONE.
        out = run("join sam", "sam: /notify settings", "sam: /notify settingMode notifications DISABLED", "console: /notify settingToggle general features.notifications");
        assertSaw(out, "sam", "You cannot change SNS server settings.");
        assertSaw(out, "CONSOLE", "That setting is not available here.");
        assertTrue(read("config.yml").contains("notifications: EVERYONE"));
    }

    @Test
    void throttleHelpAndOperatorReminderUpToTheConfiguredJoins() throws Exception {
        // Lowering the reminder count by 4 leaves it so the reminder shows on the first operator
        // join but not the next.
        run("console: /notify settingAdjust general setup.operator-reminder-joins -4");
        List<String> out = run("join alex op", "wait 1");
        // The throttle is still at 4000 ms in this test, so the reminder points to it.
        assertSaw(out, "alex", "Paper's connection throttle is 4000 ms.");
        assertSaw(out, "alex", "[Show Setting] (/notify throttleHelp)");
        assertSaw(run("alex: /notify throttleHelp"), "alex", "  connection-throttle: 400");
        assertNotSaw(run("quit alex", "join alex op", "wait 1"), "alex", "Server Notify System Setup");
        assertSaw(run("join sam", "sam: /notify throttleHelp"), "sam", "Only operators can view this setup help.");
    }

    @Test
    void tabCompletionOffersKnownNamesAndPermittedWords() throws Exception {
        run("join alex", "join sam", "join samuel");
        assertEquals(List.of("sam", "samuel"), server.tab("alex", "notify sa"));
        // After a comma only the last name is completed, and sam, already chosen, is left out.
        assertEquals(List.of("samuel"), server.tab("alex", "notify sam, s"));
        // Once the message has begun, no names are offered.
        assertEquals(List.of(), server.tab("alex", "notify sam hi s"));
        List<String> words = new ArrayList<>(server.tab("alex", "notify "));
        // Ordinary players get player words but not audience or settings words; the console gets
        // both.
        assertTrue(words.contains("player") && !words.contains("joined") && !words.contains("settings"), words::toString);
        words = new ArrayList<>(server.tab("console", "notify "));
        assertTrue(words.contains("everyone") && words.contains("settings"), words::toString);
        assertEquals(List.of("limits"), server.tab("console", "notify settings li"));
    }
}
