/*
 * Handles the /teammsg command and its tab completion for players. It checks access through the
 * plugin's settings, sends the first argument to a private handler, and treats any word it does
 * not recognise as a one-off team chat message. Handlers read and change teams through
 * plugin.teams(), player data through plugin.profiles() and chat mode through plugin.teamChats().
 * They show their results as rich chat messages built with Theme, and many of those buttons run
 * further /teammsg subcommands, so each menu is a cycle of click, handle and redraw. Disbanding
 * needs two calls in order, disbandAsk and then disbandConfirm within 30 seconds, and that pending
 * step is kept per player in an in-memory map.
 */
package com.ralvetix.servernotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Command executor and tab completer for private teams. It holds only the plugin handle and the
 * pending disband confirmations; all other state is read fresh from the plugin's stores on each
 * call.
 */
public final class TeamMsgCommand extends AbstractCommand {
    private final NotifyPlugin plugin;

    /**
     * Pending disband requests keyed by the requesting player's UUID, so each player has at most
     * one. A second disbandAsk overwrites the first. An entry is removed only when that player
     * next runs disbandConfirm, whether it succeeds or not.
     */
    private final Map<UUID, Confirmation> disbandConfirmations = new HashMap<>();

    public TeamMsgCommand(NotifyPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Teams are tied to player UUIDs and selections, so the console and other senders are
        // turned away before any argument is read.
        if (!(sender instanceof Player player)) {
            Theme.error(sender, "Only players can use private teams.");
            return true;
        }

        // The subcommand is lower-cased with the ROOT locale so that camel-case button commands
        // such as personalSetting and disbandConfirm match the lower-case case labels. With no
        // arguments sub is the empty string, so the equals checks below need no null or length
        // guard.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        // Help is handled before the access check so that players who cannot use teams can still
        // see why.
        if (sub.equals("help")) {
            showHelp(player);
            return true;
        }
        // Operators reach the settings page even when team messaging is closed to them. That page
        // then shows the disabled notice and the links to notification and server settings.
        if (sub.equals("settings") && player.isOp()) {
            settings(player, true);
            return true;
        }

        // Every later branch requires team access. The error text depends on whether the mode is
        // fully DISABLED or only limited to operators.
        if (!plugin.settings().canUseTeams(player)) {
            Theme.error(player, plugin.settings().teamMode() == FeatureMode.DISABLED
                ? "Team messaging is disabled."
                : "Team messaging is currently available to operators only.");
            return true;
        }

        // A bare /teammsg opens the dashboard. It is only reached once access has passed.
        if (args.length == 0) {
            showDashboard(player);
            return true;
        }

        switch (sub) {
            // Subcommands that take a team name pass the text built by TextUtil.join from index 1,
            // so names with spaces such as "Some People" arrive whole. invite takes only args[1],
            // because a player name is a single word.
            case "create" -> create(player, TextUtil.join(args, 1));
            case "switch" -> switchTeam(player, TextUtil.join(args, 1));
            case "invite" -> invite(player, args.length >= 2 ? args[1] : "");
            case "accept" -> accept(player, TextUtil.join(args, 1));
            case "decline" -> decline(player, TextUtil.join(args, 1));
            // Without a second argument color receives an empty string, which makes color() show
            // the colour picker instead of changing anything.
            case "color" -> color(player, args.length >= 2 ? TextUtil.join(args, 1) : "");
            case "rename" -> rename(player, TextUtil.join(args, 1));
            case "leave" -> leave(player);
            case "chat" -> {
                // Continuous chat is only switched on when the player belongs to at least one team
                // and has a selected team to send to.
                if (plugin.teams().teamsFor(player.getUniqueId()).isEmpty()
                    || plugin.teams().selected(player.getUniqueId()).isEmpty()) {
                    Theme.error(player, "Join or create a team first.");
                } else {
                    plugin.teamChats().toggle(player);
                }
            }
            // Without a second argument the chat-safety confirmation receives "cancel".
            case "chatsafety" -> plugin.teamChats().confirm(player, args.length >= 2 ? args[1] : "cancel");
            case "settings" -> settings(player, true);
            case "personalsetting" -> personalSetting(player, args);
            case "manage" -> manage(player, args);
            // Anything else is treated as a one-off team chat message.
            default -> plugin.teamChatCommand().send(player, TextUtil.join(args, 0));
        }
        return true;
    }

