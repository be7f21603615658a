/*
 * Gates logins and sets up joined players: before a login completes it may refuse it with a
 * disconnect screen showing one unread notification, and after a join it schedules delayed team,
 * composer, operator-reminder and onboarding work. A random per-join token in the sessions map
 * ties each delayed task to the join that scheduled it, so a quit or rejoin makes older tasks do
 * nothing. Each refused attempt marks the notification it showed as read, so repeated logins step
 * through the queue until it is empty and the player gets in.
 */
package com.ralvetix.servernotify;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Handles first login, offline notification disconnects, onboarding, and session cleanup. */
public final class PlayerListener implements Listener {
  private final NotifyPlugin plugin;
  /**
   * Holds the token of each online player's current join; onJoin writes it, onQuit removes it, and
   * sameSession compares against it.
   */
  private final Map<UUID, Long> sessions = new ConcurrentHashMap<>();

  public PlayerListener(NotifyPlugin plugin) {
    this.plugin = plugin;
  }

  /**
   * HIGHEST priority sees the verdicts of lower-priority handlers, and the ALLOWED check below
   * leaves logins already refused elsewhere alone.
   */
  @EventHandler(priority = EventPriority.HIGHEST)
  public void onPreLogin(AsyncPlayerPreLoginEvent event) {
    if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
      return;
    }
    UUID uuid = event.getUniqueId();
    String name = event.getName();
    // Runs before the notification-mode check, so login attempts are still recorded when
    // notifications are disabled.
    if (plugin.profiles().recordLoginAttempt(uuid, name)) {
      plugin.notifications().registerFirstJoin(uuid, name);
    }
    if (plugin.settings().notificationMode() == FeatureMode.DISABLED) {
      return;
    }
    // Purging with the stored retention settings happens before reading the pending list, so
    // anything it removes is not shown; with no stored profile the purge is skipped.
    PlayerProfile snapshot = plugin.profiles().get(uuid).orElse(null);
    if (snapshot != null) {
      plugin.notifications().purgeFor(uuid, snapshot.dismissedRetentionDays(), snapshot.blockedRetentionDays());
    }
    List<NotificationRecord> pending = plugin.notifications().pendingFor(uuid);
    if (pending.isEmpty()) {
      return;
    }

