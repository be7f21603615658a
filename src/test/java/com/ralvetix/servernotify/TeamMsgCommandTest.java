package com.ralvetix.servernotify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class TeamMsgCommandTest extends ServerTestBase {
    /** alex owns Crew, sam is a member, kim is online outside it. */
    List<String> crew() throws Exception {
        // sam accepts without naming a team; this works because it is sam's only pending
        // invitation.
        return run("join alex", "join sam", "join kim", "alex: /teammsg create Crew", "alex: /teammsg invite sam", "sam: /teammsg accept");
    }

    @Test
    void dashboardAndHelp() throws Exception {
        List<String> out = run("join alex", "alex: /teammsg", "alex: /teammsg help");
        assertSaw(out, "alex", "You are not in a team.");
        assertSaw(out, "alex", "[Create a Team] (/teammsg create )");
        assertSaw(out, "alex", "Server Notify System Help");
        assertSaw(out, "alex", "/teammsg create <name>  Create a team");
    }

    @Test
    void createFollowsNameRulesAndTheLimitThenSwitches() throws Exception {
        // The first name comes out as "Red Team", with the outer spaces trimmed and the inner run
        // of spaces made single. "red team" then clashes even though its case differs. "Bad<Name"
        // and 33 x's both get the name-rules reply. Red Team, Blue and Green succeed, so "Four" is
        // refused as the fourth team.
        List<String> out = run("join alex", "alex: /teammsg create   Red   Team ", "alex: /teammsg create red team", "alex: /teammsg create Bad<Name",
                "alex: /teammsg create " + "x".repeat(33), "alex: /teammsg create Blue", "alex: /teammsg create Green", "alex: /teammsg create Four");
        assertSaw(out, "alex", "Created Red Team.");
        assertSaw(out, "alex", "A team with that name already exists.");
        assertSaw(out, "alex", "Team names must be 1–32 visible characters.");
        assertSaw(out, "alex", "You are already in the maximum number of teams.");
        // Takes the last tab field of each "T" line, which holds the team color.
        List<String> colors = read("teams.dat").lines().filter(line -> line.startsWith("T\t")).map(line -> line.substring(line.lastIndexOf('\t') + 1)).toList();
        // Three distinct automatic colors means each of the three teams got a different one.
        assertEquals(3, colors.stream().distinct().filter(Theme.automaticColors()::contains).count(), colors::toString);
        // The switch finds "Red Team" from the lower-case "red team".
        assertSaw(run("alex: /teammsg switch red team"), "alex", "Active team: ● Red Team");
        assertSaw(run("join sam", "sam: /teammsg switch Blue"), "sam", "You are not a member of that team.");
    }

    @Test
    void invitationsAreShownAtOnceOrAtJoinAndCanBeAcceptedOrDeclined() throws Exception {
        List<String> out = crew();
        assertSaw(out, "sam", "alex invited you to ● Crew");
        assertSaw(out, "sam", "[Accept] (/teammsg accept Crew)");
        assertSaw(out, "sam", "Expires 15 minutes after being shown.");
        assertSaw(out, "sam", "Joined Crew.");
        // Once kim is offline, the invitation waits and is delivered at the next join.
        assertSaw(run("quit kim", "alex: /teammsg invite kim"), "alex", "They will see it when they join.");
        assertSaw(run("join kim"), "kim", "alex invited you to ● Crew");
        assertSaw(run("kim: /teammsg decline Crew"), "kim", "Declined Crew.");
        // After the decline no invitation is left, so a bare accept finds nothing.
        assertSaw(run("kim: /teammsg accept"), "kim", "You have no team invitations.");
    }

    @Test
    void invitationsExpireCountedFromWhenTheyWereShown() throws Exception {
        long now = System.currentTimeMillis();
        String crew = "00000000-0000-0000-0000-00000000c0de", alex = uuid("alex").toString();
        // Seeds Crew (owner alex, color #FF6666), alex's membership and two invitations created
        // two days ago. Their final field is 0 for sam and 16 minutes ago for kim. kim's has
        // passed the 15 minutes counted from being shown, but sam's is still valid despite its
        // age.
        fixture("teams.dat", String.join("\t", "T", crew, b64("Crew"), alex, alex, "1", "#FF6666"), String.join("\t", "M", crew, alex, b64("alex"), "1"),
                String.join("\t", "I", "00000000-0000-0000-0000-000000000001", crew, alex, b64("alex"), uuid("sam").toString(), b64("sam"), Long.toString(now - 2 * DAY), "0"),
                String.join("\t", "I", "00000000-0000-0000-0000-000000000002", crew, alex, b64("alex"), uuid("kim").toString(), b64("kim"), Long.toString(now - 2 * DAY), Long.toString(now - 16 * MINUTE)));
        assertSaw(run("join sam"), "sam", "alex invited you to ● Crew");
        assertSaw(run("join kim", "kim: /teammsg accept"), "kim", "You have no team invitations.");
        assertSaw(run("sam: /teammsg accept"), "sam", "Joined Crew.");
    }

    @Test
    void ownerToolsColorRenameAndSettings() throws Exception {
        crew();
        List<String> out = run("alex: /teammsg color", "alex: /teammsg color dark gray");
        assertSaw(out, "alex", "[Red] (/teammsg color red)");
        // "dark gray" is stored as #6F6F6F. A hex code given in lower case is stored in upper
        // case, and the three-digit form is rejected.
        assertTrue(read("teams.dat").contains("#6F6F6F"));
        run("alex: /teammsg color #12ab34");
        assertTrue(read("teams.dat").contains("#12AB34"));
        assertSaw(run("alex: /teammsg color #abc"), "alex", "Use a color name or #RRGGBB.");
        assertSaw(run("sam: /teammsg color red"), "sam", "Only the team owner can do that.");
        assertSaw(run("alex: /teammsg rename Gang"), "alex", "Team renamed to Gang.");
        assertSaw(run("alex: /teammsg settings"), "alex", "[Members] (/teammsg manage members)");
        assertSaw(run("sam: /teammsg settings"), "sam", "[Leave Team] (/teammsg leave)");
        // The owner cannot leave until ownership is transferred or the team is disbanded.
        assertSaw(run("alex: /teammsg leave"), "alex", "Transfer ownership or disband the team first.");
        assertSaw(run("sam: /teammsg leave"), "sam", "Left Gang.");
    }

    @Test
    void ownerManagesMembersBansTransfersAndDisbands() throws Exception {
        crew();
        run("alex: /teammsg invite kim", "kim: /teammsg accept");
        String sam = uuid("sam").toString(), kim = uuid("kim").toString();
        // Each member's Kick button carries that member's UUID, not their name.
        assertSaw(run("alex: /teammsg manage members"), "alex", "[Kick] (/teammsg manage kick " + sam + ")");
        assertSaw(run("sam: /teammsg manage members"), "sam", "You cannot manage that team.");
        assertSaw(run("alex: /teammsg manage kick " + kim), "kim", "Your membership in Crew changed.");
        List<String> out = run("alex: /teammsg manage ban " + sam, "alex: /teammsg manage banned", "alex: /teammsg invite sam");
        assertSaw(out, "alex", "[Unban] (/teammsg manage unban " + sam + ")");
        assertSaw(out, "alex", "sam is banned from that team.");
        // After the transfer sam owns Crew, so alex loses management until the admin permission is
        // granted. With it, the member list shows sam as Owner.
        run("alex: /teammsg manage unban " + sam, "alex: /teammsg invite sam", "sam: /teammsg accept", "alex: /teammsg manage transfer " + sam);
        assertSaw(run("alex: /teammsg manage members"), "alex", "You cannot manage that team.");
        assertSaw(run("perm alex servernotify.admin", "alex: /teammsg manage members"), "alex", "sam • Owner");
        // Disbanding takes two steps: disbandAsk shows the Disband button, and only disbandConfirm
        // removes the team.
        out = run("sam: /teammsg manage disbandAsk", "sam: /teammsg manage disbandConfirm");
        assertSaw(out, "sam", "[Disband] (/teammsg manage disbandConfirm)");
        assertSaw(out, "sam", "Disbanded Crew.");
    }

    @Test
    void teamMessagesReachOnlineMembersOnly() throws Exception {
        crew();
        // Both /tc and /teammsg followed by text go to the sender's active team; kim, outside it,
        // gets neither message.
        List<String> out = run("alex: /tc hello team", "sam: /teammsg hi back");
        assertSaw(out, "sam", "[Crew] alex: hello team");
        assertSaw(out, "alex", "[Crew] sam: hi back");
        assertNotSaw(out, "kim", "hello team");
        assertSaw(run("kim: /tc hi"), "kim", "Choose a team with /teammsg.");
    }

    @Test
    void continuousTeamChatTogglesAndGoesPublicWhenOff() throws Exception {
        crew();
        // With team chat on, a plain chat line goes to the team. After the second toggle it goes
        // out publicly as "<alex> ...".
        List<String> out = run("alex: /teammsg chat", "alex: in team");
        assertSaw(out, "alex", "Team chat enabled: ● Crew");
        assertSaw(out, "sam", "[Crew] alex: in team");
        assertNotSaw(out, "kim", "in team");
        assertSaw(run("alex: /teammsg chat", "alex: in public"), "kim", "<alex> in public");
    }

    @Test
    void afterTheQuietPeriodALineIsHeldForTeamPublicOrCancel() throws Exception {
        // Seeds alex's stored player settings so that alex's first team-chat line is held with a
        // Team/Public/Cancel prompt instead of being sent.
        fixture("players.dat", String.join("\t", "P4", uuid("alex").toString(), b64("alex"), "1", "true", "true", "0", "0", "0", "0", "0",
                "30", "30", "true", "true", "true", "0", "0", "", ""));
        crew();
        List<String> out = run("alex: /teammsg chat", "alex: first", "alex: public");
        assertSaw(out, "alex", "[Team] (/teammsg chatSafety team)");
        assertSaw(out, "kim", "<alex> first");
        assertNotSaw(out, "sam", "[Crew] alex: first");
        assertSaw(run("alex: second", "alex: /teammsg chatSafety team"), "sam", "[Crew] alex: second");
        // "maybe" is not a valid answer, so the prompt repeats. "cancel" then drops "third" but
        // leaves alex in team chat.
        out = run("alex: third", "alex: maybe", "alex: cancel");
        assertSaw(out, "alex", "Reply team, public, or cancel.");
        assertSaw(out, "alex", "Message cancelled. You are still in team chat.");
        assertNotSaw(out, "kim", "third");
    }

    @Test
    void personalTeamSettingsToggleSafetyAndKeepTheTimeoutInBounds() throws Exception {
        run("join alex");
        // The calls share one server, so each starts from the value the last one left. The replies
        // show the timeout held between 1 and 120 minutes.
        assertSaw(run("alex: /teammsg personalSetting safety"), "alex", "Team-chat safety: [OFF]");
        assertSaw(run("alex: /teammsg personalSetting timeout 5"), "alex", "Safety timeout: 20 minutes");
        assertSaw(run("alex: /teammsg personalSetting timeout 500"), "alex", "Safety timeout: 120 minutes");
        assertSaw(run("alex: /teammsg personalSetting timeout -500"), "alex", "Safety timeout: 1 minutes");
    }

    @Test
    void tabCompletionOffersWordsTeamsColorsAndPlayers() throws Exception {
        crew();
        List<String> words = server.tab("alex", "teammsg ");
        // For alex, who owns one team, the first word offers chat, invite, rename and settings,
        // but not switch.
        assertTrue(words.containsAll(List.of("chat", "invite", "rename", "settings")) && !words.contains("switch"), words::toString);
        // Both spellings of dark gray are offered for the prefix "da".
        assertEquals(List.of("dark-gray", "darkgray"), server.tab("alex", "teammsg color da"));
        // Only kim is offered, since alex and sam are already in Crew.
        assertEquals(List.of("kim"), server.tab("alex", "teammsg invite "));
        // The lower-case prefix "c" still completes to "Crew".
        assertEquals(List.of("Crew"), server.tab("sam", "teammsg switch c"));
    }
}