    /**
     * Builds the dashboard in this order: the active team with chat-mode toggle and settings
     * buttons, the other teams with switch buttons, a create prompt when the player has no team,
     * pending invitations, and finally a help button.
     */
    private void showDashboard(Player player) {
        List<Team> teams = new ArrayList<>(plugin.teams().teamsFor(player.getUniqueId()));
        Team active = plugin.teams().selected(player.getUniqueId()).orElse(null);
        if (active != null) {
            // The selected team is removed from the list by id so it is not shown again under
            // "Other Teams".
            teams.removeIf(candidate -> candidate.id().equals(active.id()));
        }
        // Invitations are looked up with the configured response window in minutes, the same value
        // that accept, decline and tab completion use.
        List<TeamInvite> invites = plugin.teams().invitesFor(player.getUniqueId(),
            plugin.settings().inviteResponseMinutes());

        Theme.header(player, "Your Teams");
        if (active != null) {
            Theme.section(player, "Active Team");
            Theme.activeTeam(player, active);
            Theme.info(player, "Continuous chat: " + (plugin.teamChats().isActive(player.getUniqueId())
                ? "Team"
                : "Public"));
            Theme.buttonRows(player, List.of(
                Theme.runButton(Theme.AQUA, "Toggle", "/teammsg chat", "Switch between public and team chat"),
                Theme.runButton(Theme.GOLD, "Settings", "/teammsg settings", "Open team settings")
            ), 2);
        }
        if (!teams.isEmpty()) {
            // A blank line separates the two sections only when the active section was actually
            // drawn above.
            if (active != null) Theme.blank(player);
            Theme.section(player, active == null ? "Teams" : "Other Teams");
            for (int index = 0; index < teams.size(); index++) {
                Team team = teams.get(index);
                player.sendRichMessage("<" + team.colorHex() + "><bold>● "
                    + Theme.escape(team.name()) + "</bold></" + team.colorHex() + ">");
                player.sendRichMessage(Theme.runButton(Theme.AQUA, "Switch",
                    "/teammsg switch " + team.name(), "Select " + team.name()));
                // A blank line goes between entries but not after the last one. For example, with
                // three teams, blanks follow indices 0 and 1 only.
                if (index + 1 < teams.size()) Theme.blank(player);
            }
        }
        // The create prompt appears only when the player has no team at all. Here teams excludes
        // the active team, so both conditions must be checked.
        if (active == null && teams.isEmpty()) {
            Theme.info(player, "You are not in a team.");
            // A suggest button fills in "/teammsg create " for the player to complete instead of
            // running it, because a name still has to be typed.
            player.sendRichMessage(Theme.suggestButton(Theme.GREEN, "Create a Team",
                "/teammsg create ", "Create a private team"));
        }
        if (!invites.isEmpty()) {
            Theme.blank(player);
            Theme.section(player, "Invitations");
            for (int index = 0; index < invites.size(); index++) {
                sendInvite(player, invites.get(index), false);
                if (index + 1 < invites.size()) Theme.blank(player);
            }
        }
        Theme.blank(player);
        player.sendRichMessage(Theme.runButton(Theme.AQUA, "Help", "/teammsg help", "View SNS commands"));
        Theme.footer(player);
    }

    /**
     * Lists only the commands the player can currently use. Notification lines depend on
     * canSendNotifications, and team lines depend on team access, team count, the per-player limit
     * and pending invitations.
     */
    private void showHelp(Player player) {
        Theme.header(player, "Server Notify System Help");
        Theme.section(player, "Notifications");
        if (plugin.settings().canSendNotifications(player)) {
            Theme.info(player, "/notify <players> <message>  Send a notification");
            Theme.info(player, "/notify <players>  Write a long notification");
            Theme.muted(player, "Separate player names with commas.");
        } else {
            Theme.muted(player, plugin.settings().notificationMode() == FeatureMode.DISABLED
                ? "Notification sending is disabled."
                : "Only operators can send notifications.");
        }
        Theme.info(player, "/notifications  Open notification history");

        Theme.blank(player);
        Theme.section(player, "Teams");
        if (!plugin.settings().canUseTeams(player)) {
            Theme.muted(player, plugin.settings().teamMode() == FeatureMode.DISABLED
                ? "Team messaging is disabled."
                : "Team messaging is currently available to operators only.");
        } else {
            List<Team> teams = plugin.teams().teamsFor(player.getUniqueId());
            Theme.info(player, "/teammsg  Manage your teams");
            if (!teams.isEmpty()) {
                Theme.info(player, "/tc <message>  Send one team message");
                Theme.info(player, "/teammsg chat  Toggle continuous team chat");
                Theme.info(player, "/teammsg invite <player>  Invite someone");
                // Switching is only useful with two or more teams, so the switch line is hidden
                // for a single team.
                if (teams.size() > 1) {
                    Theme.info(player, "/teammsg switch <team>  Select a team");
                }
                Theme.info(player, "/teammsg settings  Team and personal settings");
            }
            // Create is listed while the player is below the limit. For example, with a limit of 3
            // it shows at 0, 1 or 2 teams but not at 3.
            if (teams.size() < plugin.settings().maxTeamsPerPlayer()) {
                Theme.info(player, "/teammsg create <name>  Create a team");
            }
            if (!plugin.teams().invitesFor(player.getUniqueId(),
                plugin.settings().inviteResponseMinutes()).isEmpty()) {
                Theme.blank(player);
                Theme.section(player, "Invitations");
                Theme.info(player, "/teammsg accept [team]");
                Theme.info(player, "/teammsg decline [team]");
            }
        }
        Theme.footer(player);
    }

