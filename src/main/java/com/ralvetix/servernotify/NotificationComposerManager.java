/*
 * Holds at most one unfinished long notification per player, keyed by UUID, and saves every change
 * to drafts.dat so drafts outlast a restart. The constructor loads saved drafts, open starts a
 * session, acceptedLine turns each chat message into either a control word or a new body line, and
 * remove drops a session. Every read or write of the session map happens under this manager's
 * lock. Each status screen ends with the same character counter and Send, View Message and Cancel
 * buttons.
 */
package com.ralvetix.servernotify;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.entity.Player;

public final class NotificationComposerManager {
    private final NotifyPlugin plugin;
    private final Settings settings;
    private final Path file;

    /**
     * For DIRECT the label lists the target names in natural-language form; other audiences use a
     * fixed phrase and their target list is not used here.
     */
    public record Destination(NotificationAudience audience, List<NotificationTarget> targets) {
        public String displayName() {
            return switch (audience) {
                case DIRECT -> TextUtil.naturalList(targets.stream().map(NotificationTarget::name).toList());
                case JOINED -> "joined players";
                case EVERYONE -> "everyone";
                case NEWCOMERS -> "new players";
            };
        }
    }

    /**
     * A draft's destination and its growing body; the body changes only through append, which
     * acceptedLine calls under the manager's lock.
     */
    public static final class Session {
        private final Destination destination;
        private final StringBuilder body;

        Session(Destination destination, String body) {
            this.destination = destination;
            this.body = new StringBuilder(body == null ? "" : body);
        }

        public Destination destination() { return destination; }
        public String body() { return body.toString(); }

        public boolean append(String raw, int maxLength) {
            // The raw chat text is cleaned first, and a line that is blank afterwards is refused.
            String line = TextUtil.cleanComposerLine(raw);
            if (line.isBlank()) return false;
            // The newline separator counts only when text is already present: with max 100 and a
            // 95-character body, a 4-character line fits (95 + 4 + 1 = 100) but a 5-character one
            // is refused, leaving the body unchanged.
            int separator = body.isEmpty() ? 0 : 1;
            if (body.length() + line.length() + separator > maxLength) return false;
            if (!body.isEmpty()) body.append('\n');
            body.append(line);
            return true;
        }
    }

    /**
     * Insertion order is kept, so drafts.dat lists drafts in the order they were opened or loaded.
     */
    private final Map<UUID, Session> sessions = new LinkedHashMap<>();

    public NotificationComposerManager(NotifyPlugin plugin, Settings settings) {
        this.plugin = plugin;
        this.settings = settings;
        this.file = plugin.getDataFolder().toPath().resolve("drafts.dat");
        // Loading in the constructor restores drafts from before a restart before any session can
        // be opened.
        load();
    }

    /**
     * Returns false without replacing anything when the player already has a draft, showing that
     * draft's controls instead. A new empty session is saved at once, so even an empty draft
     * persists.
     */
    public synchronized boolean open(Player player, Destination destination) {
        Session existing = sessions.get(player.getUniqueId());
        if (existing != null) {
            Theme.info(player, "You already have an unfinished notification to "
                    + existing.destination().displayName() + ".");
            showStatus(player, existing, false);
            return false;
        }
        Session session = new Session(destination, "");
        sessions.put(player.getUniqueId(), session);
        save();
        Theme.header(player, "Long Notification");
        Theme.info(player, "Writing to " + destination.displayName() + ".");
        Theme.info(player, "Type in chat. Each message becomes a new line.");
        Theme.info(player, "Type view message to read the full draft.");
        Theme.blank(player);
        controls(player, session);
        Theme.footer(player);
        return true;
    }

    public synchronized Session get(UUID id) { return sessions.get(id); }
    public synchronized boolean isComposing(UUID id) { return sessions.containsKey(id); }

    /**
     * The file is rewritten only when a draft was actually removed; the null return otherwise is
     * how cancel reports there was nothing to discard.
     */
    public synchronized Session remove(UUID id) {
        Session removed = sessions.remove(id);
        if (removed != null) save();
        return removed;
    }

    public void acceptedLine(Player player, String message) {
        // Control words are matched after trimming and lowercasing, so " SEND " acts as send; they
        // are never added to the body.
        String command = message.trim().toLowerCase();
        if (command.equals("view message") || command.equals("view") || command.equals("show message")) {
            showDraft(player);
            return;
        }
        if (command.equals("send")) {
            plugin.notifyCommand().finishComposer(player);
            return;
        }
        if (command.equals("cancel")) {
            cancel(player);
            return;
        }

        Session session;
        synchronized (this) {
            session = sessions.get(player.getUniqueId());
            // A message from a player without a draft is ignored silently.
            if (session == null) return;
            // The untrimmed message is passed on because append cleans it. A refused line leaves
            // the body and file untouched and redisplays the controls.
            if (!session.append(message, settings.maxNotificationLength())) {
                Theme.error(player, "That line would exceed " + settings.maxNotificationLength()
                        + " characters.");
                controls(player, session);
                return;
            }
            save();
        }
        // This runs after the lock is released, so the count can reflect a later change to the
        // session. controls shows the character count.
        controls(player, session);
    }

