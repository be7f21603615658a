/*
 * Tracks which players have team chat mode on and routes their ordinary chat lines to their
 * selected team. active holds, per player, when the mode was turned on and when they last sent;
 * pending holds a message kept back until the player answers team, public or cancel. intercept
 * decides for each chat line whether to pass it through, send it to the team, hold it or treat it
 * as an answer, and confirm then delivers or drops the held message. Both maps are read and
 * changed only under this object's lock, while intercept and confirm call other plugin services
 * outside it.
 */
package com.ralvetix.servernotify;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class TeamChatManager {
    private final NotifyPlugin plugin;
    /**
     * lastSentAt starts equal to enabledAt and is moved forward by markSent.
     */
    private record State(long enabledAt, long lastSentAt) {}
    /**
     * The team is stored by id, so confirm can check that the team still exists and that the
     * player is still in it.
     */
    private record Pending(UUID teamId, String message) {}
    private final Map<UUID, State> active = new HashMap<>();
    private final Map<UUID, Pending> pending = new HashMap<>();

    public TeamChatManager(NotifyPlugin plugin) { this.plugin = plugin; }
    public synchronized boolean isActive(UUID player) { return active.containsKey(player); }

    public synchronized boolean toggle(Player player) {
        if (!plugin.settings().canUseTeams(player)) {
            Theme.error(player, plugin.settings().teamMode() == FeatureMode.DISABLED ? "Team messaging is disabled." : "Team messaging is currently available to operators only.");
            // Clears any held message too, so no later answer can send it.
            active.remove(player.getUniqueId()); pending.remove(player.getUniqueId()); return false;
        }
        // A second toggle turns the mode off and drops any held message.
        if (active.remove(player.getUniqueId()) != null) { pending.remove(player.getUniqueId()); Theme.info(player, "Team chat off. Your messages are public again."); return false; }
        Team team = plugin.teams().selected(player.getUniqueId()).orElse(null);
        if (team == null) { Theme.error(player, "Choose a team first."); return false; }
        long now = System.currentTimeMillis();
        // Setting lastSentAt to now makes the safety gap count from the moment the mode is turned
        // on.
        active.put(player.getUniqueId(), new State(now, now));
        Theme.teamChatEnabled(player, team); Theme.info(player, "Run /teammsg chat again to return to public chat."); return true;
    }

    public synchronized void disableIneligible() {
        // Turns off the mode for players who are offline or no longer allowed by the team mode,
        // and removes their held message with it.
        active.keySet().removeIf(id -> { Player player = Bukkit.getPlayer(id); boolean remove = player == null || !plugin.settings().canUseTeams(player); if (remove) pending.remove(id); return remove; });
    }
    public synchronized void disable(UUID player) { active.remove(player); pending.remove(player); }
    /**
     * Only players with the mode on are updated, and enabledAt is kept.
     */
    public synchronized void markSent(UUID player) { State old = active.get(player); if (old != null) active.put(player, new State(old.enabledAt(), System.currentTimeMillis())); }

    /**
     * Returns true when the line was handled here, and false to leave it for normal chat.
     */
    public boolean intercept(Player player, String message) {
        UUID id = player.getUniqueId();
        if (!plugin.settings().canUseTeams(player)) { disable(id); return false; }
        Pending waiting; synchronized (this) { waiting = pending.get(id); }
        // A held message is checked first, so the next chat line is read as the answer and not as
        // a new message.
        if (waiting != null) { handleAnswer(player, message); return true; }
        State state; synchronized (this) { state = active.get(id); }
        if (state == null) return false;
        Team team = plugin.teams().selected(id).orElse(null);
        // The line is still consumed, even though team chat is turned off.
        if (team == null) { disable(id); Theme.error(player, "Team chat was turned off because no team is selected."); return true; }
        PlayerProfile profile = plugin.profiles().getOrCreate(player);
        // Example: 15 safety minutes give 900,000 ms, so a message sent 20 minutes after the last
        // one is held.
        long gap = profile.teamChatSafetyMinutes() * 60_000L;
        // After a quiet spell in team chat, hold the message and ask where it should go.
        if (profile.teamChatSafety() && System.currentTimeMillis() - state.lastSentAt() >= gap) {
            // The text is cleaned before it is stored, and send cleans it again on delivery.
            synchronized (this) { pending.put(id, new Pending(team.id(), TextUtil.cleanUserText(message))); }
            Theme.info(player, "You are still in team chat. Send this to " + team.name() + "?");
            Theme.buttonRows(player, List.of(
                    Theme.runButton(Theme.GREEN, "Team", "/teammsg chatSafety team", "Send it to the team"),
                    Theme.runButton(Theme.AQUA, "Public", "/teammsg chatSafety public", "Send it publicly"),
                    Theme.runButton(Theme.RED, "Cancel", "/teammsg chatSafety cancel", "Do not send it")), 3);
            return true;
        }
        // The result of send is ignored, so the line counts as handled even when send refuses it.
        plugin.teamChatCommand().send(player, message); return true;
    }

    /**
     * Anything not recognised leaves the held message waiting and repeats the prompt.
     */
    public void handleAnswer(Player player, String input) {
        // Trimmed and lowercased with Locale.ROOT, so case and surrounding spaces don't matter.
        String normalized = input.trim().toLowerCase(Locale.ROOT);
        if (normalized.equals("team") || normalized.equals("t") || normalized.equals("yes") || normalized.equals("y")
                || normalized.equals("ye") || normalized.equals("yeah") || normalized.equals("yep")) confirm(player, "team");
        else if (normalized.equals("public") || normalized.equals("p") || normalized.equals("no") || normalized.equals("n")
                || normalized.equals("nah") || normalized.equals("nope")) confirm(player, "public");
        else if (normalized.equals("cancel") || normalized.equals("c") || normalized.equals("stop")) confirm(player, "cancel");
        else Theme.info(player, "Reply team, public, or cancel.");
    }

    public void confirm(Player player, String choice) {
        // Removing the held message under the lock means a repeated answer or button click finds
        // nothing, so the message is sent only once.
        Pending waiting; synchronized (this) { waiting = pending.remove(player.getUniqueId()); }
        if (waiting == null) { Theme.error(player, "There is no message waiting for confirmation."); return; }
        Team team = plugin.teams().byId(waiting.teamId()).orElse(null);
        if (choice.equalsIgnoreCase("team")) {
            // The held message has already been removed, so in this case it is dropped.
            if (team == null || !team.isMember(player.getUniqueId())) { Theme.error(player, "That team is no longer available."); return; }
            // Selects the stored team again before sending, because send uses whichever team is
            // currently selected.
            plugin.teams().select(player.getUniqueId(), team); plugin.teamChatCommand().send(player, waiting.message());
        } else if (choice.equalsIgnoreCase("public")) {
            // Any choice other than team or public counts as cancel. Both the public and cancel
            // paths call markSent, so the safety prompt does not come back right away.
            sendPublic(player, waiting.message()); markSent(player.getUniqueId()); Theme.info(player, "Sent publicly. You are still in team chat.");
        } else { markSent(player.getUniqueId()); Theme.info(player, "Message cancelled. You are still in team chat."); }
    }

    private void sendPublic(Player player, String message) {
        // The line is built as "<name> message" and sent directly to every online player and the
        // server log.
        String line = "<" + player.getName() + "> " + message;
        for (Player online : Bukkit.getOnlinePlayers()) online.sendMessage(line);
        plugin.getLogger().info(line);
    }
}