    // Show queued notifications one at a time; each login attempt displays the next one.
    NotificationRecord next = pending.getFirst();
    // The not-a-ban line appears on only one disconnect screen per profile, because the flag is
    // set right after that screen is built.
    boolean shouldExplainBan = snapshot != null && !snapshot.offlineExplanationShown();
    // Example: three pending notifications show the first and report 2 more; a single one gives 0
    // and the last-notification wording.
    int remaining = Math.max(0, pending.size() - 1);
    event.disallow(
        AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
        disconnectReason(next, remaining, shouldExplainBan));
    // Marked read as soon as the refusal is issued, so the next attempt takes the following
    // notification rather than repeating this one.
    plugin.notifications().markRead(next.id(), uuid);
    if (shouldExplainBan) {
      plugin.profiles().markOfflineExplanationShown(uuid);
    }
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onJoin(PlayerJoinEvent event) {
    Player player = event.getPlayer();
    plugin.profiles().recordJoin(player);
    plugin.teams().updateName(player);
    PlayerProfile profile = plugin.profiles().getOrCreate(player);
    plugin.notifications().purgeFor(
        player.getUniqueId(), profile.dismissedRetentionDays(), profile.blockedRetentionDays());

    // A fresh random token per join; tasks capture it and compare it later to detect a quit or a
    // newer join.
    long session = ThreadLocalRandom.current().nextLong();
    sessions.put(player.getUniqueId(), session);
    // One tick later, players allowed to use teams get pending invites and their selected team
    // reapplied, others have team chat turned off, and composers resume either way.
    Bukkit.getScheduler().runTaskLater(plugin, () -> {
      if (!sameSession(player, session)) {
        return;
      }
      if (plugin.settings().canUseTeams(player)) {
        plugin.teamMsgCommand().deliverPendingInvites(player);
        plugin.teams().selected(player.getUniqueId()).ifPresent(team -> Theme.activeTeam(player, team));
      } else {
        plugin.teamChats().disable(player.getUniqueId());
      }
      plugin.composers().resume(player);
    }, 1L);

    // 20 ticks is one second at the normal tick rate.
    Bukkit.getScheduler().runTaskLater(plugin, () -> {
      if (sameSession(player, session)) {
        plugin.throttleAdvisor().remindOperator(player);
      }
    }, 20L);

    if (plugin.settings().onboardingEnabled()) {
      // Seconds become ticks at 20 per second, so a 5-second delay schedules 100 ticks ahead.
      long delay = plugin.settings().onboardingDelaySeconds() * 20L;
      Bukkit.getScheduler().runTaskLater(plugin, () -> showOnboarding(player, session), delay);
    }
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onQuit(PlayerQuitEvent event) {
    UUID uuid = event.getPlayer().getUniqueId();
    // Removing the token makes every still-scheduled task from this join fail its sameSession
    // check.
    sessions.remove(uuid);
    plugin.teamChats().disable(uuid);
  }

  private boolean sameSession(Player player, long session) {
    // An absent entry yields Long.MIN_VALUE, so a task passes only while the player is online and
    // its captured token is still the stored one.
    return player.isOnline()
        && sessions.getOrDefault(player.getUniqueId(), Long.MIN_VALUE) == session;
  }

  private void showOnboarding(Player player, long session) {
    // The enabled setting is checked again because it may have changed during the delay.
    if (!sameSession(player, session) || !plugin.settings().onboardingEnabled()) {
      return;
    }
    PlayerProfile profile = plugin.profiles().get(player.getUniqueId()).orElse(null);
    if (profile == null || profile.onboardingShown()) {
      return;
    }

    boolean notifications = plugin.settings().canSendNotifications(player);
    boolean teams = plugin.settings().canUseTeams(player);
    // Returning here leaves onboardingShown false, so the guide can still appear on a later join
    // once either permission is granted.
    if (!notifications && !teams) {
      return;
    }

    Theme.header(player, "Server Notify System");
    if (notifications) {
      Theme.section(player, "Notifications");
      Theme.info(player, "/notify <players> <message>  Notify online or offline players");
      Theme.info(player, "Separate names with commas. Leave out the message to write a long notification.");
    }
    if (notifications && teams) {
      Theme.blank(player);
    }
    if (teams) {
      Theme.section(player, "Teams");
      Theme.info(player, "/teammsg create <name>  Create a private team");
      Theme.info(player, "/tc <message>  Send a team message");
    }
    Theme.blank(player);
    List<String> buttons = new ArrayList<>();
    buttons.add(Theme.runButton(Theme.AQUA, "Help", "/teammsg help", "View SNS commands"));
    buttons.add(Theme.runButton(Theme.AQUA, "Notifications", "/notifications", "Open your inbox"));
    Theme.buttonRows(player, buttons, 2);
    Theme.footer(player);
    // Marked only after the whole guide has been sent, so every early return above leaves it
    // eligible.
    plugin.profiles().markOnboardingShown(player.getUniqueId());
  }

  private static String disconnectReason(
      NotificationRecord next, int remaining, boolean explainBan) {
    StringBuilder builder = new StringBuilder();
    // The § sequences are the game's legacy formatting codes for colour and bold, and §r resets
    // them.
    builder.append("§6§l──────── SERVER NOTIFICATION ────────§r\n");
    builder.append("§7").append(TextUtil.formatTime(next.createdAt())).append("§r\n");
    builder.append("§bFrom ").append(safeSingleLine(next.senderName())).append("§r\n\n");
    builder.append("§f").append(safeMultiline(next.body())).append("§r\n");
    // Chooses the plural from the count: 1 gives "1 more unread notification.", 2 gives "2 more
    // unread notifications.".
    if (remaining > 0) {
      builder.append("\n§c§l").append(remaining).append(" more unread notification")
          .append(remaining == 1 ? "" : "s").append(".§r\n")
          .append("§eRejoin to view the next one.§r");
    } else {
      builder.append("\n§aThis was your last unread notification.§r\n")
          .append("§eRejoin to enter the server.§r");
    }
    if (explainBan) {
      builder.append("\n\n§6This is a server notification, not a ban.§r");
    }
    return builder.toString();
  }

  private static String safeSingleLine(String value) {
    // Removing § stops sender text from adding its own formatting, and turning line breaks into
    // spaces keeps the sender on one line; null becomes empty.
    return value == null ? "" : value.replace("§", "").replace('\r', ' ').replace('\n', ' ');
  }

  private static String safeMultiline(String value) {
    // CRLF is replaced before lone CR; the other order would turn each CRLF into two line breaks,
    // while this one maps "a\r\nb\rc" to "a\nb\nc".
    return value == null ? "" : value.replace("§", "").replace("\r\n", "\n").replace('\r', '\n');
  }
}