    /**
     * Runs the checks in order (name format, unique name, per-player team limit) before any store
     * change. The first failing check sends its error and stops, so a rejected create changes
     * nothing.
     */
    private void create(Player player, String rawName) {
        // The name is normalised before both validation and the uniqueness check, so both judge
        // the same string that is later stored.
        String name = TeamStore.normalizeName(rawName);
        if (!TeamStore.validName(name, plugin.settings().maxTeamNameLength())) {
            Theme.error(player, "Team names must be 1–" + plugin.settings().maxTeamNameLength()
                + " visible characters.");
            Theme.info(player, "Example: /teammsg create Some People");
            return;
        }
        // Passes null as the team to exclude because no team exists yet. rename passes its own
        // team id here instead.
        if (!plugin.teams().nameAvailable(name, null)) {
            Theme.error(player, "A team with that name already exists.");
            return;
        }
        if (plugin.teams().countTeams(player.getUniqueId()) >= plugin.settings().maxTeamsPerPlayer()) {
            Theme.error(player, "You are already in the maximum number of teams.");
            return;
        }
        // The creator is handed to create() together with a colour chosen by chooseAutomaticColor;
        // the player picks no colour at this step.
        Team team = plugin.teams().create(player, name, plugin.teams().chooseAutomaticColor());
        Theme.success(player, "Created " + team.name() + ".");
        Theme.speaking(player, team);
        // After a successful create, hints for actions the player has not yet practised are shown.
        showLearningHints(player, team);
    }

    private void switchTeam(Player player, String name) {
        // An unknown name and a team the player is not in give the same error, so the reply does
        // not show whether a team with that name exists.
        Team team = plugin.teams().find(name).orElse(null);
        if (team == null || !team.isMember(player.getUniqueId())) {
            Theme.error(player, "You are not a member of that team.");
            return;
        }
        plugin.teams().select(player.getUniqueId(), team);
        // A successful switch counts towards the SWITCH hint, which showLearningHints stops
        // showing once the count reaches hintSuccesses.
        plugin.profiles().recordAction(player.getUniqueId(), PlayerProfile.HintAction.SWITCH);
        Theme.speaking(player, team);
    }

    /**
     * Invites a player to the sender's selected team. The target is looked up among stored
     * profiles, so a player who has never joined cannot be invited. The checks run in order: self,
     * already a member, banned, and blocked invites.
     */
    private void invite(Player player, String targetName) {
        Team team = plugin.teams().selected(player.getUniqueId()).orElse(null);
        if (team == null) {
            Theme.error(player, "Choose a team first.");
            return;
        }
        PlayerProfile target = plugin.profiles().findByName(targetName).orElse(null);
        if (target == null) {
            Theme.error(player, "That player has never joined.");
            return;
        }
        if (target.uuid().equals(player.getUniqueId())) {
            Theme.error(player, "You cannot invite yourself.");
            return;
        }
        if (team.isMember(target.uuid())) {
            Theme.error(player, target.name() + " is already in that team.");
            return;
        }
        if (team.isBanned(target.uuid())) {
            Theme.error(player, target.name() + " is banned from that team.");
            return;
        }
        // The first argument is the invited player and the second the inviter, matching the
        // inviter-block button that sendInvite shows to the invited player.
        if (plugin.profiles().blocksInvites(target.uuid(), player.getUniqueId())) {
            Theme.error(player, "That player is not accepting team invitations from you.");
            return;
        }
        Player online = Bukkit.getPlayer(target.uuid());
        // The invite is shown at once only if the target is online and can use teams right now.
        // Otherwise it stays stored for deliverPendingInvites to show later.
        boolean canReceive = online != null && online.isOnline() && plugin.settings().canUseTeams(online);
        TeamInvite invite = plugin.teams().invite(team, player, target.uuid(), target.name(), canReceive);
        plugin.profiles().recordAction(player.getUniqueId(), PlayerProfile.HintAction.INVITE);
        Theme.success(player, "Invited " + target.name() + ".");
        if (canReceive) {
            // The expiry notice is shown to the online target because the response window is
            // counted from when the invite is shown.
            sendInvite(online, invite, true);
        } else {
            Theme.muted(player, "They will see it when they join.");
        }
    }

    /**
     * Shows every open invitation for the given player under one header. Players without team
     * access get nothing, and their invites stay stored.
     */
    public void deliverPendingInvites(Player player) {
        if (!plugin.settings().canUseTeams(player)) return;
        List<TeamInvite> invites = plugin.teams().invitesFor(player.getUniqueId(),
            plugin.settings().inviteResponseMinutes());
        if (invites.isEmpty()) return;
        Theme.header(player, "Team Invitations");
        for (int index = 0; index < invites.size(); index++) {
            TeamInvite invite = invites.get(index);
            // An invite with deliveredAt of 0 has not been shown yet, so it is marked delivered
            // now. The expiry notice sent with it says the response window runs from this moment.
            if (invite.deliveredAt() == 0L) plugin.teams().markDelivered(invite);
            sendInvite(player, invite, true);
            if (index + 1 < invites.size()) Theme.blank(player);
        }
        Theme.footer(player);
    }

