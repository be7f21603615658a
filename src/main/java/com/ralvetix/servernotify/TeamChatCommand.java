/*
 * Sends a player's message to their selected team, both for the /tc command and for the team chat
 * mode in TeamChatManager. send checks the team feature mode, finds the selected team, cleans and
 * escapes the text, wraps it in the team's color tags and broadcasts it. It then records the hint
 * action and updates the sender's last-sent time.
 */
package com.ralvetix.servernotify;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class TeamChatCommand extends AbstractCommand {
    private final NotifyPlugin plugin;
    public TeamChatCommand(NotifyPlugin plugin) { this.plugin = plugin; }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and other non-player senders are refused, because a team is selected per player.
        if (!(sender instanceof Player player)) { Theme.error(sender, "Only players can use team chat."); return true; }
        if (args.length == 0) { Theme.error(player, "Usage: /tc <message>"); return true; }
        // All arguments are joined from index 0, so the whole rest of the command is the message.
        send(player, TextUtil.join(args, 0)); return true;
    }

    public boolean send(Player player, String message) {
        if (!plugin.settings().canUseTeams(player)) {
            Theme.error(player, plugin.settings().teamMode() == FeatureMode.DISABLED ? "Team messaging is disabled." : "Team messaging is currently available to operators only.");
            // Also turns off team chat mode, so later chat lines are not routed back here.
            plugin.teamChats().disable(player.getUniqueId());
            return false;
        }
        Team team = plugin.teams().selected(player.getUniqueId()).orElse(null);
        if (team == null) { Theme.error(player, "Choose a team with /teammsg."); return false; }
        String cleaned = TextUtil.cleanUserText(message);
        if (cleaned.isBlank()) { Theme.error(player, "Your team message cannot be empty."); return false; }
        // The team name, player name and cleaned text go through Theme.escape before being wrapped
        // in bold and color tags.
        String formatted = "<" + team.colorHex() + "><bold>[" + Theme.escape(team.name()) + "]</bold></" + team.colorHex()
                + "> <#FFE9AD><bold>" + Theme.escape(player.getName()) + ":</bold> " + Theme.escape(cleaned) + "</#FFE9AD>";
        plugin.teams().broadcast(team, formatted);
        plugin.profiles().recordAction(player.getUniqueId(), PlayerProfile.HintAction.TEAM_CHAT);
        // Refreshes lastSentAt, which restarts the chat-safety gap that intercept checks.
        plugin.teamChats().markSent(player.getUniqueId());
        return true;
    }

    /**
     * Offers no suggestions, since the arguments are free text.
     */
    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) { return List.of(); }
}