    /**
     * The whole body, with its embedded newlines, is passed as one info message.
     */
    public void showDraft(Player player) {
        Session session = get(player.getUniqueId());
        if (session == null) {
            Theme.error(player, "You do not have an unfinished notification.");
            return;
        }
        Theme.header(player, "Draft");
        Theme.info(player, "To: " + session.destination().displayName());
        if (session.body().isBlank()) Theme.muted(player, "Nothing written yet.");
        else Theme.info(player, session.body());
        Theme.blank(player);
        controls(player, session);
        Theme.footer(player);
    }

    public void cancel(Player player) {
        if (remove(player.getUniqueId()) == null) Theme.error(player, "You do not have an unfinished notification.");
        else Theme.info(player, "Draft cancelled.");
    }

    /**
     * Does nothing for a player with no draft; otherwise shows the draft's destination and
     * controls inside a header and footer.
     */
    public void resume(Player player) {
        Session session = get(player.getUniqueId());
        if (session == null) return;
        Theme.header(player, "Long Notification");
        Theme.info(player, "Continuing your notification to " + session.destination().displayName() + ".");
        Theme.info(player, "Type in chat, or type view message.");
        Theme.blank(player);
        controls(player, session);
        Theme.footer(player);
    }

    /**
     * With header false, as open uses it, the status is printed without its own header and footer.
     */
    private void showStatus(Player player, Session session, boolean header) {
        if (header) Theme.header(player, "Long Notification");
        Theme.info(player, "Continuing your notification to " + session.destination().displayName() + ".");
        controls(player, session);
        if (header) Theme.footer(player);
    }

    /**
     * The counter shows body length against the configured maximum; the three buttons go in rows
     * of three, so they form one row.
     */
    private void controls(Player player, Session session) {
        Theme.muted(player, session.body().length() + " / "
                + settings.maxNotificationLength() + " characters");
        Theme.buttonRows(player, List.of(
                Theme.runButton(Theme.GREEN, "Send", "/notify composerSend", "Send this notification"),
                Theme.runButton(Theme.AQUA, "View Message", "/notify composerView", "View the full draft"),
                Theme.runButton(Theme.RED, "Cancel", "/notify composerCancel", "Discard this draft")), 3);
    }

    /**
     * Each line is D, player UUID, audience name, Base64 targets and Base64 body, separated by
     * tabs. The -1 limit keeps empty trailing fields, so an empty body still makes five parts.
     * Lines with another tag or fewer parts are skipped. A line that does not parse is logged and
     * skipped; the drafts before and after it still load.
     */
    private synchronized void load() {
        // Clearing first makes the map match the file exactly; if reading the file fails, the map
        // stays empty.
        sessions.clear();
        try {
            for (String line : AtomicFiles.readLines(file)) try {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] parts = line.split("\t", -1);
                if (parts.length < 5 || !parts[0].equals("D")) continue;
                UUID player = UUID.fromString(parts[1]);
                NotificationAudience audience = NotificationAudience.valueOf(parts[2]);
                List<NotificationTarget> targets = decodeTargets(TextUtil.unb64(parts[3]));
                sessions.put(player, new Session(new Destination(audience, targets), TextUtil.unb64(parts[4])));
            } catch (RuntimeException ex) {
                plugin.getLogger().log(Level.WARNING, "Skipped a malformed line in drafts.dat", ex);
            }
        } catch (Exception ex) {
            plugin.getLogger().log(Level.SEVERE, "Could not load drafts.dat", ex);
        }
    }

    /**
     * Rewrites the whole file from the map each time. Targets and body are Base64 encoded so tabs
     * and newlines inside them cannot break the tab-separated line. A failed write is only logged;
     * the in-memory drafts are kept.
     */
    public synchronized void save() {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<UUID, Session> entry : sessions.entrySet()) {
            lines.add(String.join("\t", "D", entry.getKey().toString(),
                    entry.getValue().destination().audience().name(),
                    TextUtil.b64(encodeTargets(entry.getValue().destination().targets())),
                    TextUtil.b64(entry.getValue().body())));
        }
        try {
            AtomicFiles.writeLines(file, lines);
        } catch (IOException ex) {
            plugin.getLogger().log(Level.SEVERE, "Could not save drafts.dat", ex);
        }
    }

    /**
     * One row per target as uuid text, Base64 name and future flag joined by '|', rows joined by
     * newlines; the name is encoded so a '|' in it cannot split the row.
     */
    private static String encodeTargets(List<NotificationTarget> targets) {
        StringBuilder result = new StringBuilder();
        for (NotificationTarget target : targets) {
            if (!result.isEmpty()) result.append('\n');
            result.append(TextUtil.uuid(target.uuid())).append('|')
                    .append(TextUtil.b64(target.name())).append('|').append(target.future());
        }
        return result.toString();
    }

    /**
     * Null or blank input gives an empty list; rows with fewer than three fields are skipped, and
     * the flag is true only for the text true in any case.
     */
    private static List<NotificationTarget> decodeTargets(String encoded) {
        List<NotificationTarget> targets = new ArrayList<>();
        if (encoded == null || encoded.isBlank()) return targets;
        for (String row : encoded.split("\n")) {
            String[] parts = row.split("\\|", -1);
            if (parts.length < 3) continue;
            targets.add(new NotificationTarget(TextUtil.parseUuid(parts[0]),
                    TextUtil.unb64(parts[1]), Boolean.parseBoolean(parts[2])));
        }
        return targets;
    }
}
