/*
 * Handles the /notify command: direct notifications to named players, broadcasts to audiences, and
 * an operator settings screen whose clickable buttons re-enter this same command. A player's
 * direct send walks its names in continueResolution, pausing at an unknown name until a useExact
 * or useSuggested click answers it, then opens the composer when no text was given or hands the
 * targets to attemptDirect. attemptDirect may park the send in confirmations until confirmSend,
 * and otherwise applies rate and offline queue limits, stores the record and delivers it at once
 * to online recipients. Both maps carry state between invocations, one entry per player.
 */
package com.ralvetix.servernotify;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class NotifyCommand extends AbstractCommand {
    private final NotifyPlugin plugin;
    /**
     * Names still being resolved, keyed by the sending player's UUID; an entry lives from
     * beginDirect until its last name is answered or pendingCancel removes it, and a new request
     * replaces an older one.
     */
    private final Map<UUID, ResolveRequest> resolving = new LinkedHashMap<>();
    /**
     * Direct sends waiting on the Send or Cancel button, keyed by player UUID; confirmSend and
     * cancelConfirmed both remove the entry, so one confirmation runs at most one send.
     */
    private final Map<UUID, FinalSend> confirmations = new LinkedHashMap<>();

    public NotifyCommand(NotifyPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Subcommands are matched on the lowercased first argument, so button commands written as
     * "/notify useExact" or "settingToggle" land on their lowercase cases. The five settings
     * subcommands come before ensureCanSend and do their own operator checks, so settings stay
     * reachable when sending is refused. Any first word not listed falls through to a direct send
     * where that word starts the recipient list, e.g. "/notify alex, sam hi" sends "hi" to alex
     * and sam.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String first = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        return switch (first) {
            case "settings" -> { showSettings(sender, arg(args, 1, "general")); yield true; }
            case "settingmode" -> { changeMode(sender, args); yield true; }
            case "settingtoggle" -> { changeSetting(sender, args, true); yield true; }
            case "settingadjust" -> { changeSetting(sender, args, false); yield true; }
            case "throttlehelp" -> { showThrottleHelp(sender); yield true; }
            default -> {
                // Every path below needs sending rights, so this one check covers the composer,
                // resolution and confirmation buttons as well as new sends.
                if (!ensureCanSend(sender)) yield true;
                if (args.length == 0) { showHelp(sender); yield true; }
                if (first.equals("composersend")) yield finishComposer(sender);
                if (first.equals("composerview")) yield viewComposer(sender);
                if (first.equals("composercancel")) yield cancelComposer(sender);
                if (first.equals("useexact")) yield useExact(sender);
                if (first.equals("usesuggested")) yield useSuggested(sender, args);
                if (first.equals("pendingcancel")) yield cancelPending(sender);
                if (first.equals("confirmsend")) yield confirmSend(sender);
                if (first.equals("cancelsend")) yield cancelConfirmed(sender);
                if (first.equals("joined") || first.equals("everyone") || first.equals("newcomers")) yield handleAudience(sender, first, args);
                // "player" lets a recipient whose name matches a subcommand be addressed: in
                // "/notify player joined hi" the names start at index 1, so joined is taken as a
                // name.
                if (first.equals("player")) {
                    if (args.length < 2) { Theme.error(sender, "Usage: /notify player <players> [message]"); yield true; }
                    yield beginDirect(sender, directNames(args, 1), directBody(args, 1));
                }
                // The original-case args are used here rather than first, so names keep the
                // spelling typed.
                yield beginDirect(sender, directNames(args, 0), directBody(args, 0));
            }
        };
    }

    /**
     * Permission is checked before the body is looked at, so a sender without broadcast rights
     * never reaches the composer for an audience.
     */
    private boolean handleAudience(CommandSender sender, String mode, String[] args) {
        if (!sender.hasPermission("servernotify.notify.broadcast")) {
            Theme.error(sender, "Only moderators can notify large audiences.");
            return true;
        }
        // Only "joined", "everyone" and "newcomers" reach this method, so the default arm stands
        // for "newcomers".
        NotificationAudience audience = switch (mode) {
            case "joined" -> NotificationAudience.JOINED;
            case "everyone" -> NotificationAudience.EVERYONE;
            default -> NotificationAudience.NEWCOMERS;
        };
        String body = TextUtil.join(args, 1);
        // With no text, a player gets a composer bound to the audience with an empty target list;
        // the console cannot compose and is told to include the message.
        if (body.isBlank()) {
            if (sender instanceof Player player) plugin.composers().open(player, new NotificationComposerManager.Destination(audience, List.of()));
            else Theme.error(sender, "Include a message when using the console.");
            return true;
        }
        // Audience sends go straight to sendAudience, which applies no recipient cap,
        // confirmation, rate limit or queue check.
        return sendAudience(sender, audience, body);
    }

    /**
     * Players and the console take different routes: players resolve names interactively and are
     * asked about unknown ones, while the console resolves in one pass and turns every unknown
     * name into a future-player target without asking.
     */
    private boolean beginDirect(CommandSender sender, String namesInput, String body) {
        List<String> rawNames = parseNames(namesInput);
        if (rawNames.isEmpty()) { Theme.error(sender, "Enter at least one player name."); return true; }
        // The cap is checked on the raw, case-deduplicated name list before any lookup;
        // attemptDirect checks it again after resolution.
        if (rawNames.size() > plugin.settings().maxRecipients()) {
            Theme.error(sender, "You can notify at most " + plugin.settings().maxRecipients() + " players at once.");
            return true;
        }
        if (sender instanceof Player player) {
            // A blank body marks the request as a composer request, so resolution ends in the
            // composer instead of a send.
            ResolveRequest request = new ResolveRequest(rawNames, body, body.isBlank());
            // put replaces any unfinished request of this player, dropping the names it had
            // already answered.
            resolving.put(player.getUniqueId(), request);
            continueResolution(player);
            return true;
        }
        List<NotificationTarget> targets = new ArrayList<>();
        for (String name : rawNames) {
            Optional<PlayerProfile> profile = plugin.profiles().findByName(name);
            // Found names use the profile's UUID and stored name; others become a target with a
            // null UUID, the typed name and the flag set to true.
            targets.add(profile.map(p -> new NotificationTarget(p.uuid(), p.name(), false))
                    .orElseGet(() -> new NotificationTarget(null, name, true)));
        }
        // This check comes after the lookups, so a console send without text does the lookups and
        // then stops here.
        if (body.isBlank()) {
            Theme.error(sender, "Include a message when using the console.");
            return true;
        }
        // true skips the multi-recipient confirmation prompt.
        return attemptDirect(sender, targets, body, true, false);
    }

    /**
     * Resumes from request.index, so it is called again after each answer. Example: names [Alex,
     * Zed, Sam] with only Alex known adds Alex, stops at Zed with index 1 and shows the prompt;
     * useExact then adds Zed as a future target, moves index to 2 and calls back here, which adds
     * Sam and finishes.
     */
    private void continueResolution(Player player) {
        ResolveRequest request = resolving.get(player.getUniqueId());
        // Nothing to do after a cancel, or when a finished request was already removed.
        if (request == null) return;
        while (request.index < request.names.size()) {
            String rawName = request.names.get(request.index);
            PlayerProfile profile = plugin.profiles().findByName(rawName).orElse(null);
            // Returning leaves the request in resolving with index on the unknown name, which is
            // the state useExact and useSuggested expect.
            if (profile == null) { showUnknown(player, rawName); return; }
            addUnique(request.targets, new NotificationTarget(profile.uuid(), profile.name(), false));
            request.index++;
        }
        // Removed before sending, so a later button click for this request finds nothing waiting.
        resolving.remove(player.getUniqueId());
        // Targets are copied so the composer session or send no longer shares the request's
        // growing list.
        if (request.composer) plugin.composers().open(player, new NotificationComposerManager.Destination(NotificationAudience.DIRECT, List.copyOf(request.targets)));
        else attemptDirect(player, List.copyOf(request.targets), request.body, false, false);
    }

    /**
     * With no similar profile only Send and Cancel are shown; otherwise the suggestions (similar
     * is called with 3, laid out three per row) come first and the exact-name choice after them.
     */
    private void showUnknown(Player player, String name) {
        List<PlayerProfile> similar = plugin.profiles().similar(name, 3);
        if (similar.isEmpty()) {
            Theme.info(player, name + " has never joined. Send it when they join?");
            Theme.blank(player);
            Theme.buttonRows(player, List.of(
                    Theme.runButton(Theme.GREEN, "Send", "/notify useExact", "Send it when this player joins"),
                    Theme.runButton(Theme.RED, "Cancel", "/notify pendingCancel", "Cancel")), 2);
            return;
        }
        Theme.info(player, "No joined player named " + name + " was found.");
        Theme.blank(player); Theme.section(player, "Did you mean");
        List<String> suggestions = new ArrayList<>();
        // Each button names the unknown name it answers, so an older or repeated click cannot
        // resolve a later name.
        for (PlayerProfile p : similar) suggestions.add(Theme.runButton(Theme.AQUA, p.name(), "/notify useSuggested " + p.uuid() + " " + name, "Use " + p.name()));
        Theme.buttonRows(player, suggestions, 3); Theme.blank(player);
        Theme.buttonRows(player, List.of(
                Theme.runButton(Theme.GREEN, "Use " + name, "/notify useExact", "Send it when this player joins"),
                Theme.runButton(Theme.RED, "Cancel", "/notify pendingCancel", "Cancel")), 2);
    }

    /**
     * Accepts the name waiting at request.index as typed, as a target with no UUID, then continues
     * resolving the rest.
     */
    private boolean useExact(CommandSender sender) {
        if (!(sender instanceof Player player)) return true;
        ResolveRequest request = resolving.get(player.getUniqueId());
        // The index check also rejects a click after all names are answered but before the entry
        // is gone.
        if (request == null || request.index >= request.names.size()) { Theme.error(player, "There is no player name waiting for confirmation."); return true; }
        // Post-increment reads the current name and moves past it in one step.
        String name = request.names.get(request.index++);
        addUnique(request.targets, new NotificationTarget(null, name, true));
        continueResolution(player);
        return true;
    }

    /**
     * args[1] is the suggested profile's UUID and args[2] the unknown name the button was built
     * for.
     */
    private boolean useSuggested(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player) || args.length < 2) return true;
        ResolveRequest request = resolving.get(player.getUniqueId());
        if (request == null) { Theme.error(player, "There is no player name waiting for confirmation."); return true; }
        try {
            // A malformed UUID, a profile that no longer exists and a button for another name than
            // the one waiting all end in the same error below.
            UUID uuid = UUID.fromString(args[1]);
            PlayerProfile profile = plugin.profiles().get(uuid).orElse(null);
            // The name compare ignores case, and throwing here routes all three failure cases into
            // the shared catch.
            if (profile == null || args.length < 3 || !args[2].equalsIgnoreCase(request.names.get(request.index))) throw new IllegalArgumentException();
            addUnique(request.targets, new NotificationTarget(profile.uuid(), profile.name(), false));
            request.index++;
            continueResolution(player);
        } catch (IllegalArgumentException exception) {
            Theme.error(player, "That player suggestion is no longer available.");
        }
        return true;
    }

    /**
     * Clears only name resolution; a send waiting in confirmations is left alone. The console has
     * no entry but still gets the message.
     */
    private boolean cancelPending(CommandSender sender) {
        if (sender instanceof Player player) resolving.remove(player.getUniqueId());
        Theme.info(sender, "Notification cancelled.");
        return true;
    }

    /**
     * Sends the player's composer draft to its stored destination. Java picks this overload when
     * the argument's static type is Player; onCommand holds a CommandSender and so reaches the
     * private overload below, which forwards here.
     */
    public boolean finishComposer(Player player) {
        if (!ensureCanSend(player)) return true;
        NotificationComposerManager.Session session = plugin.composers().get(player.getUniqueId());
        if (session == null) { Theme.error(player, "You do not have an unfinished notification."); return true; }
        if (session.body().isBlank()) { Theme.error(player, "Write the notification first."); return true; }
        boolean sent;
        if (session.destination().audience() == NotificationAudience.DIRECT)
            sent = attemptDirect(player, session.destination().targets(), session.body(), false, true);
        else sent = sendAudience(player, session.destination().audience(), session.body());
        // The draft is kept unless a record was stored, so a failed check or a pending
        // confirmation leaves it open; confirmSend removes it once the confirmed send succeeds.
        if (sent) plugin.composers().remove(player.getUniqueId());
        return true;
    }
    private boolean finishComposer(CommandSender sender) { if (sender instanceof Player player) return finishComposer(player); Theme.error(sender, "Only players can use the composer."); return true; }
    private boolean viewComposer(CommandSender sender) { if (sender instanceof Player player) plugin.composers().showDraft(player); else Theme.error(sender, "Only players can use the composer."); return true; }
    private boolean cancelComposer(CommandSender sender) { if (sender instanceof Player player) plugin.composers().cancel(player); else Theme.error(sender, "Only players can use the composer."); return true; }

    /**
     * Validates and stores a direct notification, returning true only when a record was created.
     * alreadyResolved true skips the confirmation prompt, and composer is carried into that prompt
     * so confirmSend can close the composer afterwards. The console path and confirmSend pass
     * true; name resolution and the composer pass false.
     */
    private boolean attemptDirect(CommandSender sender, List<NotificationTarget> targetsInput, String bodyInput, boolean alreadyResolved, boolean composer) {
        if (!ensureCanSend(sender)) return false;
        // Deduplicates by key before counting, so one recipient reached by two names counts once
        // toward the cap.
        List<NotificationTarget> targets = dedupe(targetsInput);
        if (targets.isEmpty()) { Theme.error(sender, "No valid recipients were selected."); return false; }
        if (targets.size() > plugin.settings().maxRecipients()) { Theme.error(sender, "You can notify at most " + plugin.settings().maxRecipients() + " players at once."); return false; }
        // Cleaning happens before validation, so the length limit is measured on the cleaned text.
        String body = TextUtil.cleanUserText(bodyInput);
        if (!validBody(sender, body)) return false;
        UUID senderUuid = sender instanceof Player player ? player.getUniqueId() : null;
        // bypassLimit, which is passed into createDirect, is set for operators and the console;
        // permissionBypass also covers holders of the bypass permission and only decides whether
        // the checks below run.
        boolean bypassLimit = Settings.isOperator(sender) || senderUuid == null;
        boolean permissionBypass = bypassLimit || sender.hasPermission("servernotify.notify.bypasslimit");
        // Example: with multiConfirmAt 3, a player sending to three targets gets the prompt and
        // this call returns false; the same send through confirmSend passes alreadyResolved true
        // and goes on.
        if (!alreadyResolved && sender instanceof Player player && targets.size() >= plugin.settings().multiConfirmAt()) {
            // The cleaned body and deduplicated targets are stored, and a newer prompt replaces an
            // older one for this player.
            confirmations.put(player.getUniqueId(), new FinalSend(List.copyOf(targets), body, composer));
            Theme.info(player, "Send this notification to " + TextUtil.naturalList(targets.stream().map(NotificationTarget::name).toList()) + "?");
            Theme.buttonRows(player, List.of(
                    Theme.runButton(Theme.GREEN, "Send", "/notify confirmSend", "Send the notification"),
                    Theme.runButton(Theme.RED, "Cancel", "/notify cancelSend", "Cancel")), 2);
            return false;
        }
        if (!permissionBypass) {
            // The check gets the sender, the full target list and the current time; bypassing
            // senders never reach it.
            var decision = plugin.rateLimiter().check(senderUuid, targets, System.currentTimeMillis());
            if (!decision.allowed()) { Theme.error(sender, "You can send another notification in " + TextUtil.duration(decision.waitSeconds()) + "."); return false; }
            // The first failing target stops the whole send, so nobody in the list receives it.
            for (NotificationTarget target : targets) { String offlineError = queueError(target, senderUuid); if (offlineError != null) { Theme.error(sender, offlineError); return false; } }
        }
        // Stored before delivery, so online recipients are marked read against an existing record.
        NotificationRecord record = plugin.notifications().createDirect(senderUuid, sender.getName(), targets, body, bypassLimit);
        deliverOnline(record);
        if (targets.size() == 1) Theme.success(sender, "Notification sent.");
        else Theme.success(sender, "Notification sent to " + targets.size() + " players.");
        return true;
    }

    /**
     * Returns an error text when this target may not take another unread notification from the
     * sender, or null. Online players skip the queue limits since they receive it at once. Targets
     * with a UUID are counted by UUID; future players with a null UUID are counted by their typed
     * name.
     */
    private String queueError(NotificationTarget target, UUID senderUuid) {
        int targetTotal; int pairTotal;
        if (target.uuid() != null) {
            Player online = Bukkit.getPlayer(target.uuid());
            if (online != null && online.isOnline()) return null;
            targetTotal = plugin.notifications().pendingCount(target.uuid()); pairTotal = plugin.notifications().pendingFrom(target.uuid(), senderUuid);
        } else { targetTotal = plugin.notifications().pendingFuture(target.name()); pairTotal = plugin.notifications().pendingFutureFrom(target.name(), senderUuid); }
        // The per-sender limit is checked first and on its own.
        if (pairTotal >= plugin.settings().offlineQueuePerSender()) return target.name() + " already has too many unread notifications from you.";
        // A full queue blocks only a sender who already has something waiting there. Example: with
        // total 20 and per-sender 3, a target holding 20 items, none from this sender, still
        // accepts one; after that pairTotal is 1 and this line refuses the next.
        if (targetTotal >= plugin.settings().offlineQueueTotal() && pairTotal > 0) return target.name() + " has a full offline notification queue. You can send another after yours is read or retracted.";
        return null;
    }

    /**
     * The entry is removed before sending, so a repeated click finds nothing; a send that then
     * fails its checks is not put back.
     */
    private boolean confirmSend(CommandSender sender) {
        if (!(sender instanceof Player player)) return true;
        FinalSend pending = confirmations.remove(player.getUniqueId());
        if (pending == null) { Theme.error(player, "There is no notification waiting for confirmation."); return true; }
        // true skips asking again, while sending rights, limits and queue checks are run anew at
        // this moment.
        if (attemptDirect(player, pending.targets(), pending.body(), true, pending.composer())) {
            if (pending.composer()) plugin.composers().remove(player.getUniqueId());
        }
        return true;
    }

    private boolean cancelConfirmed(CommandSender sender) { if (sender instanceof Player player) confirmations.remove(player.getUniqueId()); Theme.info(sender, "Notification cancelled."); return true; }

    /**
     * Audience sends skip the recipient cap, confirmation, rate limiter and offline queue checks;
     * only sending rights and body rules apply.
     */
    private boolean sendAudience(CommandSender sender, NotificationAudience audience, String input) {
        if (!ensureCanSend(sender)) return false;
        String body = TextUtil.cleanUserText(input);
        if (!validBody(sender, body)) return false;
        UUID senderUuid = sender instanceof Player player ? player.getUniqueId() : null;
        // The console's null UUID is passed through as the sender.
        NotificationRecord record = plugin.notifications().createAudience(audience, senderUuid, sender.getName(), body);
        deliverOnline(record); Theme.success(sender, "Notification sent."); return true;
    }

    /**
     * Expects already cleaned text. Blank is refused and the maximum is inclusive: with a limit of
     * 300, 300 characters pass and 301 fail.
     */
    private boolean validBody(CommandSender sender, String body) {
        if (body.isBlank()) { Theme.error(sender, "The notification cannot be empty."); return false; }
        if (body.length() > plugin.settings().maxNotificationLength()) { Theme.error(sender, "Notifications can be at most " + plugin.settings().maxNotificationLength() + " characters."); return false; }
        return true;
    }

    /**
     * Pushes a new record to each online player it is pending for, plays a sound when their
     * profile asks for it, and marks it read for them, so players who see it live do not find it
     * unread later. Returns the number of players reached.
     */
    private int deliverOnline(NotificationRecord record) {
        int count = 0;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!record.pendingFor(player.getUniqueId())) continue;
            sendLive(player, record);
            if (plugin.profiles().notificationSound(player.getUniqueId())) player.playSound(player, "block.note_block.pling", 0.7F, 1.35F);
            plugin.notifications().markRead(record.id(), player.getUniqueId());
            count++;
        }
        return count;
    }

    /**
     * The sender name is escaped before going into the rich message. Reply is offered only for
     * records with a sender UUID and only to viewers who may send; it suggests "/notify <sender>
     * ", which comes back through onCommand's direct-send path.
     */
    private void sendLive(Player player, NotificationRecord record) {
        Theme.header(player, "Server Notification");
        player.sendRichMessage("<#62DDE3><bold>From " + Theme.escape(record.senderName()) + "</bold></#62DDE3>");
        Theme.muted(player, TextUtil.formatTime(record.createdAt()));
        Theme.blank(player); Theme.info(player, record.body());
        Theme.blank(player);
        List<String> buttons = new ArrayList<>();
        buttons.add(Theme.runButton(Theme.AQUA, "Open Inbox", "/notifications read " + record.id() + " inbox 1", "Open this notification"));
        if (record.senderUuid() != null && plugin.settings().canSendNotifications(player)) buttons.add(Theme.suggestButton(Theme.GREEN, "Reply", "/notify " + record.senderName() + " ", "Reply to " + record.senderName()));
        Theme.buttonRows(player, buttons, 2);
        Theme.footer(player);
    }

    /**
     * Broadcast lines appear only for holders of the broadcast permission and the settings line
     * only for operators, the same checks handleAudience and showSettings apply.
     */
    private void showHelp(CommandSender sender) {
        Theme.header(sender, "Notification Help");
        Theme.info(sender, "/notify <players> <message>  Send a notification");
        Theme.info(sender, "/notify <players>  Write up to " + plugin.settings().maxNotificationLength() + " characters");
        Theme.info(sender, "Separate names with commas to notify several players.");
        if (sender.hasPermission("servernotify.notify.broadcast")) {
            Theme.info(sender, "/notify joined <message>  Players who already joined");
            Theme.info(sender, "/notify everyone <message>  Existing and future players");
            Theme.info(sender, "/notify newcomers <message>  Future first-time players");
        }
        Theme.info(sender, "/notifications  Inbox, sent, dismissed, and blocked");
        if (Settings.isOperator(sender)) Theme.info(sender, "/notify settings  Notification server settings");
        Theme.footer(sender);
    }

    /**
     * The mode is read only to choose the message: DISABLED gets the disabled text, any other
     * refusing mode the operators-only text.
     */
    private boolean ensureCanSend(CommandSender sender) {
        FeatureMode mode = plugin.settings().notificationMode();
        if (plugin.settings().canSendNotifications(sender)) return true;
        Theme.error(sender, mode == FeatureMode.DISABLED ? "Notifications are currently disabled by the server." : "Only operators can send notifications right now.");
        return false;
    }

    /**
     * Uses the player's op flag; the console is always refused.
     */
    private void showThrottleHelp(CommandSender sender) {
        if (sender instanceof Player player && player.isOp()) plugin.throttleAdvisor().showHelp(player);
        else Theme.error(sender, "Only operators can view this setup help.");
    }

    /**
     * Missing or unknown page names fall back to general through normalizeSettingsPage; each
     * change command redraws a page through here.
     */
    private void showSettings(CommandSender sender, String requestedPage) {
        if (!Settings.isOperator(sender)) { Theme.error(sender, "You cannot change SNS server settings."); return; }
        String page = normalizeSettingsPage(requestedPage);
        Theme.header(sender, "SNS Server Settings");
        settingsNavigation(sender, page); Theme.blank(sender);
        switch (page) {
            case "messages" -> showMessageSettings(sender);
            case "limits" -> showLimitSettings(sender);
            case "offline" -> showOfflineSettings(sender);
            case "retention" -> showRetentionSettings(sender);
            case "teams" -> showTeamRuleSettings(sender);
            default -> showGeneralSettings(sender);
        }
        Theme.footer(sender);
    }

    /**
     * The active tab is drawn as a selected button; the others run "/notify settings <page>".
     */
    private void settingsNavigation(CommandSender sender, String active) {
        Theme.buttonRows(sender, List.of(
                settingsTab("general", "General", active), settingsTab("messages", "Message Rules", active),
                settingsTab("limits", "Rate Limits", active), settingsTab("offline", "Offline Delivery", active),
                settingsTab("retention", "Retention", active), settingsTab("teams", "Team Rules", active)), 3);
    }
    private String settingsTab(String page, String label, String active) { return page.equals(active) ? Theme.selectedButton(label) : Theme.runButton(Theme.AQUA, label, "/notify settings " + page, "Open " + label.toLowerCase(Locale.ROOT)); }

    private void showGeneralSettings(CommandSender sender) {
        Theme.section(sender, "Feature Access");
        modeSetting(sender, "Notifications", "notifications", plugin.settings().notificationMode()); Theme.blank(sender);
        modeSetting(sender, "Team messaging", "teams", plugin.settings().teamMode()); Theme.blank(sender);
        Theme.section(sender, "New Players");
        settingToggle(sender, "New-player introduction", plugin.settings().onboardingEnabled(), "general", "onboarding.enabled");
        settingAdjust(sender, "Introduction delay", plugin.settings().onboardingDelaySeconds(), "seconds", "general", "onboarding.delay-seconds", 30); Theme.blank(sender);
        Theme.section(sender, "Connection Throttle Reminder");
        settingToggle(sender, "Setup reminder", plugin.settings().throttleReminderEnabled(), "general", "setup.connection-throttle-reminder");
        long actual = plugin.throttleAdvisor().currentMillis();
        // A negative value from currentMillis is shown as unavailable rather than as a number.
        Theme.info(sender, actual < 0 ? "Current Paper value: unavailable" : "Current Paper value: " + actual + " ms");
        settingAdjust(sender, "Preferred value", plugin.settings().preferredThrottleMs(), "ms", "general", "setup.connection-throttle-preferred-ms", 100);
        settingAdjust(sender, "Accepted maximum", plugin.settings().acceptableThrottleMs(), "ms", "general", "setup.connection-throttle-acceptable-ms", 100);
        settingAdjust(sender, "Operator reminders", plugin.settings().throttleOperatorReminderJoins(), "joins", "general", "setup.operator-reminder-joins", 1);
    }

    private void showMessageSettings(CommandSender sender) {
        Theme.section(sender, "Message Rules");
        settingToggle(sender, "Spam protection", plugin.settings().rateLimitEnabled(), "messages", "notifications.rate-limit-enabled");
        settingAdjust(sender, "Maximum length", plugin.settings().maxNotificationLength(), "characters", "messages", "notifications.max-length", 100);
        settingAdjust(sender, "Maximum recipients", plugin.settings().maxRecipients(), "players", "messages", "notifications.max-recipients", 1);
        settingAdjust(sender, "Confirm at", plugin.settings().multiConfirmAt(), "recipients", "messages", "notifications.multi-confirm-at", 1);
    }

    private void showLimitSettings(CommandSender sender) {
        Theme.section(sender, "Sending Actions");
        settingAdjust(sender, "5 minutes", plugin.settings().actionFiveMinutes(), "", "limits", "notifications.limits.actions.five-minutes", 1);
        settingAdjust(sender, "2 hours", plugin.settings().actionTwoHours(), "", "limits", "notifications.limits.actions.two-hours", 1);
        settingAdjust(sender, "24 hours", plugin.settings().actionDay(), "", "limits", "notifications.limits.actions.day", 1);
        Theme.blank(sender); Theme.section(sender, "Recipient Deliveries");
        settingAdjust(sender, "5 minutes", plugin.settings().deliveryFiveMinutes(), "", "limits", "notifications.limits.deliveries.five-minutes", 1);
        settingAdjust(sender, "2 hours", plugin.settings().deliveryTwoHours(), "", "limits", "notifications.limits.deliveries.two-hours", 1);
        settingAdjust(sender, "24 hours", plugin.settings().deliveryDay(), "", "limits", "notifications.limits.deliveries.day", 1);
        Theme.blank(sender); Theme.section(sender, "Same Sender to One Player");
        settingAdjust(sender, "5 minutes", plugin.settings().sameTargetFiveMinutes(), "", "limits", "notifications.limits.same-recipient.five-minutes", 1);
        settingAdjust(sender, "2 hours", plugin.settings().sameTargetTwoHours(), "", "limits", "notifications.limits.same-recipient.two-hours", 1);
        settingAdjust(sender, "24 hours", plugin.settings().sameTargetDay(), "", "limits", "notifications.limits.same-recipient.day", 1);
    }

    private void showOfflineSettings(CommandSender sender) {
        Theme.section(sender, "Offline Queue");
        settingAdjust(sender, "Waiting per player", plugin.settings().offlineQueueTotal(), "", "offline", "notifications.offline-queue.total", 1);
        settingAdjust(sender, "Waiting per sender", plugin.settings().offlineQueuePerSender(), "", "offline", "notifications.offline-queue.per-sender", 1);
        Theme.blank(sender); Theme.muted(sender, "A new sender may still leave one message when the total queue is full.");
    }

    private void showRetentionSettings(CommandSender sender) {
        Theme.section(sender, "Default Retention");
        settingAdjust(sender, "Dismissed messages", plugin.settings().defaultDismissedRetentionDays(), "days", "retention", "notifications.dismissed-retention-days", 1);
        settingAdjust(sender, "Blocked messages", plugin.settings().defaultBlockedRetentionDays(), "days", "retention", "notifications.blocked-retention-days", 1);
        Theme.blank(sender); Theme.muted(sender, "These defaults apply to new player profiles. Players can choose their own values.");
    }

    private void showTeamRuleSettings(CommandSender sender) {
        Theme.section(sender, "Team Rules");
        settingAdjust(sender, "Maximum teams", plugin.settings().maxTeamsPerPlayer(), "", "teams", "teams.max-per-player", 1);
        settingAdjust(sender, "Invite expiry", plugin.settings().inviteResponseMinutes(), "minutes", "teams", "teams.invite-response-minutes", 5);
        settingAdjust(sender, "Maximum name length", plugin.settings().maxTeamNameLength(), "characters", "teams", "teams.max-name-length", 1);
        Theme.blank(sender); Theme.section(sender, "Chat Safety Defaults");
        settingToggle(sender, "Safety check", plugin.settings().defaultTeamChatSafety(), "teams", "teams.chat-safety-default");
        settingAdjust(sender, "Safety timeout", plugin.settings().defaultTeamChatSafetyMinutes(), "minutes", "teams", "teams.chat-safety-minutes", 5);
        Theme.blank(sender);
        sender.sendRichMessage(Theme.runButton(Theme.AQUA, "Open Team Settings", "/teammsg settings", "Open personal team settings"));
    }

    /**
     * One button per FeatureMode constant; the current mode is shown selected and each other runs
     * settingMode with the key and the constant's name, which changeMode reads back through
     * FeatureMode.parse.
     */
    private void modeSetting(CommandSender sender, String label, String key, FeatureMode mode) {
        Theme.info(sender, label + ": " + mode.label());
        List<String> buttons = new ArrayList<>();
        for (FeatureMode candidate : FeatureMode.values()) {
            if (candidate == mode) buttons.add(Theme.selectedButton(candidate.label()));
            else buttons.add(Theme.runButton(candidate == FeatureMode.EVERYONE ? Theme.GREEN : candidate == FeatureMode.OPERATORS_ONLY ? Theme.AQUA : Theme.RED, candidate.label(), "/notify settingMode " + key + " " + candidate.name(), "Set " + label.toLowerCase(Locale.ROOT)));
        }
        Theme.buttonRows(sender, buttons, 3);
    }
    /**
     * Clicking runs settingToggle with the page, so the same page is redrawn after the flip.
     */
    private void settingToggle(CommandSender sender, String label, boolean value, String page, String key) { sender.sendRichMessage("<#FFE9AD>" + Theme.escape(label) + ": </#FFE9AD>" + Theme.runButton(value ? Theme.GREEN : Theme.RED, value ? "ON" : "OFF", "/notify settingToggle " + page + " " + key, "Toggle " + label.toLowerCase(Locale.ROOT))); }
    /**
     * The two buttons carry the signed step; with page messages, key notifications.max-length and
     * step 100 they end in "-100" and "100", which changeSetting parses and passes to adjust.
     */
    private void settingAdjust(CommandSender sender, String label, int value, String unit, String page, String key, int step) { sender.sendRichMessage("<#FFE9AD>" + Theme.escape(label) + ": " + value + (unit.isBlank() ? "" : " " + Theme.escape(unit)) + "</#FFE9AD>"); sender.sendRichMessage(Theme.buttonRow(List.of(Theme.runButton(Theme.BLUE, "−", "/notify settingAdjust " + page + " " + key + " -" + step, "Decrease"), Theme.runButton(Theme.AQUA, "+", "/notify settingAdjust " + page + " " + key + " " + step, "Increase")))); }

    /**
     * Only the keys notifications and teams are accepted, in any case, with a mode
     * FeatureMode.parse recognises. disableIneligible runs after every accepted change, before the
     * general page is redrawn.
     */
    private void changeMode(CommandSender sender, String[] args) {
        if (!Settings.isOperator(sender) || args.length < 3) { Theme.error(sender, "You cannot change SNS server settings."); return; }
        FeatureMode mode = FeatureMode.parse(args[2], null);
        if (mode == null || (!args[1].equalsIgnoreCase("notifications") && !args[1].equalsIgnoreCase("teams"))) { Theme.error(sender, "That feature mode is not available."); return; }
        plugin.settings().setFeatureMode(args[1], mode); plugin.teamChats().disableIneligible(); showSettings(sender, "general");
    }

    /**
     * The page argument only chooses what is redrawn; what may change is decided by allowedSetting
     * on the key alone. An adjust with no value, or one integer cannot read, leaves the setting as
     * it was and still redraws.
     */
    private void changeSetting(CommandSender sender, String[] args, boolean toggle) {
        if (!Settings.isOperator(sender) || args.length < 3) { Theme.error(sender, "You cannot change SNS server settings."); return; }
        String page = normalizeSettingsPage(args[1]); String key = args[2];
        if (!allowedSetting(key)) { Theme.error(sender, "That setting is not available here."); return; }
        if (toggle) plugin.settings().toggle(key);
        else if (args.length >= 4) { Integer value = integer(args[3]); if (value != null) plugin.settings().adjust(key, value); }
        showSettings(sender, page);
    }
    /**
     * Exact keys and dotted prefixes that the settings buttons may write; anything else is
     * refused. Example: "notifications.limits.actions.day" passes by prefix, while
     * "notifications.max-lengths" matches neither an exact key nor a prefix.
     */
    private static boolean allowedSetting(String key) { return key.equals("notifications.rate-limit-enabled") || key.equals("notifications.max-length") || key.equals("notifications.max-recipients") || key.equals("notifications.multi-confirm-at") || key.startsWith("notifications.limits.") || key.startsWith("notifications.offline-queue.") || key.equals("notifications.dismissed-retention-days") || key.equals("notifications.blocked-retention-days") || key.startsWith("teams.") || key.startsWith("onboarding.") || key.startsWith("setup."); }
    /**
     * Lowercases known pages and maps null or unknown ones to general, e.g. "Limits" becomes
     * "limits" and "foo" becomes "general".
     */
    private static String normalizeSettingsPage(String page) { return page == null ? "general" : switch (page.toLowerCase(Locale.ROOT)) { case "messages", "limits", "offline", "retention", "teams" -> page.toLowerCase(Locale.ROOT); default -> "general"; }; }

    private static String arg(String[] args, int index, String fallback) { return index < args.length ? args[index] : fallback; }
    /**
     * Joins the recipient arguments back with single spaces so parseNames can split them on
     * commas; returns empty when start is past the end.
     */
    private static String directNames(String[] args, int start) {
        if (start >= args.length) return "";
        int end = recipientEnd(args, start); StringBuilder out = new StringBuilder();
        for (int i = start; i <= end; i++) { if (!out.isEmpty()) out.append(' '); out.append(args[i]); }
        return out.toString();
    }
    /**
     * Example: args "alex," "sam" "hi" give a recipient end of 1, so names are "alex, sam" and the
     * body starts at "hi"; with args "alex," "bob," the end stops at the last argument and the
     * body is empty, which opens the composer.
     */
    private static String directBody(String[] args, int start) { return TextUtil.join(args, recipientEnd(args, start) + 1); }
    // Recipient names continue across arguments as long as each one ends with a comma.
    private static int recipientEnd(String[] args, int start) { if (start >= args.length) return start; int end = start; while (end + 1 < args.length && args[end].endsWith(",")) end++; return end; }
    /**
     * Suggests names for the recipient being typed, and nothing once an earlier argument lacks a
     * trailing comma, since the message has started. Only the part after the current token's last
     * comma is completed; the part before is kept as prefix. Example: "alex,sa" gives prefix
     * "alex," and partial "sa", and a known name Sam comes back as "alex,Sam". Names already
     * listed are left out ignoring case, but the partial itself is not counted, so a fully typed
     * name is still offered.
     */
    private List<String> completeRecipients(String[] args, int start) {
        int current = args.length - 1; if (current < start) return List.of();
        for (int i = start; i < current; i++) if (!args[i].endsWith(",")) return List.of();
        String token = args[current]; int comma = token.lastIndexOf(',');
        String prefix = comma < 0 ? "" : token.substring(0, comma + 1); String partial = comma < 0 ? token : token.substring(comma + 1);
        Set<String> used = new LinkedHashSet<>();
        for (int i = start; i <= current; i++) for (String raw : args[i].split(",")) { String clean = raw.trim(); if (!clean.isBlank() && !(i == current && clean.equalsIgnoreCase(partial))) used.add(clean.toLowerCase(Locale.ROOT)); }
        final String needle = partial.toLowerCase(Locale.ROOT);
        return plugin.profiles().knownNames().stream().filter(n -> !used.contains(n.toLowerCase(Locale.ROOT))).filter(n -> n.toLowerCase(Locale.ROOT).startsWith(needle)).map(n -> prefix + n).toList();
    }
    /**
     * Splits on commas, trims, drops blanks and keeps the first spelling of case-insensitive
     * repeats: "Alex,alex, ,Sam" gives [Alex, Sam].
     */
    private static List<String> parseNames(String input) { List<String> out = new ArrayList<>(); for (String raw : input.split(",")) { String clean = raw.trim(); if (!clean.isBlank() && out.stream().noneMatch(n -> n.equalsIgnoreCase(clean))) out.add(clean); } return out; }
    /**
     * Compares by key(), so a recipient reached twice is kept once, as first added.
     */
    private static void addUnique(List<NotificationTarget> targets, NotificationTarget target) { if (targets.stream().noneMatch(existing -> existing.key().equals(target.key()))) targets.add(target); }
    /**
     * Same rule as addUnique over a whole list, keeping the first occurrence of each key and the
     * input order.
     */
    private static List<NotificationTarget> dedupe(List<NotificationTarget> input) { Map<String, NotificationTarget> out = new LinkedHashMap<>(); for (NotificationTarget target : input) out.putIfAbsent(target.key(), target); return new ArrayList<>(out.values()); }

    /**
     * The first argument offers recipient names plus the subcommands the sender may use, and the
     * second argument of settings offers page names. Later arguments complete recipients from
     * index 1 after "player" and from 0 otherwise; for words like "joined", which have no trailing
     * comma, completeRecipients returns nothing.
     */
    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) { List<String> roots = new ArrayList<>(); if (plugin.settings().canSendNotifications(sender)) { roots.addAll(completeRecipients(args, 0)); roots.add("player"); if (sender.hasPermission("servernotify.notify.broadcast")) { roots.add("joined"); roots.add("everyone"); roots.add("newcomers"); } } if (Settings.isOperator(sender)) roots.add("settings"); return filter(roots, args[0]); }
        if (args[0].equalsIgnoreCase("settings") && Settings.isOperator(sender) && args.length == 2) return filter(List.of("general", "messages", "limits", "offline", "retention", "teams"), args[1]);
        if (!plugin.settings().canSendNotifications(sender)) return List.of();
        if (args[0].equalsIgnoreCase("player")) return completeRecipients(args, 1);
        return completeRecipients(args, 0);
    }

    /**
     * Cursor state for one resolution: names are the parsed inputs, index the first unanswered
     * one, targets grows as names are answered, and composer is set when no body was given.
     */
    private static final class ResolveRequest { final List<String> names; final List<NotificationTarget> targets = new ArrayList<>(); final String body; final boolean composer; int index; ResolveRequest(List<String> names, String body, boolean composer) { this.names = names; this.body = body; this.composer = composer; } }
    /**
     * A deduplicated, cleaned send waiting for the Send button, plus whether it came from the
     * composer.
     */
    private record FinalSend(List<NotificationTarget> targets, String body, boolean composer) {}
}
