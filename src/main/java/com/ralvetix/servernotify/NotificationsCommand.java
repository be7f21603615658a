/*
 * Handles the /notifications command for players and for the audit console. For a player, the
 * first argument picks an action. Each action calls plugin.notifications() or plugin.profiles()
 * and then redraws a paged list, a detail view or the settings screen, using buttons that send
 * follow-up subcommands back to this same class. Retract and clear-all are two-step actions: an
 * "ask" call stores a 30-second confirmation for that player, and a later "confirm" call uses it
 * up. Non-player senders, and players who use "audit", go to a separate read-only audit path,
 * where retract and delete also need a manage permission.
 */
package com.ralvetix.servernotify;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class NotificationsCommand extends AbstractCommand {
    /**
     * A pending retract request: the id of the record to retract and the absolute time in epoch
     * milliseconds after which the confirm is refused.
     */
    private record Confirmation(int recordId, long expiresAt) {}
    /**
     * Rows shown per list page; for example, 9 records give (9 + 3) / 4 = 3 pages.
     */
    private static final int PAGE_SIZE = 4;
    private final NotifyPlugin plugin;
    /**
     * One pending retract per player UUID, so a second askRetract replaces the first. An entry
     * leaves the map only when confirmRetract removes it, whether or not it has expired.
     */
    private final Map<UUID, Confirmation> retractConfirmations = new HashMap<>();
    /**
     * Pending Dismiss All requests, as player UUID to expiry millis. An entry is removed by
     * clearConfirm or clearCancel.
     */
    private final Map<UUID, Long> clearConfirmations = new HashMap<>();

    public NotificationsCommand(NotifyPlugin plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and other non-player senders always take the audit path, which does its own
        // permission check.
        if (!(sender instanceof Player player)) return consoleCommand(sender, args);
        // "audit" is stripped before delegating, so "/notifications audit read 5" reaches
        // consoleCommand as ["read", "5"].
        if (args.length > 0 && args[0].equalsIgnoreCase("audit")) {
            if (!player.hasPermission("servernotify.notifications.audit")) { Theme.error(player, "You cannot use the notification audit view."); return true; }
            return consoleCommand(player, Arrays.copyOfRange(args, 1, args.length));
        }
        // Runs on every player action except audit, so records past the player's dismissed and
        // blocked retention are gone before any list is counted or paged.
        purge(player);
        if (args.length == 0) { showPage(player, "inbox", 1); return true; }
        // Actions are matched in lowercase; the buttons send camelCase names.
        String action = args[0].toLowerCase(Locale.ROOT);
        // Missing or non-numeric ids become -1 and missing pages become 1, and the called method
        // rejects ids it cannot find. Unknown actions fall back to the inbox.
        switch (action) {
            case "inbox", "unread", "sent", "dismissed", "blocked" -> showPage(player, action, intArg(args, 1, 1));
            case "settings" -> showSettings(player);
            case "page" -> showPage(player, arg(args, 1, "inbox"), intArg(args, 2, 1));
            case "read" -> showDetail(player, intArg(args, 1, -1), arg(args, 2, "inbox"), intArg(args, 3, 1));
            case "dismiss" -> dismiss(player, intArg(args, 1, -1), arg(args, 2, "inbox"), intArg(args, 3, 1));
            case "restore" -> restore(player, intArg(args, 1, -1), intArg(args, 2, 1));
            case "moveblocked" -> moveBlocked(player, intArg(args, 1, -1), intArg(args, 2, 1));
            case "delete" -> delete(player, intArg(args, 1, -1), arg(args, 2, "dismissed"), intArg(args, 3, 1));
            case "removesent" -> removeSent(player, intArg(args, 1, -1), intArg(args, 2, 1));
            case "retractask" -> askRetract(player, intArg(args, 1, -1));
            case "retractconfirm" -> confirmRetract(player);
            case "clearask" -> askClear(player);
            case "clearconfirm" -> confirmClear(player);
            // Drops the pending clear without checking its expiry, then shows the inbox.
            case "clearcancel" -> { clearConfirmations.remove(player.getUniqueId()); showPage(player, "inbox", 1); }
            case "blocksender" -> blockSender(player, intArg(args, 1, -1), arg(args, 2, "inbox"), intArg(args, 3, 1));
            case "inviteblock" -> blockInviter(player, arg(args, 1, ""));
            case "unblock" -> unblock(player, arg(args, 1, ""));
            case "settingadjust" -> adjustPersonalSetting(player, args);
            case "settingnever" -> setRetentionNever(player, arg(args, 1, "dismissed"));
            case "settingtoggle" -> togglePersonalSetting(player, arg(args, 1, ""));
            default -> showPage(player, "inbox", 1);
        }
        return true;
    }

    /**
     * Builds one list screen: the header, the two tab rows, an optional disabled-mode warning, a
     * count line, up to PAGE_SIZE rows, navigation and, for received views, Dismiss All.
     */
    private void showPage(Player player, String view, int requestedPage) {
        // Unknown or null views become "inbox", so records, title and emptyText all see one of the
        // five known names.
        String selectedView = normalizeView(view);
        List<NotificationRecord> source = records(player, selectedView);
        // This is ceiling division with a floor of 1, so an empty list still has page 1. The
        // requested page is then clamped, so a request for page 7 out of 3 shows page 3.
        int totalPages = Math.max(1, (source.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = Math.max(1, Math.min(totalPages, requestedPage));
        Theme.header(player, title(selectedView));

        filters(player, selectedView);
        Theme.blank(player);
        // The warning is shown, but the list is still drawn below it while notifications are
        // disabled.
        if (plugin.settings().notificationMode() == FeatureMode.DISABLED) {
            Theme.error(player, "Notifications are currently disabled by the server.");
            Theme.muted(player, "Pending notifications will be delivered when they are enabled again.");
            Theme.blank(player);
        }
        if (selectedView.equals("inbox")) Theme.muted(player, plugin.notifications().unreadCount(player.getUniqueId()) + " unread");
        else if (selectedView.equals("blocked")) Theme.muted(player, plugin.notifications().blockedCount(player.getUniqueId()) + " blocked");

        if (source.isEmpty()) {
            Theme.info(player, emptyText(selectedView));
        } else {
            // With 9 records on page 3, start is 8 and end is min(9, 12) = 9, so only the last
            // record is shown.
            int start = (page - 1) * PAGE_SIZE;
            int end = Math.min(source.size(), start + PAGE_SIZE);
            for (NotificationRecord record : source.subList(start, end)) {
                showRow(player, record, selectedView, page);
                // This is a reference comparison with the last row of the page, so no blank line
                // follows the final row.
                if (record != source.get(end - 1)) Theme.blank(player);
            }
        }
        if (totalPages > 1) {
            Theme.blank(player);
            navigation(player, selectedView, page, totalPages);
        }
        // Dismiss All only asks for confirmation here. askClear stores the 30-second window, and
        // nothing is dismissed until clearConfirm arrives.
        if ((selectedView.equals("inbox") || selectedView.equals("unread")) && !source.isEmpty()) {
            Theme.blank(player);
            player.sendRichMessage(Theme.runButton(Theme.RED, "Dismiss All", "/notifications clearAsk", "Dismiss all received notifications"));
        }
        Theme.footer(player);
    }

    /**
     * Six tabs in two rows of three. The tab for the current view is drawn as selected instead of
     * as a command button.
     */
    private void filters(Player player, String selected) {
        player.sendRichMessage(Theme.buttonRow(List.of(
                tab("inbox", "Inbox", selected), tab("unread", "Unread", selected), tab("sent", "Sent", selected))));
        player.sendRichMessage(Theme.buttonRow(List.of(
                tab("dismissed", "Dismissed", selected), tab("blocked", "Blocked", selected), tab("settings", "Settings", selected))));
    }
    private String tab(String id, String label, String selected) {
        if (id.equals(selected)) return Theme.selectedButton(label);
        // Each tab's command is "/notifications <id>", which onCommand sends to showPage, or to
        // showSettings for "settings".
        return Theme.runButton(Theme.AQUA, label, "/notifications " + id, "Open " + label.toLowerCase(Locale.ROOT));
    }

    /**
     * Renders one list row. Sent rows show delivery progress and sender actions. Received rows
     * show the sender and the actions that fit the view they are listed in.
     */
    private void showRow(Player player, NotificationRecord record, String view, int page) {
        UUID id = player.getUniqueId();
        if (view.equals("sent")) {
            int total = record.deliveryCount();
            int read = record.readTimes().size();
            // Read progress compares read timestamps with the delivery count, for example "2 of 5
            // read". A retracted record shows "Retracted" instead.
            String status = record.retracted() ? "Retracted" : read + " of " + total + " read";
            player.sendRichMessage("<#FFE9AD><bold>To " + Theme.escape(record.displayTargets()) + "</bold></#FFE9AD>");
            Theme.muted(player, status + " • " + TextUtil.formatTime(record.createdAt()));
            player.sendRichMessage("<#A8A8A8>" + Theme.escape(TextUtil.preview(record.body(), 120)) + "</#A8A8A8>");
            Theme.buttonRows(player, List.of(
                                Theme.runButton(Theme.AQUA, "Details", "/notifications read " + record.id() + " sent " + page, "View recipient status"),
                                Theme.runButton(Theme.RED, "Retract", "/notifications retractAsk " + record.id(), "Remove unread copies")), 2);
            player.sendRichMessage(Theme.runButton(Theme.RED, "Remove from History", "/notifications removeSent " + record.id() + " " + page, "Remove only your sent-history copy"));
            return;
        }
        // Read state is checked for the viewing player, so the same record can be unread for one
        // recipient and read for another.
        boolean unread = !record.isRead(id);
        String prefix = unread ? "UNREAD • From " : "From ";
        String color = unread ? Theme.GOLD : Theme.CREAM;
        player.sendRichMessage("<" + color + "><bold>" + Theme.escape(prefix + record.senderName()) + "</bold></" + color + ">");
        Theme.muted(player, TextUtil.formatTime(record.createdAt()));
        player.sendRichMessage("<#A8A8A8>" + Theme.escape(TextUtil.preview(record.body(), 130)) + "</#A8A8A8>");
        if (view.equals("dismissed")) {
            Theme.buttonRows(player, List.of(
                                Theme.runButton(Theme.AQUA, "Open", "/notifications read " + record.id() + " dismissed " + page, "Read the full notification"),
                                Theme.runButton(Theme.GREEN, "Restore", "/notifications restore " + record.id() + " " + page, "Return it to your inbox")), 2);
            player.sendRichMessage(Theme.runButton(Theme.RED, "Delete", "/notifications delete " + record.id() + " dismissed " + page, "Delete permanently"));
        } else if (view.equals("blocked")) {
            Theme.buttonRows(player, List.of(
                                Theme.runButton(Theme.AQUA, "View", "/notifications read " + record.id() + " blocked " + page, "Read the full notification"),
                                Theme.runButton(Theme.GREEN, "Move to Inbox", "/notifications moveBlocked " + record.id() + " " + page, "Move only this message to your inbox")), 2);
            player.sendRichMessage(Theme.runButton(Theme.RED, "Delete", "/notifications delete " + record.id() + " blocked " + page, "Delete permanently"));
        } else {
            List<String> buttons = new ArrayList<>();
            buttons.add(Theme.runButton(Theme.AQUA, "Open", "/notifications read " + record.id() + " " + view + " " + page, "Read the full notification"));
            // Reply is offered only when the record has a sender UUID and the viewer may send
            // notifications. It suggests "/notify <sender> " rather than running it.
            if (record.senderUuid() != null && plugin.settings().canSendNotifications(player)) {
                buttons.add(Theme.suggestButton(Theme.GREEN, "Reply", "/notify " + record.senderName() + " ", "Reply to " + record.senderName()));
            }
            // The view and page go into the command, so dismiss can redraw the same list position
            // afterwards.
            buttons.add(Theme.runButton(Theme.RED, "Dismiss", "/notifications dismiss " + record.id() + " " + view + " " + page, "Move to dismissed"));
            Theme.buttonRows(player, buttons, 3);
        }
    }

    /**
     * Shows one notification to its sender or to a recipient who can still see it, either in the
     * inbox or in Blocked. If the player is both, the sender layout wins. Any other viewer gets an
     * error and the list they came from.
     */
    private void showDetail(Player player, int id, String back, int page) {
        NotificationRecord record = plugin.notifications().byId(id).orElse(null);
        boolean sender = record != null && record.sentBy(player.getUniqueId());
        boolean recipient = record != null && (record.visibleToRecipient(player.getUniqueId()) || record.visibleInBlocked(player.getUniqueId()));
        if (record == null || (!sender && !recipient)) {
            Theme.error(player, "That notification is no longer available."); showPage(player, back, page); return;
        }
        // Opening a record marks it read only when it is an inbox copy. Viewing it from Blocked or
        // Dismissed leaves its read state unchanged.
        if (recipient && !record.isBlocked(player.getUniqueId()) && !record.isDismissed(player.getUniqueId())) {
            plugin.notifications().markRead(id, player.getUniqueId());
        }
        Theme.header(player, sender ? "Sent Notification" : "Notification");
        player.sendRichMessage("<#62DDE3><bold>From " + Theme.escape(record.senderName()) + "</bold></#62DDE3>");
        Theme.muted(player, TextUtil.formatTime(record.createdAt()));
        Theme.muted(player, "To: " + record.displayTargets());
        Theme.blank(player);
        Theme.info(player, record.body());
        Theme.blank(player);

        if (sender) {
            showRecipientStatuses(player, record);
            Theme.blank(player);
            // The retract button only opens the confirmation, and askRetract checks ownership
            // again before storing it.
            player.sendRichMessage(Theme.runButton(Theme.RED, "Retract Unread Copies","/notifications retractAsk " + id, "Remove unread copies"));
            player.sendRichMessage(Theme.runButton(Theme.RED, "Remove from History", "/notifications removeSent " + id + " " + page, "Remove only your sent-history copy"));
        } else {
            // A blocked copy offers only Move to Inbox and Delete, with no Reply or Block Sender.
            if (record.isBlocked(player.getUniqueId())) {
                player.sendRichMessage(Theme.runButton(Theme.GREEN, "Move to Inbox", "/notifications moveBlocked " + id + " " + page, "Move only this message to your inbox"));
                player.sendRichMessage(Theme.runButton(Theme.RED, "Delete", "/notifications delete " + id + " blocked " + page, "Delete permanently"));
            } else {
                List<String> buttons = new ArrayList<>();
                if (record.senderUuid() != null && plugin.settings().canSendNotifications(player)) {
                    buttons.add(Theme.suggestButton(Theme.GREEN, "Reply", "/notify " + record.senderName() + " ", "Reply"));
                }
                if (record.isDismissed(player.getUniqueId())) {
                    buttons.add(Theme.runButton(Theme.GREEN, "Restore", "/notifications restore " + id + " " + page, "Return to inbox"));
                    buttons.add(Theme.runButton(Theme.RED, "Delete", "/notifications delete " + id + " dismissed " + page, "Delete permanently"));
                } else {
                    buttons.add(Theme.runButton(Theme.RED, "Dismiss", "/notifications dismiss " + id + " " + back + " " + page, "Move to dismissed"));
                }
                Theme.buttonRows(player, buttons, 2);
                // Block Sender needs a sender UUID, because blockSender blocks by that id.
                if (record.senderUuid() != null) {
                    player.sendRichMessage(Theme.runButton(Theme.RED, "Block Sender", "/notifications blockSender " + id + " " + back + " " + page, "Silently route this player's notifications to Blocked"));
                }
            }
        }
        Theme.blank(player);
        // The page sent back may no longer exist after a change, and showPage clamps it.
        player.sendRichMessage(Theme.runButton(Theme.GRAY, "Return", "/notifications " + back + " " + page, "Return to the list"));
        Theme.footer(player);
    }

    /**
     * Lists each recipient's per-record state for the sender, followed by the names still waiting
     * for their first join.
     */
    private void showRecipientStatuses(Player sender, NotificationRecord record) {
        Theme.info(sender, "Delivery status:");
        for (var entry : record.recipients().entrySet()) {
            // Blocked copies are reported to the sender as unread.
            String status = record.isDeleted(entry.getKey()) ? "Deleted"
                    : record.isBlocked(entry.getKey()) ? "Unread"
                    : record.isDismissed(entry.getKey()) ? "Dismissed"
                    : record.readTimes().containsKey(entry.getKey()) ? "Read " + TextUtil.formatTime(record.readAt(entry.getKey()))
                    : record.retracted() ? "Retracted" : "Unread";
            Theme.muted(sender, entry.getValue() + " — " + status);
        }
        for (String name : record.futureNames()) Theme.muted(sender, name + " — Waiting to join");
    }

    /**
     * The action handlers below each call one notifications method, show an error when it returns
     * false, and then redraw a list so the change is visible.
     */
    private void dismiss(Player player, int id, String back, int page) {
        if (!plugin.notifications().dismiss(id, player.getUniqueId())) Theme.error(player, "That notification cannot be dismissed.");
        showPage(player, back, page);
    }
    private void restore(Player player, int id, int page) {
        if (!plugin.notifications().restore(id, player.getUniqueId())) Theme.error(player, "That notification cannot be restored.");
        showPage(player, "dismissed", page);
    }
    private void moveBlocked(Player player, int id, int page) {
        // markRead runs before the move, so a message moved out of Blocked reaches the inbox
        // already read. It is also marked read when the move is refused.
        plugin.notifications().markRead(id, player.getUniqueId());
        if (!plugin.notifications().moveBlockedToInbox(id, player.getUniqueId())) Theme.error(player, "That notification cannot be moved.");
        showPage(player, "blocked", page);
    }
    /**
     * The back view is taken from the button, so deleting from Dismissed or Blocked redraws that
     * view.
     */
    private void delete(Player player, int id, String back, int page) {
        if (!plugin.notifications().deleteForRecipient(id, player.getUniqueId())) Theme.error(player, "That notification cannot be deleted.");
        showPage(player, back, page);
    }
    private void removeSent(Player player, int id, int page) {
        if (!plugin.notifications().removeFromSentHistory(id, player.getUniqueId())) Theme.error(player, "That notification cannot be removed.");
        showPage(player, "sent", page);
    }

    /**
     * The sender of the record, or any holder of servernotify.admin, may start a retract. The
     * window is 30 seconds: asking at time t stores an expiry of t + 30000.
     */
    private void askRetract(Player player, int id) {
        NotificationRecord record = plugin.notifications().byId(id).orElse(null);
        if (record == null || (!record.sentBy(player.getUniqueId()) && !player.hasPermission("servernotify.admin"))) { Theme.error(player, "You cannot retract that notification."); return; }
        retractConfirmations.put(player.getUniqueId(), new Confirmation(id, System.currentTimeMillis() + 30_000L));
        Theme.info(player, "Retract unread copies?");
        Theme.buttonRows(player, List.of(
                            Theme.runButton(Theme.RED, "Retract", "/notifications retractConfirm", "Retract unread copies"),
                            Theme.runButton(Theme.GREEN, "Keep", "/notifications sent", "Keep the notification")), 2);
    }
    /**
     * The confirmation is removed before it is checked, so it can be used once, and an expired
     * entry is also discarded. The admin flag is read again at confirm time and passed to retract.
     */
    private void confirmRetract(Player player) {
        Confirmation confirmation = retractConfirmations.remove(player.getUniqueId());
        if (confirmation == null || confirmation.expiresAt() < System.currentTimeMillis()) { Theme.error(player, "That confirmation expired."); return; }
        boolean admin = player.hasPermission("servernotify.admin");
        if (plugin.notifications().retract(confirmation.recordId(), player.getUniqueId(), admin)) Theme.success(player, "Notification retracted.");
        else Theme.error(player, "That notification cannot be retracted.");
        // Always returns to page 1 of the sent view, whatever page the request came from.
        showPage(player, "sent", 1);
    }
    /**
     * No record id is stored. Confirming dismisses everything received at that moment, including
     * messages that arrived after the prompt.
     */
    private void askClear(Player player) {
        clearConfirmations.put(player.getUniqueId(), System.currentTimeMillis() + 30_000L);
        Theme.info(player, "Clear all received notifications?");
        Theme.buttonRows(player, List.of(
                            Theme.runButton(Theme.RED, "Yes, Clear", "/notifications clearConfirm", "Dismiss all received notifications"),
                            Theme.runButton(Theme.GREEN, "No, Keep Them", "/notifications clearCancel", "Keep your notifications")), 2);
    }
    private void confirmClear(Player player) {
        Long expires = clearConfirmations.remove(player.getUniqueId());
        // Missing and expired confirmations get the same message, and nothing is dismissed.
        if (expires == null || expires < System.currentTimeMillis()) { Theme.error(player, "That confirmation expired."); return; }
        plugin.notifications().dismissAll(player.getUniqueId());
        showPage(player, "inbox", 1);
    }
    /**
     * Only a recipient of the record can block its sender this way. The record must exist and
     * carry a sender UUID.
     */
    private void blockSender(Player player, int id, String back, int page) {
        NotificationRecord record = plugin.notifications().byId(id).orElse(null);
        if (record == null || record.senderUuid() == null || !record.hasRecipient(player.getUniqueId())) { Theme.error(player, "That sender cannot be blocked."); return; }
        UUID senderId = record.senderUuid();
        // Profile blocks are recorded first. blockFromSender then handles this player's
        // notifications from that sender.
        plugin.profiles().blockBoth(player.getUniqueId(), senderId);
        plugin.notifications().blockFromSender(player.getUniqueId(), senderId);
        Theme.success(player, record.senderName() + " blocked.");
        // Undo carries the sender UUID, which unblock parses back and passes to unblockBoth.
        player.sendRichMessage(Theme.runButton(Theme.GREEN, "Undo", "/notifications unblock " + senderId, "Unblock this player"));
        Theme.blank(player);
        showPage(player, back, page);
    }
    /**
     * The argument is an inviter UUID string. A value that does not parse is reported as an
     * unavailable inviter.
     */
    private void blockInviter(Player player, String raw) {
        UUID inviter = parseUuid(raw);
        if (inviter == null) { Theme.error(player, "That inviter is no longer available."); return; }
        plugin.profiles().blockInvites(player.getUniqueId(), inviter);
        // Besides blocking future invites, pending invites from that player are declined through
        // the teams service.
        plugin.teams().declineInvitesFrom(player.getUniqueId(), inviter);
        Theme.success(player, plugin.profiles().nameOf(inviter) + " can no longer invite you to teams.");
    }
    private void unblock(Player player, String raw) {
        // A value that does not parse as a UUID is ignored with no message and no redraw.
        UUID target = parseUuid(raw); if (target == null) return;
        plugin.profiles().unblockBoth(player.getUniqueId(), target); showSettings(player);
    }

    /**
     * Shows the player's profile settings, creating the profile if needed. Every toggle, adjust
     * and Never button returns here after it changes a value.
     */
    private void showSettings(Player player) {
        PlayerProfile profile = plugin.profiles().getOrCreate(player);
        Theme.header(player, "Notification Settings");
        filters(player, "settings");
        Theme.blank(player);
        Theme.section(player, "Receiving Notifications");
        settingToggle(player, "Player notifications", profile.acceptPlayerNotifications(), "accept", "Allow ordinary players to notify you. Filtered messages still appear in Blocked.");
        settingToggle(player, "Online notification sound", profile.onlineNotificationSound(), "sound", "Play a sound for notifications received while online");
        Theme.blank(player);
        Theme.section(player, "Dismissed Messages");
        retentionSetting(player, "Retention", "dismissed", profile.dismissedRetentionDays());
        Theme.blank(player);
        Theme.section(player, "Blocked Messages");
        retentionSetting(player, "Retention", "blocked", profile.blockedRetentionDays());
        Theme.blank(player);
        Theme.section(player, "Blocked Players");
        // Notification blocks come first, then players blocked only for invites. Because this is a
        // set, a player blocked both ways gets a single row labelled with both types.
        Set<UUID> blocked = new LinkedHashSet<>(profile.mutedNotifications());
        blocked.addAll(profile.blockedInvites());
        if (blocked.isEmpty()) Theme.muted(player, "No blocked players.");
        for (UUID id : blocked) {
            boolean notifications = profile.mutedNotifications().contains(id);
            boolean invitations = profile.blockedInvites().contains(id);
            String type = notifications && invitations ? "notifications and invitations" : notifications ? "notifications" : "invitations";
            player.sendRichMessage("<#FFE9AD>" + Theme.escape(plugin.profiles().nameOf(id)) + "</#FFE9AD>");
            Theme.muted(player, type);
            player.sendRichMessage(Theme.runButton(Theme.GREEN, "Unblock", "/notifications unblock " + id, "Remove this block"));
            Theme.blank(player);
        }
        Theme.section(player, "Other Settings");
        List<String> shortcuts = new ArrayList<>();
        // Team settings are shown to anyone who can use teams, or to operators. Server settings
        // are shown to operators only, so a player with neither gets an empty shortcut list.
        if (plugin.settings().canUseTeams(player) || player.isOp()) {
            shortcuts.add(Theme.runButton(Theme.AQUA, "Open Team Settings", "/teammsg settings", "Open team settings"));
        }
        if (player.isOp()) {
            shortcuts.add(Theme.runButton(Theme.GOLD, "Open Server Settings", "/notify settings", "Open SNS server settings"));
        }
        Theme.buttonRows(player, shortcuts, 2);
        Theme.footer(player);
    }
    /**
     * The button colour and text show the current value, and clicking sends "settingToggle <key>"
     * to flip it.
     */
    private void settingToggle(Player player, String label, boolean enabled, String key, String description) {
        player.sendRichMessage("<#FFE9AD>" + Theme.escape(label) + ": </#FFE9AD>"
                + Theme.runButton(enabled ? Theme.GREEN : Theme.RED, enabled ? "ON" : "OFF",
                "/notifications settingToggle " + key, description));
    }
    /**
     * The visible labels use a Unicode minus sign, while the commands use an ASCII "-7" and "-1"
     * so Integer.parseInt in adjustPersonalSetting can read them.
     */
    private void retentionSetting(Player player, String label, String key, int days) {
        String value = retentionLabel(days);
        player.sendRichMessage("<#FFE9AD>" + Theme.escape(label) + ": " + value + "</#FFE9AD>");
        Theme.buttonRows(player, List.of(
                Theme.runButton(Theme.BLUE, "−7", "/notifications settingAdjust " + key + " -7", "Decrease by 7 days"),
                Theme.runButton(Theme.BLUE, "−1", "/notifications settingAdjust " + key + " -1", "Decrease by 1 day"),
                Theme.runButton(Theme.AQUA, "+1", "/notifications settingAdjust " + key + " 1", "Increase by 1 day"),
                Theme.runButton(Theme.AQUA, "+7", "/notifications settingAdjust " + key + " 7", "Increase by 7 days")), 4);
        player.sendRichMessage(Theme.runButton(Theme.GOLD, "Never", "/notifications settingNever " + key, "Never delete these automatically"));
    }
    /**
     * Expects ["settingadjust", key, delta]. A short or non-integer request does nothing, not even
     * a redraw.
     */
    private void adjustPersonalSetting(Player player, String[] args) {
        if (args.length < 3) return;
        Integer delta = integer(args[2]); if (delta == null) return;
        // The key is matched case-insensitively. Any other key changes nothing, but the purge and
        // redraw still run.
        if (args[1].equalsIgnoreCase("dismissed")) plugin.profiles().adjustDismissedRetention(player.getUniqueId(), delta);
        else if (args[1].equalsIgnoreCase("blocked")) plugin.profiles().adjustBlockedRetention(player.getUniqueId(), delta);
        // Purging right after a change lets a shortened retention take effect at once instead of
        // on the next command.
        purge(player); showSettings(player);
    }
    /**
     * Any category other than "blocked" sets the dismissed retention. A value of 0 is shown as
     * "Never" by retentionLabel.
     */
    private void setRetentionNever(Player player, String category) {
        if (category.equalsIgnoreCase("blocked")) plugin.profiles().setBlockedRetention(player.getUniqueId(), 0);
        else plugin.profiles().setDismissedRetention(player.getUniqueId(), 0);
        showSettings(player);
    }
    /**
     * An unknown setting name changes nothing but still redraws the settings screen.
     */
    private void togglePersonalSetting(Player player, String setting) {
        if (setting.equalsIgnoreCase("accept")) plugin.profiles().toggleAcceptPlayerNotifications(player.getUniqueId());
        else if (setting.equalsIgnoreCase("sound")) plugin.profiles().toggleOnlineNotificationSound(player.getUniqueId());
        showSettings(player);
    }

    /**
     * On page 1 of 3, Previous is disabled and Next sends "page <view> 2". Each button carries the
     * normalized view name.
     */
    private void navigation(Player player, String view, int page, int totalPages) {
        String previous = page > 1 ? Theme.runButton(Theme.BLUE, "◀ Previous", "/notifications page " + view + " " + (page - 1), "Previous page")
                : Theme.disabledButton("◀ Previous");
        String next = page < totalPages ? Theme.runButton(Theme.AQUA, "Next ▶", "/notifications page " + view + " " + (page + 1), "Next page")
                : Theme.disabledButton("Next ▶");
        player.sendRichMessage(Theme.navigationRow(previous, "Page " + page + " / " + totalPages, next));
    }

    /**
     * Passes the profile's two retention day counts to purgeFor.
     */
    private void purge(Player player) {
        PlayerProfile profile = plugin.profiles().getOrCreate(player);
        plugin.notifications().purgeFor(player.getUniqueId(), profile.dismissedRetentionDays(), profile.blockedRetentionDays());
    }
    /**
     * "unread" and the default inbox both read the inbox, with the boolean selecting unread only.
     */
    private List<NotificationRecord> records(Player player, String view) {
        return switch (view) {
            case "unread" -> plugin.notifications().inbox(player.getUniqueId(), true);
            case "sent" -> plugin.notifications().sent(player.getUniqueId());
            case "dismissed" -> plugin.notifications().dismissed(player.getUniqueId());
            case "blocked" -> plugin.notifications().blocked(player.getUniqueId());
            default -> plugin.notifications().inbox(player.getUniqueId(), false);
        };
    }

    /**
     * Permission is checked again here because non-players reach this method directly. An empty
     * argument list means "recent".
     */
    private boolean consoleCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("servernotify.notifications.audit")) { Theme.error(sender, "You cannot use the notification audit view."); return true; }
        String mode = args.length == 0 ? "recent" : args[0].toLowerCase(Locale.ROOT);
        switch (mode) {
            // Recent shows at most 10 records. Pending and future show at most 25 each.
            case "recent" -> consoleList(sender, plugin.notifications().newestFirst().stream().limit(10).toList(), "Recent notifications");
            case "pending" -> consoleList(sender, plugin.notifications().pendingAll().stream().limit(25).toList(), "Pending offline notifications");
            case "future" -> consoleList(sender, plugin.notifications().waitingForFuturePlayers().stream().limit(25).toList(), "Future-player notifications");
            case "player" -> consolePlayer(sender, arg(args, 1, ""), false);
            case "sent" -> consolePlayer(sender, arg(args, 1, ""), true);
            case "stats" -> consoleStats(sender);
            case "read" -> consoleRead(sender, intArg(args, 1, -1));
            case "retract" -> consoleRetract(sender, intArg(args, 1, -1));
            case "delete" -> consoleDelete(sender, intArg(args, 1, -1));
            // Retract and delete usage is listed only for senders with the manage permission,
            // which those commands check again.
            default -> { Theme.info(sender, "/notifications [pending|future|player <name>|sent <name>|stats|read <id>]"); if (sender.hasPermission("servernotify.notifications.manage")) Theme.info(sender, "/notifications retract <id> | delete <id>"); }
        }
        return true;
    }

    /**
     * Prints one line per record: id, sender, targets, audit state and creation time.
     */
    private void consoleList(CommandSender sender, List<NotificationRecord> records, String title) {
        Theme.header(sender, title);
        if (records.isEmpty()) Theme.info(sender, "No matching notifications.");
        for (NotificationRecord record : records) {
            Theme.info(sender, "ID " + record.id() + " • " + record.senderName() + " → " + record.displayTargets() + " • " + auditState(record) + " • " + TextUtil.formatTime(record.createdAt()));
        }
        Theme.footer(sender);
    }
    /**
     * Looks the player up by name among stored profiles, so someone who has never joined is
     * reported as unknown. The flag chooses the sent history or everything received.
     */
    private void consolePlayer(CommandSender sender, String name, boolean sentOnly) {
        PlayerProfile profile = plugin.profiles().findByName(name).orElse(null);
        if (profile == null) { Theme.error(sender, "That player has not joined."); return; }
        consoleList(sender, sentOnly ? plugin.notifications().sent(profile.uuid()) : plugin.notifications().receivedAll(profile.uuid()), (sentOnly ? "Sent by " : "Received by ") + profile.name());
    }
    private void consoleStats(CommandSender sender) {
        Theme.header(sender, "Notification Statistics");
        Theme.info(sender, "Stored records: " + plugin.notifications().size());
        Theme.info(sender, "Pending offline deliveries: " + plugin.notifications().pendingDeliveryCount());
        Theme.info(sender, "Future-player targets: " + plugin.notifications().futureTargetCount());
        Theme.info(sender, "Blocked deliveries: " + plugin.notifications().blockedDeliveryCount());
        Theme.footer(sender);
    }
    /**
     * Shows the full record to the auditor without marking it read for anyone.
     */
    private void consoleRead(CommandSender sender, int id) {
        NotificationRecord record = plugin.notifications().byId(id).orElse(null);
        if (record == null) { Theme.error(sender, "No notification has that ID."); return; }
        Theme.header(sender, "Notification Audit • ID " + id);
        Theme.info(sender, "From: " + record.senderName());
        Theme.info(sender, "To: " + record.displayTargets());
        Theme.info(sender, "Created: " + TextUtil.formatTime(record.createdAt()));
        Theme.info(sender, "State: " + auditState(record));
        Theme.blank(sender);
        Theme.info(sender, record.body());
        Theme.footer(sender);
    }
    private void consoleRetract(CommandSender sender, int id) {
        if (!sender.hasPermission("servernotify.notifications.manage")) { Theme.error(sender, "You cannot manage notifications."); return; }
        // Retracts with no acting player and the admin flag set. Any false result is reported as
        // an unknown id.
        if (plugin.notifications().retract(id, null, true)) Theme.success(sender, "Notification retracted.");
        else Theme.error(sender, "No notification has that ID.");
    }
    private void consoleDelete(CommandSender sender, int id) {
        if (!sender.hasPermission("servernotify.notifications.manage")) { Theme.error(sender, "You cannot manage notifications."); return; }
        if (plugin.notifications().deleteRecord(id)) Theme.success(sender, "Notification permanently deleted.");
        else Theme.error(sender, "No notification has that ID.");
    }
    /**
     * Builds a one-phrase state for audit lines. Retracted wins over everything else. Otherwise
     * pending recipients are counted: 1 pending recipient and 2 future names give "1 unread, 2
     * waiting for first join", and 0 pending with no future names gives "delivered/read".
     */
    private static String auditState(NotificationRecord record) {
        if (record.retracted()) return "retracted";
        int unread = 0;
        for (UUID recipient : record.recipients().keySet()) if (record.pendingFor(recipient)) unread++;
        if (!record.futureNames().isEmpty()) return unread + " unread, " + record.futureNames().size() + " waiting for first join";
        return unread == 0 ? "delivered/read" : unread + " unread";
    }

    /**
     * Matching ignores case, so "Sent" becomes "sent". Null and unknown names become "inbox".
     */
    private static String normalizeView(String view) { return switch (view == null ? "inbox" : view.toLowerCase(Locale.ROOT)) { case "unread", "sent", "dismissed", "blocked" -> view.toLowerCase(Locale.ROOT); default -> "inbox"; }; }
    private static String title(String view) { return switch (view) { case "unread" -> "Unread Notifications"; case "sent" -> "Sent Notifications"; case "dismissed" -> "Dismissed Notifications"; case "blocked" -> "Blocked Notifications"; default -> "Notifications"; }; }
    private static String emptyText(String view) { return switch (view) { case "unread" -> "No unread notifications."; case "sent" -> "No sent notifications."; case "dismissed" -> "No dismissed notifications."; case "blocked" -> "No blocked notifications."; default -> "Your inbox is empty."; }; }
    /**
     * Zero or negative days mean automatic deletion is off and are shown as "Never".
     */
    private static String retentionLabel(int days) { return days <= 0 ? "Never" : days + " days"; }
    /**
     * Returns the raw argument at the index, or the fallback when too few arguments were given.
     */
    private static String arg(String[] args, int index, String fallback) { return index < args.length ? args[index] : fallback; }
    /**
     * A missing or non-numeric argument gives the fallback: "3" returns 3, and "abc" returns the
     * fallback.
     */
    private static int intArg(String[] args, int index, int fallback) { if (index >= args.length) return fallback; try { return Integer.parseInt(args[index]); } catch (NumberFormatException ignored) { return fallback; } }
    /**
     * Returns null instead of throwing when the text is not a UUID.
     */
    private static UUID parseUuid(String raw) { try { return UUID.fromString(raw); } catch (IllegalArgumentException ignored) { return null; } }

    /**
     * Completes only the first argument for players, plus the second for the console's player and
     * sent modes. Console suggestions are the audit modes without "audit", which the console does
     * not need.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            if (args.length == 1) return filter(List.of("pending", "future", "player", "sent", "stats", "read", "retract", "delete"), args[0]);
            if (args.length == 2 && (args[0].equalsIgnoreCase("player") || args[0].equalsIgnoreCase("sent"))) return filter(plugin.profiles().knownNames(), args[1]);
            return List.of();
        }
        if (args.length == 1) {
            List<String> options = new ArrayList<>(List.of("inbox", "unread", "sent", "dismissed", "blocked", "settings"));
            // "audit" is suggested only to players who pass the same permission check onCommand
            // applies.
            if (sender.hasPermission("servernotify.notifications.audit")) options.add("audit");
            return filter(options, args[0]);
        }
        return List.of();
    }
}
