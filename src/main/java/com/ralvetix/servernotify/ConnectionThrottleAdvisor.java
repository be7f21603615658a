/*
 * Compares the server's connection throttle against the plugin's acceptable limit, warning in the
 * log at startup and showing operators an in-game reminder with a button to the bukkit.yml help.
 * Per-player reminder counts live in the profile store: startupCheck resets them once the value is
 * acceptable, and remindOperator increments a player's count each time the reminder is shown, so
 * reminders stop after the configured number of joins.
 */
package com.ralvetix.servernotify;

import org.bukkit.entity.Player;

public final class ConnectionThrottleAdvisor {
    private final NotifyPlugin plugin;

    public ConnectionThrottleAdvisor(NotifyPlugin plugin) {
        this.plugin = plugin;
    }

    public long currentMillis() {
        return plugin.getServer().getConnectionThrottle();
    }

    public boolean needsAttention() {
        if (!plugin.settings().throttleReminderEnabled()) return false;
        return currentMillis() > plugin.settings().acceptableThrottleMs();
    }

    public void startupCheck() {
        long value = currentMillis();
        // A negative value neither resets the counts nor logs the warning.
        if (value >= 0 && value <= plugin.settings().acceptableThrottleMs()) {
            plugin.profiles().resetThrottleReminderCounts();
            return;
        }
        if (plugin.settings().throttleReminderEnabled() && value >= 0) {
            plugin.getLogger().warning("Paper connection throttle is " + value
                    + " ms. For faster offline-notification reconnects, lower settings.connection-throttle in bukkit.yml to about "
                    + plugin.settings().preferredThrottleMs() + " ms. "
                    + plugin.settings().acceptableThrottleMs() + " ms or lower is acceptable.");
        }
    }

    public void remindOperator(Player player) {
        if (!player.isOp() || !needsAttention()) return;
        int limit = plugin.settings().throttleOperatorReminderJoins();
        // A limit of zero or less disables in-game reminders; with limit 3 an operator sees it on
        // at most three joins while the throttle stays too high.
        if (limit <= 0) return;
        if (plugin.profiles().getOrCreate(player).throttleReminderCount() >= limit) return;
        long value = currentMillis();
        Theme.header(player, "Server Notify System Setup");
        Theme.info(player, "Paper's connection throttle is " + value + " ms.");
        Theme.info(player, "Lower it to about " + plugin.settings().preferredThrottleMs()
                + " ms for faster notification reconnects.");
        Theme.blank(player);
        player.sendRichMessage(Theme.runButton(Theme.AQUA,
                "Show Setting", "/notify throttleHelp", "Show the bukkit.yml setting"));
        Theme.footer(player);
        plugin.profiles().incrementThrottleReminder(player.getUniqueId());
    }

    public void showHelp(Player player) {
        long value = currentMillis();
        Theme.header(player, "Connection Throttle");
        // The current value line is left out when the reading is negative.
        if (value >= 0) Theme.info(player, "Current value: " + value + " ms");
        Theme.info(player, "Open bukkit.yml and set:");
        Theme.blank(player);
        player.sendMessage("settings:");
        player.sendMessage("  connection-throttle: " + plugin.settings().preferredThrottleMs());
        Theme.blank(player);
        Theme.muted(player, plugin.settings().acceptableThrottleMs() + " ms or lower is accepted by SNS.");
        Theme.muted(player, "Restart the server after changing bukkit.yml.");
        Theme.footer(player);
    }
}