    /**
     * Draws one invitation with accept, decline and block-inviter buttons. If its team no longer
     * exists the invite is skipped with no message at all.
     */
    private void sendInvite(Player player, TeamInvite invite, boolean includeExpiryNotice) {
        Team team = plugin.teams().byId(invite.teamId()).orElse(null);
        if (team == null) return;
        player.sendRichMessage("<#FFE9AD>" + Theme.escape(invite.inviterName())
            + " invited you to </#FFE9AD><" + team.colorHex() + "><bold>● "
            + Theme.escape(team.name()) + "</bold></" + team.colorHex() + ">");
        Theme.buttonRows(player, List.of(
            Theme.runButton(Theme.GREEN, "Accept", "/teammsg accept " + team.name(), "Join this team"),
            Theme.runButton(Theme.RED, "Decline", "/teammsg decline " + team.name(), "Decline this invitation")
        ), 2);
        // The block button passes the inviter's UUID rather than their name, so it still targets
        // the right player after a name change.
        player.sendRichMessage(Theme.runButton(Theme.GOLD, "Block Inviter",
            "/notifications inviteBlock " + invite.inviterUuid(), "Block future invitations from this player"));
        if (includeExpiryNotice) {
            Theme.blank(player);
            Theme.muted(player, "Expires " + plugin.settings().inviteResponseMinutes()
                + " minutes after being shown.");
        }
    }

    /**
     * Accepting goes through chooseInvite and then asks the store to accept. The store receives
     * the team limit and response window, and its false result is reported the same way as a
     * missing team.
     */
    private void accept(Player player, String name) {
        List<TeamInvite> invites = plugin.teams().invitesFor(player.getUniqueId(),
            plugin.settings().inviteResponseMinutes());
        if (invites.isEmpty()) {
            Theme.error(player, "You have no team invitations.");
            return;
        }
        TeamInvite invite = chooseInvite(player, invites, name, "Choose an invitation:");
        // A null result from chooseInvite means it has already sent either the list of choices or
        // an error, so nothing more is shown here.
        if (invite == null) return;
        Team team = plugin.teams().byId(invite.teamId()).orElse(null);
        if (team == null || !plugin.teams().accept(invite, player,
            plugin.settings().maxTeamsPerPlayer(), plugin.settings().inviteResponseMinutes())) {
            Theme.error(player, "That invitation is no longer available.");
            return;
        }
        Theme.success(player, "Joined " + team.name() + ".");
        Theme.speaking(player, team);
        showLearningHints(player, team);
    }

    private void decline(Player player, String name) {
        List<TeamInvite> invites = plugin.teams().invitesFor(player.getUniqueId(),
            plugin.settings().inviteResponseMinutes());
        if (invites.isEmpty()) {
            Theme.error(player, "You have no team invitations.");
            return;
        }
        TeamInvite invite = chooseInvite(player, invites, name, "Choose an invitation to decline:");
        if (invite == null) return;
        Team team = plugin.teams().byId(invite.teamId()).orElse(null);
        // Declining goes ahead even when the team has since been deleted. Only the confirmation
        // text changes, to the generic form.
        plugin.teams().decline(invite);
        Theme.info(player, team == null ? "Invitation declined." : "Declined " + team.name() + ".");
    }

    /**
     * With no team name given, a single invitation is chosen automatically, while several are
     * listed with the prompt and null is returned. With a name, the store is asked for that
     * player's invitation to that team within the response window.
     */
    private TeamInvite chooseInvite(Player player, List<TeamInvite> invites, String requestedTeam, String prompt) {
        if (requestedTeam.isBlank()) {
            if (invites.size() == 1) return invites.getFirst();
            Theme.info(player, prompt);
            for (TeamInvite invite : invites) sendInvite(player, invite, false);
            return null;
        }
        TeamInvite invite = plugin.teams().inviteFor(player.getUniqueId(), requestedTeam,
            plugin.settings().inviteResponseMinutes()).orElse(null);
        if (invite == null) Theme.error(player, "That invitation is no longer available.");
        return invite;
    }

    /**
     * Changes the selected team's colour. Only the owner or a servernotify.admin holder gets past
     * requireOwnedSelected. Blank input shows a picker whose buttons run this same command with a
     * preset word.
     */
    private void color(Player player, String rawColor) {
        Team team = requireOwnedSelected(player);
        if (team == null) return;
        if (rawColor.isBlank()) {
            Theme.header(player, "Team Color");
            List<String> colorButtons = new ArrayList<>();
            for (String preset : List.of("red", "orange", "yellow", "green", "aqua",
                "blue", "purple", "pink")) {
                colorButtons.add(Theme.runButton(Theme.normalizeColor(preset), capitalize(preset),
                    "/teammsg color " + preset, "Use " + preset));
            }
            // The eight presets are laid out four per row, giving two rows, and the three neutral
            // shades follow in a row of three.
            Theme.buttonRows(player, colorButtons, 4);
            Theme.blank(player);
            Theme.buttonRows(player, List.of(
                Theme.runButton(Theme.normalizeColor("white"), "White", "/teammsg color white", "Use white"),
                Theme.runButton(Theme.normalizeColor("gray"), "Gray", "/teammsg color gray", "Use gray"),
                Theme.runButton(Theme.normalizeColor("darkgray"), "Dark Gray",
                    "/teammsg color darkgray", "Use dark gray")
            ), 3);
            Theme.blank(player);
            // Custom RGB fills in "/teammsg color #" so the player can type the hex digits.
            player.sendRichMessage(Theme.suggestButton(Theme.AQUA, "Custom RGB",
                "/teammsg color #", "Enter a custom color"));
            Theme.footer(player);
            return;
        }
        // The two-word "dark gray" is rewritten to darkgray before normalizeColor is called.
        // TextUtil.join builds the input from all later arguments, so it can contain a space.
        String color = Theme.normalizeColor(rawColor.equalsIgnoreCase("dark gray")
            ? "darkgray"
            : rawColor);
        // A null result from normalizeColor means neither a known name nor #RRGGBB, and nothing is
        // changed.
        if (color == null) {
            Theme.error(player, "Use a color name or #RRGGBB.");
            return;
        }
        plugin.teams().color(team, color);
        plugin.profiles().recordAction(player.getUniqueId(), PlayerProfile.HintAction.COLOR);
        Theme.success(player, "Team color changed.");
        Theme.speaking(player, team);
    }

