/*
 * Plugin entry point: on enable it builds the settings, stores and managers, then registers four
 * commands and two event listeners. On disable it saves the persistent stores. The getters expose
 * the shared instances that other classes reach through the plugin.
 */
package com.ralvetix.servernotify;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class NotifyPlugin extends JavaPlugin {
    private Settings settings; private PlayerProfileStore profiles; private NotificationStore notifications; private TeamStore teams;
    private NotificationRateLimiter rateLimiter; private NotificationComposerManager composers; private TeamChatManager teamChats;
    private TeamMsgCommand teamMsgCommand; private TeamChatCommand teamChatCommand; private NotifyCommand notifyCommand;
    private ConnectionThrottleAdvisor throttleAdvisor;

    @Override public void onEnable() {
        // Settings and profiles come before NotificationStore, because its constructor loads the
        // file and migrating old lines reads the profile store.
        saveDefaultConfig(); settings = new Settings(this); profiles = new PlayerProfileStore(this); notifications = new NotificationStore(this); teams = new TeamStore(this);
        // The rate limiter takes the notification store, so it must follow it.
        rateLimiter = new NotificationRateLimiter(settings, notifications); composers = new NotificationComposerManager(this, settings);
        teamChats = new TeamChatManager(this); throttleAdvisor = new ConnectionThrottleAdvisor(this);
        notifyCommand = new NotifyCommand(this); NotificationsCommand notificationsCommand = new NotificationsCommand(this); teamMsgCommand = new TeamMsgCommand(this); teamChatCommand = new TeamChatCommand(this);
        // register throws when plugin.yml lacks a command, which aborts enabling before the
        // listeners or the startup check run.
        register("notify", notifyCommand); register("notifications", notificationsCommand); register("teammsg", teamMsgCommand); register("tc", teamChatCommand);
        getServer().getPluginManager().registerEvents(new PlayerListener(this), this); getServer().getPluginManager().registerEvents(new UnifiedChatListener(this), this);
        throttleAdvisor.startupCheck();
        // The counts reflect what the stores loaded from disk during this enable.
        getLogger().info("Server Notify System 2.3.0 enabled - " + notifications.size() + " notifications, " + teams.teamCount() + " teams, " + teams.inviteCount() + " pending invitations.");
    }

    /**
     * The null checks cover an enable that failed partway and left later fields unset. Only these
     * four components are saved here.
     */
    @Override public void onDisable() { if (profiles != null) profiles.save(); if (notifications != null) notifications.save(); if (teams != null) teams.save(); if (composers != null) composers.save(); }
    /**
     * One executor object serves both command execution and tab completion.
     */
    private void register(String name, AbstractCommand executor) { PluginCommand command = getCommand(name); if (command == null) throw new IllegalStateException("Missing command in plugin.yml: " + name); command.setExecutor(executor); command.setTabCompleter(executor); }

    public Settings settings() { return settings; } public PlayerProfileStore profiles() { return profiles; } public NotificationStore notifications() { return notifications; }
    public TeamStore teams() { return teams; } public NotificationRateLimiter rateLimiter() { return rateLimiter; } public NotificationComposerManager composers() { return composers; }
    public TeamChatManager teamChats() { return teamChats; } public TeamMsgCommand teamMsgCommand() { return teamMsgCommand; } public TeamChatCommand teamChatCommand() { return teamChatCommand; }
    public NotifyCommand notifyCommand() { return notifyCommand; } public ConnectionThrottleAdvisor throttleAdvisor() { return throttleAdvisor; }
}
