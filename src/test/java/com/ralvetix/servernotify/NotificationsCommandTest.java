/*
 * Drives the /notifications command as players, operators and the console, checking each inbox
 * view and the actions on a notification as they appear in chat. The tests cover paging, reading,
 * dismissing, restoring, deleting and removing from sent history. They also cover retraction of
 * unread copies, dismiss-all with its confirmation, sender blocking, personal settings and the
 * permission-gated audit pages. Buttons are asserted in their rendered "[label] (command)" form,
 * so each test also pins the exact command a button runs.
 */
package com.ralvetix.servernotify;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class NotificationsCommandTest extends ServerTestBase {
    @Test
    void viewsShowFourToAPageWithPreviousAndNext() throws Exception {
        // alex joins as an operator, which lets all five sends through where an ordinary sender is
        // rate-limited by the third, as NotifyCommandTest shows.
        run("join alex op", "join sam");
        for (int i = 1; i <= 5; i++) run("alex: /notify sam message " + i);
        List<String> out = run("sam: /notifications");
        // Five notifications at four a page give two pages; newest comes first, so message 5 is on
        // page 1 and message 1 alone on page 2.
        assertSaw(out, "sam", "Page 1 / 2");
        assertSaw(out, "sam", "[Next ▶] (/notifications page inbox 2)");
        assertSaw(out, "sam", "message 5");
        assertNotSaw(out, "sam", "message 1");
        out = run("sam: /notifications page inbox 2");
        assertSaw(out, "sam", "message 1");
        assertSaw(out, "sam", "[◀ Previous] (/notifications page inbox 1)");
        // sam was online, so every copy was read on arrival and the unread view is empty.
        assertSaw(run("sam: /notifications unread"), "sam", "No unread notifications.");
        assertSaw(run("sam: /notifications dismissed"), "sam", "No dismissed notifications.");
        assertSaw(run("sam: /notifications blocked"), "sam", "No blocked notifications.");
        // Each sent notification shows how many of its recipients have read it; one recipient who
        // read it gives 1 of 1.
        assertSaw(run("alex: /notifications sent"), "alex", "1 of 1 read");
    }

    @Test
    void readDismissRestoreDeleteAndRemoveFromSentHistory() throws Exception {
        // Switching notifications to DISABLED before sam rejoins keeps the unread copy from
        // refusing the login, so sam joins and the copy stays unread.
        run("join alex", "join sam", "quit sam", "alex: /notify sam hello", "console: /notify settingMode notifications DISABLED", "join sam");
        List<String> out = run("sam: /notifications");
        assertSaw(out, "sam", "UNREAD • From alex");
        assertSaw(out, "sam", "1 unread");
        // The trailing view name and page make the reply keep the reader's place, so the Dismiss
        // button returns to inbox page 1.
        out = run("sam: /notifications read 1 inbox 1");
        assertSaw(out, "sam", "hello");
        assertSaw(out, "sam", "[Dismiss] (/notifications dismiss 1 inbox 1)");
        assertSaw(run("sam: /notifications unread"), "sam", "No unread notifications.");
        // The sender's detail view reflects the recipient's state, here Read once sam has opened
        // it.
        assertSaw(run("alex: /notifications read 1 sent 1"), "alex", "sam — Read ");
        assertSaw(run("sam: /notifications dismiss 1 inbox 1", "sam: /notifications dismissed"), "sam", "[Restore] (/notifications restore 1 1)");
        assertSaw(run("sam: /notifications restore 1 1", "sam: /notifications"), "sam", "hello");
        // Deleting from dismissed removes the copy for good: restore fails and the sender later
        // sees Deleted.
        out = run("sam: /notifications dismiss 1 inbox 1", "sam: /notifications delete 1 dismissed 1", "sam: /notifications restore 1 1", "sam: /notifications");
        assertSaw(out, "sam", "That notification cannot be restored.");
        assertSaw(out, "sam", "Your inbox is empty.");
        assertSaw(run("alex: /notifications read 1 sent 1"), "alex", "sam — Deleted");
        assertSaw(run("alex: /notifications removeSent 1 1"), "alex", "No sent notifications.");
    }

    @Test
    void retractRemovesUnreadCopiesOnlyAndNeedsTheSenderOrAdmin() throws Exception {
        // sam, online, reads the copy at once while kim, offline, keeps it unread; retraction must
        // remove only kim's.
        run("join alex", "join sam", "join kim", "quit kim", "alex: /notify sam, kim secret");
        // Being a recipient is not enough; only the sender or an admin may retract.
        assertSaw(run("sam: /notifications retractAsk 1"), "sam", "You cannot retract that notification.");
        List<String> out = run("alex: /notifications retractAsk 1", "alex: /notifications retractConfirm");
        assertSaw(out, "alex", "[Retract] (/notifications retractConfirm)");
        assertSaw(out, "alex", "Notification retracted.");
        // The first confirm uses up the confirmation, so a second one reports it expired.
        assertSaw(run("alex: /notifications retractConfirm"), "alex", "That confirmation expired.");
        // With the unread copy gone, kim's join is no longer refused.
        assertSaw(run("join kim"), "server", "kim joined.");
        assertSaw(run("kim: /notifications"), "kim", "Your inbox is empty.");
        assertSaw(run("sam: /notifications"), "sam", "secret");
        assertSaw(run("perm sam servernotify.admin", "sam: /notifications retractAsk 1"), "sam", "Retract unread copies?");
    }

    @Test
    void dismissAllAsksFirst() throws Exception {
        run("join alex", "join sam", "alex: /notify sam a", "alex: /notify sam b");
        assertSaw(run("sam: /notifications clearAsk"), "sam", "[Yes, Clear] (/notifications clearConfirm)");
        // Cancelling discards the pending confirmation, so the later confirm finds nothing and the
        // inbox still offers Dismiss All.
        List<String> out = run("sam: /notifications clearCancel", "sam: /notifications clearConfirm");
        assertSaw(out, "sam", "That confirmation expired.");
        assertSaw(out, "sam", "[Dismiss All] (/notifications clearAsk)");
        assertSaw(run("sam: /notifications clearAsk", "sam: /notifications clearConfirm"), "sam", "Your inbox is empty.");
        // Dismiss all moves copies to dismissed rather than deleting them.
        assertSaw(run("sam: /notifications dismissed"), "sam", "From alex");
    }

    @Test
    void blockingRoutesASenderToBlockedAndRefusesTheirInvitations() throws Exception {
        run("join alex", "join sam", "alex: /notify sam first", "alex: /teammsg create Crew");
        // Blocking from a received copy blocks its sender and offers an undo that runs unblock
        // with the sender's uuid.
        List<String> out = run("sam: /notifications blockSender 1 inbox 1");
        assertSaw(out, "sam", "alex blocked.");
        assertSaw(out, "sam", "[Undo] (/notifications unblock " + uuid("alex") + ")");
        // After the block, alex's new note goes to blocked without the usual popup, and alex's
        // invitation is refused.
        out = run("alex: /notify sam second", "alex: /teammsg invite sam", "sam: /notifications blocked");
        assertNotSaw(out, "sam", "Server Notification");
        assertSaw(out, "sam", "second");
        assertSaw(out, "alex", "That player is not accepting team invitations from you.");
        out = run("sam: /notifications settings");
        assertSaw(out, "sam", "notifications and invitations");
        assertSaw(run("sam: /notifications moveBlocked 2 1", "sam: /notifications"), "sam", "second");
        run("sam: /notifications unblock " + uuid("alex"));
        // Unblocking reopens invitations, and inviteBlock then shuts only invitations and drops
        // the one just received.
        assertSaw(run("alex: /teammsg invite sam"), "sam", "alex invited you to ● Crew");
        assertSaw(run("sam: /notifications inviteBlock " + uuid("alex")), "sam", "alex can no longer invite you to teams.");
        assertSaw(run("sam: /teammsg accept"), "sam", "You have no team invitations.");
    }

    @Test
    void personalSettingsChangeAcceptingSoundAndRetention() throws Exception {
        // With accept off, a player's note goes to blocked while an operator's still arrives; with
        // sound off no sound cue plays.
        List<String> out = run("join alex", "join sam", "join kim op", "sam: /notifications settingToggle accept", "sam: /notifications settingToggle sound",
                "alex: /notify sam from a player", "kim: /notify sam from an operator");
        assertSaw(out, "sam", "Player notifications: [OFF] (/notifications settingToggle accept)");
        assertNotSaw(out, "sam", "From alex");
        assertSaw(out, "sam", "from an operator");
        assertNotSaw(out, "sam", "(sound");
        assertSaw(run("sam: /notifications blocked"), "sam", "from a player");
        // Dismissed retention starts at 30 days here, so a step of -7 shows 23.
        assertSaw(run("sam: /notifications settingAdjust dismissed -7"), "sam", "Retention: 23 days");
        assertSaw(run("sam: /notifications settingNever blocked", "sam: /notifications settingAdjust blocked -1"), "sam", "Retention: 3650 days");
    }

    @Test
    void auditForTheConsoleAndPermittedPlayers() throws Exception {
        run("join alex", "join sam", "quit sam", "alex: /notify sam pending one", "console: /notify ghost future one");
        assertSaw(run("console: /notifications"), "CONSOLE", "ID 1 • alex → sam • 1 unread");
        assertSaw(run("console: /notifications pending"), "CONSOLE", "ID 1 • alex");
        // A name that never joined is kept as a future target and counted apart from unread
        // copies.
        assertSaw(run("console: /notifications future"), "CONSOLE", "0 unread, 1 waiting for first join");
        assertSaw(run("console: /notifications player sam"), "CONSOLE", "Received by sam");
        assertSaw(run("console: /notifications sent alex"), "CONSOLE", "Sent by alex");
        List<String> out = run("console: /notifications stats");
        assertSaw(out, "CONSOLE", "Pending offline deliveries: 1");
        assertSaw(out, "CONSOLE", "Future-player targets: 1");
        assertSaw(run("console: /notifications read 1"), "CONSOLE", "pending one");
        // kim has neither permission yet; the audit permission opens the views, but retracting
        // there also needs the manage permission.
        assertSaw(run("join kim", "kim: /notifications audit"), "kim", "You cannot use the notification audit view.");
        out = run("perm kim servernotify.notifications.audit", "kim: /notifications audit pending", "kim: /notifications audit retract 1");
        assertSaw(out, "kim", "Pending offline notifications");
        assertSaw(out, "kim", "You cannot manage notifications.");
        assertSaw(run("perm kim servernotify.notifications.manage", "kim: /notifications audit retract 1"), "kim", "Notification retracted.");
        // Deleting the console's notification 2 leaves one stored record.
        assertSaw(run("console: /notifications delete 2", "console: /notifications stats"), "CONSOLE", "Stored records: 1");
    }

    @Test
    void tabCompletionOffersViewsAndAuditWords() throws Exception {
        run("join sam");
        // Words come back in alphabetical order, and audit is offered only with the audit
        // permission.
        assertEquals(List.of("blocked", "dismissed", "inbox", "sent", "settings", "unread"), server.tab("sam", "notifications "));
        run("perm sam servernotify.notifications.audit");
        assertEquals(List.of("audit"), server.tab("sam", "notifications a"));
        // The console gets audit words at the top level, and player completes to known names.
        assertEquals(List.of("pending", "player"), server.tab("console", "notifications p"));
        assertEquals(List.of("sam"), server.tab("console", "notifications player s"));
    }
}