    /**
     * Uses the same name rules as create. The uniqueness check leaves out the team's own id, so
     * changing only the letter case of its current name can pass.
     */
    private void rename(Player player, String rawName) {
        Team team = requireOwnedSelected(player);
        if (team == null) return;
        String name = TeamStore.normalizeName(rawName);
        if (!TeamStore.validName(name, plugin.settings().maxTeamNameLength())) {
            Theme.error(player, "Team names must be 1–" + plugin.settings().maxTeamNameLength()
                + " visible characters.");
            return;
        }
        if (!plugin.teams().nameAvailable(name, team.id())) {
            Theme.error(player, "A team with that name already exists.");
            return;
        }
        plugin.teams().rename(team, name);
        Theme.success(player, "Team renamed to " + name + ".");
    }

    private void leave(Player player) {
        Team team = plugin.teams().selected(player.getUniqueId()).orElse(null);
        if (team == null) {
            Theme.error(player, "Choose a team first.");
            return;
        }
        // An owner cannot leave, because the team would be left without one. They must transfer
        // ownership or disband first.
        if (team.isOwner(player.getUniqueId())) {
            Theme.error(player, "Transfer ownership or disband the team first.");
            return;
        }
        plugin.teams().leave(team, player.getUniqueId());
        // Continuous team chat is turned off after leaving, so the player's later messages do not
        // keep going to a team they are no longer in.
        plugin.teamChats().disable(player.getUniqueId());
        Theme.success(player, "Left " + team.name() + ".");
    }

    /**
     * countVisit is true only when the player opened settings directly. Redraws after
     * personalSetting and manage pass false, so they do not add to the SETTINGS hint count.
     */
    private void settings(Player player, boolean countVisit) {
        if (countVisit) {
            plugin.profiles().recordAction(player.getUniqueId(), PlayerProfile.HintAction.SETTINGS);
        }
        PlayerProfile profile = plugin.profiles().getOrCreate(player);
        Team active = plugin.teams().selected(player.getUniqueId()).orElse(null);

        Theme.header(player, "Team Settings");
        // Without team access the page shows only the disabled notice and links to the other
        // settings pages, then stops before any team controls.
        if (!plugin.settings().canUseTeams(player)) {
            Theme.section(player, "Team Messaging");
            Theme.error(player, plugin.settings().teamMode() == FeatureMode.DISABLED
                ? "Team messaging is disabled."
                : "Team messaging is currently available to operators only.");
            Theme.muted(player, "All existing teams and invitations remain saved.");
            Theme.blank(player);
            Theme.section(player, "Other Settings");
            player.sendRichMessage(Theme.runButton(Theme.AQUA, "Notification Settings",
                "/notifications settings", "Open personal notification settings"));
            if (player.isOp()) {
                player.sendRichMessage(Theme.runButton(Theme.GOLD, "Server Settings",
                    "/notify settings", "Open SNS server settings"));
            }
            Theme.footer(player);
            return;
        }
        Theme.section(player, "Personal Settings");
        settingToggle(player, "Team-chat safety", profile.teamChatSafety(), "/teammsg personalSetting safety");
        // The timeout is adjusted in steps of 5 minutes through buttons that run personalSetting
        // timeout with -5 or 5.
        settingAdjust(player, "Safety timeout", profile.teamChatSafetyMinutes(), "minutes",
            "/teammsg personalSetting timeout", 5);

        if (active != null && plugin.settings().canUseTeams(player)) {
            Theme.blank(player);
            Theme.section(player, "Active Team");
            player.sendRichMessage("<" + active.colorHex() + "><bold>● "
                + Theme.escape(active.name()) + "</bold></" + active.colorHex() + ">");
            Theme.muted(player, active.members().size() + " members");
            Theme.blank(player);
            // Owners and servernotify.admin holders get the management buttons; everyone else only
            // gets Leave Team.
            if (active.isOwner(player.getUniqueId()) || player.hasPermission("servernotify.admin")) {
                Theme.buttonRows(player, List.of(
                    Theme.runButton(Theme.AQUA, "Members", "/teammsg manage members", "Manage members"),
                    Theme.suggestButton(Theme.AQUA, "Rename", "/teammsg rename ", "Rename the team"),
                    Theme.runButton(Theme.AQUA, "Color", "/teammsg color", "Change team color")
                ), 3);
                player.sendRichMessage(Theme.runButton(Theme.RED, "Disband",
                    "/teammsg manage disbandAsk", "Disband the team"));
            } else {
                player.sendRichMessage(Theme.runButton(Theme.RED, "Leave Team",
                    "/teammsg leave", "Leave this team"));
            }
        }

        Theme.blank(player);
        Theme.section(player, "Other Settings");
        List<String> otherButtons = new ArrayList<>();
        otherButtons.add(Theme.runButton(Theme.AQUA, "Notification Settings",
            "/notifications settings", "Open personal notification settings"));
        if (player.isOp()) {
            otherButtons.add(Theme.runButton(Theme.GOLD, "Server Settings",
                "/notify settings", "Open SNS server settings"));
        }
        Theme.buttonRows(player, otherButtons, 2);
        Theme.footer(player);
    }

