/*
 * Covers what happens around a player's join and quit: logins refused while unread notifications
 * wait, profile creation on first join, and the invitations and active team shown at join. It also
 * covers the delayed one-time introduction, the end of team chat mode on quit, and retention
 * purging at join. Stored data files are read back to check what the join wrote.
 */
package com.ralvetix.servernotify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class PlayerListenerTest extends ServerTestBase {
    @Test
    void unreadNotificationsRefuseLoginsOneAtATimeOldestFirst() throws Exception {
        // alex is an operator, so all three sends to offline sam get past the rate limit.
        run("join alex op", "join sam", "quit sam", "alex: /notify sam one", "alex: /notify sam two", "alex: /notify sam three");
        // Each refused login shows one notification, oldest first, with the count still waiting;
        // only the first refusal adds the not-a-ban note.
        List<String> out = run("join sam");
        assertSaw(out, "sam", "Login refused");
        assertSaw(out, "sam", "From alex");
        assertSaw(out, "sam", "one");
        assertSaw(out, "sam", "2 more unread notifications.");
        assertSaw(out, "sam", "This is a server notification, not a ban.");
        out = run("join sam");
        assertSaw(out, "sam", "two");
        assertSaw(out, "sam", "1 more unread notification.\nRejoin to view the next one.");
        assertNotSaw(out, "sam", "not a ban");
        assertSaw(run("join sam"), "sam", "This was your last unread notification.");
        // With no unread copy left, the join goes through.
        assertSaw(run("join sam"), "server", "sam joined.");
    }

    @Test
    void disabledModeNeverRefusesALogin() throws Exception {
        run("join alex op", "join sam", "quit sam", "alex: /notify sam one", "console: /notify settingMode notifications DISABLED");
        assertSaw(run("join sam"), "server", "sam joined.");
    }

    @Test
    void firstJoinCreatesTheProfileAndAttachesWaitingNotifications() throws Exception {
        assertSaw(run("console: /notifications player Newbie"), "CONSOLE", "That player has not joined.");
        // Names match without regard to case: the note to newbie reaches Newbie, and the profile
        // keeps the spelling used at join.
        run("console: /notify newbie hello");
        assertSaw(run("join Newbie"), "Newbie", "hello");
        assertSaw(run("console: /notifications player newbie"), "CONSOLE", "Received by Newbie");
        assertTrue(read("players.dat").contains(b64("Newbie")));
    }

    @Test
    void joinShowsInvitationsAndActiveTeamAndUpdatesMemberNames() throws Exception {
        String crew = "00000000-0000-0000-0000-00000000c0de";
        // alex's member record holds an old name; joining must rewrite it to alex in teams.dat.
        fixture("teams.dat", String.join("\t", "T", crew, b64("Crew"), uuid("alex").toString(), uuid("alex").toString(), "1", "#FF6666"),
                String.join("\t", "M", crew, uuid("alex").toString(), b64("oldname"), "1"));
        List<String> out = run("join sam", "quit sam", "join alex", "alex: /teammsg invite sam");
        assertSaw(out, "alex", "Active team: ● Crew");
        assertTrue(read("teams.dat").contains(b64("alex")));
        out = run("join sam");
        assertSaw(out, "sam", "Team Invitations");
        assertSaw(out, "sam", "alex invited you to ● Crew");
    }

    @Test
    void introductionAppearsOnceAfterTheDelayAndNotAfterAQuit() throws Exception {
        // Quitting cancels the pending introduction, and after rejoining it has still not shown
        // after 110 of waiting.
        List<String> out = run("join lee", "wait 100", "quit lee", "join lee", "wait 110");
        assertNotSaw(out, "lee", "/teammsg create <name>");
        // Ten more completes the delay, and the count checks the introduction appears exactly
        // once.
        out = run("wait 10");
        assertEquals(1, out.stream().filter(line -> line.contains("/teammsg create <name>  Create a private team")).count(), String.join("\n", out));
        // Once shown it is not shown again, even after a full delay.
        assertNotSaw(run("quit lee", "join lee", "wait 121"), "lee", "/teammsg create <name>");
    }

    @Test
    void quitEndsTeamChatMode() throws Exception {
        // alex turns team chat on and then quits; after rejoining, plain chat goes back to public
        // chat, which sam sees.
        run("join alex", "alex: /teammsg create Crew", "alex: /teammsg chat", "quit alex", "join alex", "join sam");
        assertSaw(run("alex: hello"), "sam", "<alex> hello");
    }

    @Test
    void retentionPurgesOldDismissedAndBlockedCopiesOnly() throws Exception {
        long now = System.currentTimeMillis();
        // Retention is 30 days by default, so copies dismissed or blocked 31 days ago are purged
        // at join and one dismissed 29 days ago is kept.
        fixture("notifications.dat",
                direct(1, "alex", "sam", "dismissed long ago", now - 40 * DAY, at("sam", now), at("sam", now - 31 * DAY), ""),
                direct(2, "alex", "sam", "dismissed lately", now - 40 * DAY, at("sam", now), at("sam", now - 29 * DAY), ""),
                direct(3, "alex", "sam", "blocked long ago", now - 40 * DAY, "", "", at("sam", now - 31 * DAY)));
        run("join sam");
        String stored = read("notifications.dat");
        // split with limit -1 keeps trailing empty parts, so length minus one counts sam's uuid as
        // a tab-bounded field in the stored file.
        assertEquals(2, stored.split("\t" + uuid("sam") + "\t", -1).length - 1, stored);
        List<String> out = run("sam: /notifications dismissed", "sam: /notifications blocked");
        assertSaw(out, "sam", "dismissed lately");
        assertNotSaw(out, "sam", "long ago");
        assertSaw(run("sam: /notifications settingNever dismissed", "sam: /notifications dismissed"), "sam", "Retention: Never");
    }
}
