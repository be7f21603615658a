/*
 * Reads and writes this plugin's feature modes and numeric limits in the plugin configuration, and
 * clamps every numeric value into a fixed range before returning it. Getters read the live
 * configuration on every call and cache nothing. The constructor first fills in the two
 * feature-mode keys from the older boolean switches if those keys are missing, so later reads find
 * a mode. setFeatureMode, toggle and adjust update keys, keep related keys in step and save the
 * file at once.
 */
package com.ralvetix.servernotify;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public final class Settings {
    private final NotifyPlugin plugin;

    public Settings(NotifyPlugin plugin) {
        this.plugin = plugin;
        // Runs once per instance, before any getter, so the mode keys exist in the file even when
        // the configuration only has the older booleans.
        migrateLegacyFeatureSettings();
    }

    private FileConfiguration config() { return plugin.getConfig(); }

    /**
     * The mode derived from the older notifications booleans is passed to FeatureMode.parse as its
     * fallback for the features.notifications string.
     */
    public FeatureMode notificationMode() { return FeatureMode.parse(config().getString("features.notifications"), legacyNotificationMode()); }
    public FeatureMode teamMode() { return FeatureMode.parse(config().getString("features.team-messaging"), legacyTeamMode()); }
    public boolean notificationsEnabled() { return notificationMode() != FeatureMode.DISABLED; }
    /**
     * Only EVERYONE counts here; OPERATORS_ONLY still lets operators send, and
     * canSendNotifications covers that case.
     */
    public boolean playersCanSend() { return notificationMode() == FeatureMode.EVERYONE; }
    public boolean teamsEnabled() { return teamMode() != FeatureMode.DISABLED; }
    public boolean canSendNotifications(CommandSender sender) {
        return switch (notificationMode()) {
            case EVERYONE -> true;
            case OPERATORS_ONLY -> isOperator(sender);
            case DISABLED -> false;
        };
    }
    public boolean canUseTeams(Player player) {
        return switch (teamMode()) {
            case EVERYONE -> true;
            case OPERATORS_ONLY -> player.isOp();
            case DISABLED -> false;
        };
    }
    /**
     * Any sender that is not a player, such as the console, counts as an operator, while a player
     * needs op status.
     */
    public static boolean isOperator(CommandSender sender) {
        return !(sender instanceof Player) || sender.isOp();
    }

    public boolean rateLimitEnabled() { return config().getBoolean("notifications.rate-limit-enabled", true); }
    /**
     * Example: a stored max-length of 50 reads as 100, 20000 reads as 10000, and a missing key
     * gives 2000.
     */
    public int maxNotificationLength() { return clamp(config().getInt("notifications.max-length", 2000), 100, 10000); }
    public int maxRecipients() { return clamp(config().getInt("notifications.max-recipients", 6), 1, 50); }
    /**
     * The threshold never exceeds the recipient cap: with max-recipients 4 and multi-confirm-at 10
     * this returns 4, and with max-recipients 1 it returns 1, below the usual floor of 2.
     */
    public int multiConfirmAt() {
        int value = clamp(config().getInt("notifications.multi-confirm-at", 3), 2, 50);
        return Math.min(maxRecipients(), value);
    }

    /**
     * Each rate limit goes through limit, so it reads between 1 and 1000 with its own default.
     */
    public int actionFiveMinutes() { return limit("notifications.limits.actions.five-minutes", 5); }
    public int actionTwoHours() { return limit("notifications.limits.actions.two-hours", 10); }
    public int actionDay() { return limit("notifications.limits.actions.day", 20); }
    public int deliveryFiveMinutes() { return limit("notifications.limits.deliveries.five-minutes", 8); }
    public int deliveryTwoHours() { return limit("notifications.limits.deliveries.two-hours", 20); }
    public int deliveryDay() { return limit("notifications.limits.deliveries.day", 40); }
    public int sameTargetFiveMinutes() { return limit("notifications.limits.same-recipient.five-minutes", 2); }
    public int sameTargetTwoHours() { return limit("notifications.limits.same-recipient.two-hours", 3); }
    public int sameTargetDay() { return limit("notifications.limits.same-recipient.day", 4); }
    public int offlineQueueTotal() { return clamp(config().getInt("notifications.offline-queue.total", 10), 1, 100); }
    public int offlineQueuePerSender() { return clamp(config().getInt("notifications.offline-queue.per-sender", 3), 1, 20); }
    /**
     * Retention values go through retention, where zero or a negative number stays 0 instead of
     * being raised to 1.
     */
    public int defaultDismissedRetentionDays() { return retention(config().getInt("notifications.dismissed-retention-days", 30)); }
    public int defaultBlockedRetentionDays() { return retention(config().getInt("notifications.blocked-retention-days", 30)); }

    public int maxTeamsPerPlayer() { return clamp(config().getInt("teams.max-per-player", 3), 1, 20); }
    public int inviteResponseMinutes() { return clamp(config().getInt("teams.invite-response-minutes", 15), 1, 10080); }
    public int maxTeamNameLength() { return clamp(config().getInt("teams.max-name-length", 32), 1, 64); }
    public boolean defaultTeamChatSafety() { return config().getBoolean("teams.chat-safety-default", true); }
    public int defaultTeamChatSafetyMinutes() { return clamp(config().getInt("teams.chat-safety-minutes", 15), 1, 120); }

    public boolean onboardingEnabled() { return config().getBoolean("onboarding.enabled", true); }
    public int onboardingDelaySeconds() { return clamp(config().getInt("onboarding.delay-seconds", 120), 10, 3600); }
    public int hintSuccesses() { return clamp(config().getInt("onboarding.action-hint-successes", 2), 1, 10); }

    public boolean throttleReminderEnabled() { return config().getBoolean("setup.connection-throttle-reminder", true); }
    /**
     * Both throttle values allow 0, unlike most settings here, whose floor is 1.
     */
    public int acceptableThrottleMs() { return clamp(config().getInt("setup.connection-throttle-acceptable-ms", 1000), 0, 10000); }
    public int preferredThrottleMs() { return clamp(config().getInt("setup.connection-throttle-preferred-ms", 400), 0, 10000); }
    public int throttleOperatorReminderJoins() { return clamp(config().getInt("setup.operator-reminder-joins", 5), 0, 50); }

    /**
     * Unknown feature names return without writing or saving. Besides the mode key, the older
     * booleans are rewritten to match, so legacyNotificationMode derives the same notifications
     * mode from them; for teams, OPERATORS_ONLY writes teams.enabled as true.
     */
    public void setFeatureMode(String feature, FeatureMode mode) {
        // Matching ignores case, so "Teams", "teams" and "team-messaging" all map to the team key.
        String path = switch (feature.toLowerCase()) {
            case "notifications" -> "features.notifications";
            case "teams", "team-messaging" -> "features.team-messaging";
            default -> null;
        };
        if (path == null) return;
        config().set(path, mode.name());
        if (path.equals("features.notifications")) {
            config().set("notifications.enabled", mode != FeatureMode.DISABLED);
            config().set("notifications.players-can-send", mode == FeatureMode.EVERYONE);
        } else {
            config().set("teams.enabled", mode != FeatureMode.DISABLED);
        }
        plugin.saveConfig();
    }

    public void toggle(String key) {
        // A missing key flips from its value in defaultBoolean, so toggling an unset
        // rate-limit-enabled stores false, and an unlisted key starts at false and becomes true.
        config().set(key, !config().getBoolean(key, defaultBoolean(key)));
        plugin.saveConfig();
    }

    /**
     * Bounds come from minimum/maximum by key name and match the getter's clamp. For example,
     * offline-queue.total can be stored up to 100, which is what offlineQueueTotal reads at most.
     */
    public int adjust(String key, int delta) {
        // An unset key starts from defaultInt, which mirrors the getter defaults; unlisted keys
        // start from 1.
        int current = config().getInt(key, defaultInt(key));
        // minimum and maximum choose bounds by substring checks on the key, run in order, so the
        // first rule that matches wins.
        int minimum = minimum(key), maximum = maximum(key);
        // Example: max-length 2000 with delta 9000 gives 11000, which is clamped to 10000.
        int updated = clamp(current + delta, minimum, maximum);
        // Example: max-recipients 6, multi-confirm-at 5 and delta +3 give 8, which is then capped
        // to 6.
        if (key.equals("notifications.multi-confirm-at")) updated = Math.min(updated, maxRecipients());
        // This runs before the new cap is written, so multiConfirmAt still reads the old one: with
        // max-recipients 6, multi-confirm-at 5 and delta -3 the cap becomes 3, and because 5 > 3,
        // multi-confirm-at is lowered to 3 as well.
        if (key.equals("notifications.max-recipients") && multiConfirmAt() > updated) config().set("notifications.multi-confirm-at", updated);
        config().set(key, updated);
        plugin.saveConfig();
        return updated;
    }

    /**
     * Only keys that are not set yet get filled, so a mode already in the file is never
     * overwritten, and the file is saved only when something was added.
     */
    private void migrateLegacyFeatureSettings() {
        boolean changed = false;
        if (!config().isSet("features.notifications")) { config().set("features.notifications", legacyNotificationMode().name()); changed = true; }
        if (!config().isSet("features.team-messaging")) { config().set("features.team-messaging", legacyTeamMode().name()); changed = true; }
        if (changed) plugin.saveConfig();
    }
    /**
     * Both booleans default to true, so a configuration without them yields EVERYONE.
     */
    private FeatureMode legacyNotificationMode() {
        if (!config().getBoolean("notifications.enabled", true)) return FeatureMode.DISABLED;
        if (!config().getBoolean("notifications.players-can-send", true)) return FeatureMode.OPERATORS_ONLY;
        return FeatureMode.EVERYONE;
    }
    private FeatureMode legacyTeamMode() {
        return config().getBoolean("teams.enabled", true) ? FeatureMode.EVERYONE : FeatureMode.DISABLED;
    }
    /**
     * Defaults used by toggle; the four true keys match the defaults their getters pass.
     */
    private static boolean defaultBoolean(String key) {
        return switch (key) {
            case "notifications.rate-limit-enabled", "onboarding.enabled", "teams.chat-safety-default",
                    "setup.connection-throttle-reminder" -> true;
            default -> false;
        };
    }
    /**
     * Fallbacks used by adjust, matching the defaults passed in the getters; any unlisted key gets
     * 1.
     */
    private static int defaultInt(String key) {
        return switch (key) {
            case "notifications.max-length" -> 2000;
            case "notifications.max-recipients" -> 6;
            case "notifications.multi-confirm-at" -> 3;
            case "notifications.limits.actions.five-minutes" -> 5;
            case "notifications.limits.actions.two-hours" -> 10;
            case "notifications.limits.actions.day" -> 20;
            case "notifications.limits.deliveries.five-minutes" -> 8;
            case "notifications.limits.deliveries.two-hours" -> 20;
            case "notifications.limits.deliveries.day" -> 40;
            case "notifications.limits.same-recipient.five-minutes" -> 2;
            case "notifications.limits.same-recipient.two-hours" -> 3;
            case "notifications.limits.same-recipient.day" -> 4;
            case "notifications.offline-queue.total" -> 10;
            case "notifications.offline-queue.per-sender" -> 3;
            case "notifications.dismissed-retention-days", "notifications.blocked-retention-days" -> 30;
            case "teams.max-per-player" -> 3;
            case "teams.invite-response-minutes", "teams.chat-safety-minutes" -> 15;
            case "teams.max-name-length" -> 32;
            case "onboarding.delay-seconds" -> 120;
            case "onboarding.action-hint-successes" -> 2;
            case "setup.connection-throttle-acceptable-ms" -> 1000;
            case "setup.connection-throttle-preferred-ms" -> 400;
            case "setup.operator-reminder-joins" -> 5;
            default -> 1;
        };
    }
    /**
     * Retention keys and all setup keys may go down to 0; multi-confirm keys have a floor of 2,
     * max-length 100, delay-seconds 10, and all other keys 1.
     */
    private static int minimum(String key) {
        if (key.contains("retention") || key.startsWith("setup.")) return 0;
        if (key.contains("multi-confirm")) return 2;
        if (key.contains("max-length")) return 100;
        if (key.contains("delay-seconds")) return 10;
        return 1;
    }
    /**
     * The checks run in order, so setup.operator-reminder-joins is caught before the general setup
     * rule and gets 50 instead of 10000. Keys that match no rule, such as the rate limits, get
     * 1000.
     */
    private static int maximum(String key) {
        if (key.contains("max-length")) return 10000;
        if (key.contains("delay-seconds")) return 3600;
        if (key.contains("invite-response")) return 10080;
        if (key.contains("retention")) return 3650;
        if (key.contains("max-recipients") || key.contains("multi-confirm")) return 50;
        if (key.contains("max-per-player") || key.contains("per-sender")) return 20;
        if (key.contains("offline-queue.total")) return 100;
        if (key.contains("max-name-length")) return 64;
        if (key.contains("chat-safety-minutes")) return 120;
        if (key.equals("setup.operator-reminder-joins")) return 50;
        if (key.startsWith("setup.")) return 10000;
        return 1000;
    }
    /**
     * Shared by all rate-limit getters: 0 or a negative value reads as 1, so setting a limit to
     * zero does not turn it off.
     */
    private int limit(String key, int fallback) { return clamp(config().getInt(key, fallback), 1, 1000); }
    /**
     * Example: -5 reads as 0, 5000 as 3650, and 7 stays 7.
     */
    private static int retention(int value) { return value <= 0 ? 0 : clamp(value, 1, 3650); }
    /**
     * Takes Math.min first, then Math.max: 150 within [100, 10000] stays 150, and 50 becomes 100.
     */
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
}