    /**
     * Applies one personal change and then always redraws the settings page. A missing or unknown
     * option, or a timeout value that integer() cannot read, simply redraws without changing
     * anything.
     */
    private void personalSetting(Player player, String[] args) {
        if (args.length < 2) {
            settings(player, false);
            return;
        }
        if (args[1].equalsIgnoreCase("safety")) {
            plugin.profiles().toggleTeamSafety(player.getUniqueId());
        } else if (args[1].equalsIgnoreCase("timeout") && args.length >= 3) {
            Integer value = integer(args[2]);
            if (value != null) {
                // The parsed value is passed as a change, not an absolute setting. For example,
                // the decrease button sends -5, which lowers the stored minutes by five.
                plugin.profiles().adjustTeamSafetyMinutes(player.getUniqueId(), value);
            }
        }
        settings(player, false);
    }

    private void showServerSettings(Player player) {
        Theme.info(player, "Server settings are available through /notify settings.");
        player.sendRichMessage(Theme.runButton(Theme.GOLD, "Open Server Settings", "/notify settings",
            "Open SNS server settings"));
    }

    private void settingToggle(Player player, String label, boolean enabled, String command) {
        String color = enabled ? Theme.GREEN : Theme.RED;
        player.sendRichMessage("<#FFE9AD>" + Theme.escape(label) + ": </#FFE9AD>"
            + Theme.runButton(color, enabled ? "ON" : "OFF", command,
                "Toggle " + label.toLowerCase(Locale.ROOT)));
    }

    /**
     * Draws the current value with its unit, then a minus and a plus button that append " -amount"
     * and " amount" to the command. For example, command "/teammsg personalSetting timeout" with
     * amount 5 gives "... timeout -5" and "... timeout 5".
     */
    private void settingAdjust(Player player, String label, int value, String unit, String command, int amount) {
        player.sendRichMessage("<#FFE9AD>" + Theme.escape(label) + ": " + value
            + (unit.isBlank() ? "" : " " + Theme.escape(unit)) + "</#FFE9AD>");
        player.sendRichMessage(Theme.buttonRow(List.of(
            Theme.runButton(Theme.BLUE, "−", command + " -" + amount, "Decrease"),
            Theme.runButton(Theme.AQUA, "+", command + " " + amount, "Increase")
        )));
    }

    /**
     * Every management action works on the selected team and needs the owner or the
     * servernotify.admin permission. With no action, or an action it does not recognise, it falls
     * back to the settings page.
     */
    private void manage(Player player, String[] args) {
        Team team = plugin.teams().selected(player.getUniqueId()).orElse(null);
        if (team == null || (!team.isOwner(player.getUniqueId())
            && !player.hasPermission("servernotify.admin"))) {
            Theme.error(player, "You cannot manage that team.");
            return;
        }
        if (args.length < 2) {
            settings(player, false);
            return;
        }
        // The action is lower-cased, so the camel-case button commands disbandAsk and
        // disbandConfirm reach the disbandask and disbandconfirm cases.
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "members" -> showMembers(player, team);
            case "banned" -> showBanned(player, team);
            // kick, ban, transfer and unban all go to managePlayer, which reads the target UUID
            // from args[2].
            case "kick", "ban", "transfer", "unban" -> managePlayer(player, team, args[1].toLowerCase(Locale.ROOT), args);
            case "disbandask" -> askDisband(player, team);
            case "disbandconfirm" -> confirmDisband(player, team);
            default -> settings(player, false);
        }
    }

    private void showMembers(Player player, Team team) {
        Theme.header(player, "Members • " + team.name());
        int index = 0;
        // The owner is marked and gets no action buttons; every other member gets Transfer, Kick
        // and Ban buttons that carry that member's UUID.
        for (Map.Entry<UUID, Team.Member> entry : team.members().entrySet()) {
            boolean owner = team.isOwner(entry.getKey()); player.sendRichMessage("<#FFE9AD><bold>"
                + Theme.escape(entry.getValue().name()) + (owner ? " • Owner" : "") + "</bold></#FFE9AD>");
            if (!owner) {
                Theme.buttonRows(player, List.of(
                    Theme.runButton(Theme.AQUA, "Transfer", "/teammsg manage transfer "
                        + entry.getKey(), "Transfer ownership"),
                    Theme.runButton(Theme.RED, "Kick", "/teammsg manage kick "
                        + entry.getKey(), "Remove from team"),
                    Theme.runButton(Theme.RED, "Ban", "/teammsg manage ban "
                        + entry.getKey(), "Ban from team")
                ), 3);
            }
            index++;
            // The index counter places a blank line between members but not after the last one.
            if (index < team.members().size()) Theme.blank(player);
        }
        Theme.blank(player);
        player.sendRichMessage(Theme.runButton(Theme.AQUA, "Banned Players",
            "/teammsg manage banned", "View banned players"));
        Theme.footer(player);
    }

    private void showBanned(Player player, Team team) {
        Theme.header(player, "Banned • " + team.name());
        // An empty ban list shows a note. The loop then does nothing, and the footer still
        // follows.
        if (team.banned().isEmpty()) Theme.info(player, "No banned players.");
        int index = 0;
        for (Map.Entry<UUID, String> entry : team.banned().entrySet()) {
            player.sendRichMessage("<#FFE9AD><bold>" + Theme.escape(entry.getValue())
                + "</bold></#FFE9AD>");
            player.sendRichMessage(Theme.runButton(Theme.GREEN, "Unban",
                "/teammsg manage unban " + entry.getKey(), "Unban this player"));
            index++;
            if (index < team.banned().size()) Theme.blank(player);
        }
        Theme.footer(player);
    }

    /**
     * Missing or invalid UUID text ends the call silently, because the input normally comes from
     * buttons built with valid UUIDs.
     */
    private void managePlayer(Player player, Team team, String action, String[] args) {
        if (args.length < 3) return;
        UUID target;
        try {
            target = UUID.fromString(args[2]);
        } catch (IllegalArgumentException exception) {
            return;
        }
        // The member name is read before the action runs, while a kicked or banned target is still
        // a member, so the ban entry and the success message can use it.
        String name = team.memberName(target);
        boolean success = switch (action) {
            case "kick" -> plugin.teams().removeMember(team, target);
            case "ban" -> plugin.teams().banMember(team, target, name);
            // If the normal transfer fails, a servernotify.admin holder falls back to
            // forceTransfer. && binds tighter than ||, so that fallback runs only after a failed
            // normal transfer.
            case "transfer" -> plugin.teams().transfer(team, player.getUniqueId(), target)
                || player.hasPermission("servernotify.admin") && forceTransfer(team, target);
            case "unban" -> {
                plugin.teams().unban(team, target);
                // Unban is always treated as successful, whatever the store did.
                yield true;
            }
            default -> false;
        };
        if (!success) {
            Theme.error(player, "That action could not be completed.");
            return;
        }
        Theme.success(player, capitalize(action) + " completed for " + name + ".");
        Player online = Bukkit.getPlayer(target);
        // The affected player is told only when online. Offline players get no stored notice here.
        if (online != null && online.isOnline()) Theme.info(online, "Your membership in " + team.name() + " changed.");
    }

    /**
     * Moves ownership without the checks the store's transfer applies. It still requires the
     * target to be a member, and it saves through the store afterwards.
     */
    private boolean forceTransfer(Team team, UUID target) {
        if (!team.isMember(target)) return false;
        team.transferOwner(target);
        plugin.teams().save();
        return true;
    }

    /**
     * Records which team the request is for and an expiry 30,000 ms from now. For example, a
     * request at 1,000,000 ms expires at 1,030,000 ms.
     */
    private void askDisband(Player player, Team team) {
        disbandConfirmations.put(player.getUniqueId(),
            new Confirmation(team.id(), System.currentTimeMillis() + 30_000L));
        Theme.info(player, "Disband " + team.name() + " permanently?");
        player.sendRichMessage(Theme.runButton(Theme.RED, "Disband", "/teammsg manage disbandConfirm",
            "Disband permanently") + Theme.GAP + Theme.runButton(Theme.GREEN, "Keep Team",
            "/teammsg settings", "Cancel"));
    }

    /**
     * Only one answer is allowed per request, because the entry is removed before it is checked.
     * It must also match the currently selected team and must not be past its expiry. For example,
     * with expiresAt 1,030,000, a confirm at 1,030,001 ms fails with the expired message.
     */
    private void confirmDisband(Player player, Team team) {
        Confirmation confirmation = disbandConfirmations.remove(player.getUniqueId());
        if (confirmation == null || !confirmation.teamId().equals(team.id()) || confirmation.expiresAt() < System.currentTimeMillis()) {
            Theme.error(player, "That confirmation expired.");
            return;
        }
        plugin.teams().disband(team);
        Theme.success(player, "Disbanded " + team.name() + ".");
    }

    /**
     * Returns the selected team only when the player owns it or holds servernotify.admin.
     * Otherwise it sends the matching error and returns null, and callers stop when they get null.
     */
    private Team requireOwnedSelected(Player player) {
        Team team = plugin.teams().selected(player.getUniqueId()).orElse(null);
        if (team == null) {
            Theme.error(player, "Choose a team first.");
            return null;
        }
        if (!team.isOwner(player.getUniqueId()) && !player.hasPermission("servernotify.admin")) {
            Theme.error(player, "Only the team owner can do that.");
            return null;
        }
        return team;
    }

    /**
     * Each hint is shown while the player's success count for that action is below hintSuccesses.
     * For example, with a threshold of 3, a player who has invited twice still sees the invite
     * hint. The colour hint appears only for the owner.
     */
    private void showLearningHints(Player player, Team team) {
        int needed = plugin.settings().hintSuccesses();
        if (plugin.profiles().successes(player.getUniqueId(), PlayerProfile.HintAction.INVITE) < needed) {
            Theme.info(player, "/teammsg invite <player>  Invite someone");
        }
        if (plugin.profiles().successes(player.getUniqueId(), PlayerProfile.HintAction.SWITCH) < needed) {
            Theme.info(player, "/teammsg switch <team>  Switch teams");
        }
        if (team.isOwner(player.getUniqueId()) && plugin.profiles().successes(player.getUniqueId(), PlayerProfile.HintAction.COLOR) < needed) {
            Theme.info(player, "/teammsg color  Change the team color");
        }
        if (plugin.profiles().successes(player.getUniqueId(), PlayerProfile.HintAction.SETTINGS) < needed) {
            Theme.info(player, "/teammsg settings  Open settings");
        }
        if (plugin.profiles().successes(player.getUniqueId(), PlayerProfile.HintAction.TEAM_CHAT) < needed) {
            Theme.info(player, "/tc <message>  Speak to your team");
        }
    }

    /**
     * Assumes a non-empty string. Its callers pass only fixed preset words and action names.
     */
    private static String capitalize(String value) {
        return value.substring(0, 1).toUpperCase(Locale.ROOT) + value.substring(1);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) return List.of();
        if (!plugin.settings().canUseTeams(player)) {
            // Players without team access get only "settings", and only operators typing the first
            // argument get even that, matching the operator settings path in onCommand.
            return player.isOp() && args.length == 1 ? filter(List.of("settings"), args[0]) : List.of();
        }
        List<Team> teams = plugin.teams().teamsFor(player.getUniqueId());
        List<TeamInvite> invites = plugin.teams().invitesFor(player.getUniqueId(),
            plugin.settings().inviteResponseMinutes());
        Team active = plugin.teams().selected(player.getUniqueId()).orElse(null);
        if (args.length == 1) {
            // A LinkedHashSet keeps suggestions in the order added and drops duplicates.
            Set<String> values = new LinkedHashSet<>();
            values.add("help");
            if (!teams.isEmpty() && active != null) values.add("chat");
            if (teams.size() < plugin.settings().maxTeamsPerPlayer()) values.add("create");
            if (active != null) {
                values.add("invite");
                values.add("color");
                values.add("settings");
                values.add("leave");
                if (active.isOwner(player.getUniqueId()) || player.hasPermission("servernotify.admin")) {
                    values.add("rename");
                }
            }
            if (teams.size() > 1) values.add("switch");
            if (!invites.isEmpty()) { values.add("accept"); values.add("decline"); }
            return filter(values, args[0]);
        }
        if (args.length >= 2) {
            String action = args[0].toLowerCase(Locale.ROOT);
            // The typed text is built with TextUtil.join from index 1, so a completion can match a
            // team name that contains spaces.
            String typed = TextUtil.join(args, 1);
            if (action.equals("switch")) return filter(teams.stream().map(Team::name).toList(), typed);
            if (action.equals("accept") || action.equals("decline")) {
                // Invitations whose team has since been deleted map to an empty name, and that
                // name is filtered out.
                return filter(invites.stream().map(invite -> plugin.teams().byId(invite.teamId())
                    .map(Team::name).orElse("")).filter(name -> !name.isBlank()).toList(), typed);
            }
            // Player names are offered only for the second argument. The list leaves out the
            // player, current members, banned players and anyone blocking this player's invites,
            // the same checks invite() makes.
            if (action.equals("invite") && args.length == 2 && active != null) {
                return filter(plugin.profiles().knownUuids().stream()
                    .filter(uuid -> !uuid.equals(player.getUniqueId()))
                    .filter(uuid -> !active.isMember(uuid) && !active.isBanned(uuid))
                    .filter(uuid -> !plugin.profiles().blocksInvites(uuid, player.getUniqueId()))
                    .map(plugin.profiles()::nameOf).toList(), args[1]);
            }
            if (action.equals("color") && args.length == 2) {
                List<String> colors = new ArrayList<>(Theme.presetWords());
                // "#" is offered next to the preset words as a starting point for a custom #RRGGBB
                // colour.
                colors.add("#");
                return filter(colors, args[1]);
            }
        }
        return List.of();
    }

    /**
     * teamId ties a confirmation to the team it was requested for. expiresAt is an absolute time
     * in epoch milliseconds from System.currentTimeMillis.
     */
    private record Confirmation(UUID teamId, long expiresAt) {}
}
