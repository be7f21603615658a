/*
 * Holds one notification together with each recipient's state for it, and writes it out as a
 * tab-separated text record. Per-recipient state is kept in separate UUID-keyed collections: read,
 * dismissed and blocked timestamps plus a deleted set. The visibility and pending checks combine
 * these with the retracted flag, and the mutators change them. Names in futureNames are targets
 * not yet tied to a UUID, and resolveFutureName moves a matching one into recipients. serialize
 * emits every field in a fixed order, and the static decode helpers parse the nested fields back
 * into the maps and sets the constructor takes.
 */
package com.ralvetix.servernotify;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class NotificationRecord {
    private final int id;
    private final NotificationAudience audience;
    private final UUID senderUuid;
    private final String senderName;
    private final String body;
    private final long createdAt;
    /**
     * Maps a recipient UUID to the display name stored with it. Insertion order is kept, and
     * serialize and displayTargets reproduce that order.
     */
    private final Map<UUID, String> recipients = new LinkedHashMap<>();
    /**
     * Targets known only by name. They are matched by TextUtil.canonicalName, not by exact
     * spelling.
     */
    private final Set<String> futureNames = new LinkedHashSet<>();
    /**
     * For these three maps the presence of a key is the state itself, and the value is only the
     * time it was set.
     */
    private final Map<UUID, Long> readAt = new LinkedHashMap<>();
    private final Map<UUID, Long> dismissedAt = new LinkedHashMap<>();
    private final Map<UUID, Long> blockedAt = new LinkedHashMap<>();
    private final Set<UUID> deletedBy = new LinkedHashSet<>();
    private final boolean bypassBlocks;
    /**
     * Only hideFromSender and retract change these, and they only ever set them to true.
     */
    private boolean senderHidden;
    private boolean retracted;

    public NotificationRecord(
            int id,
            NotificationAudience audience,
            UUID senderUuid,
            String senderName,
            String body,
            long createdAt,
            Map<UUID, String> recipients,
            Set<String> futureNames,
            Map<UUID, Long> readAt,
            Map<UUID, Long> dismissedAt,
            Map<UUID, Long> blockedAt,
            Set<UUID> deletedBy,
            boolean bypassBlocks,
            boolean senderHidden,
            boolean retracted) {
        this.id = id;
        this.audience = audience;
        this.senderUuid = senderUuid;
        // A null or blank name becomes "CONSOLE", so senderName() never returns null or blank.
        this.senderName = senderName == null || senderName.isBlank() ? "CONSOLE" : senderName;
        this.body = body;
        this.createdAt = createdAt;
        // Entries are copied into this record's own collections, so later changes to the caller's
        // maps or sets don't reach it. Every collection argument must be non-null, because putAll
        // and addAll reject null.
        this.recipients.putAll(recipients);
        this.futureNames.addAll(futureNames);
        this.readAt.putAll(readAt);
        this.dismissedAt.putAll(dismissedAt);
        this.blockedAt.putAll(blockedAt);
        this.deletedBy.addAll(deletedBy);
        this.bypassBlocks = bypassBlocks;
        this.senderHidden = senderHidden;
        this.retracted = retracted;
    }

    public int id() { return id; }
    public NotificationAudience audience() { return audience; }
    public UUID senderUuid() { return senderUuid; }
    public String senderName() { return senderName; }
    public String body() { return body; }
    public long createdAt() { return createdAt; }
    /**
     * These views reject writes, but they still show later changes made through this record's
     * methods.
     */
    public Map<UUID, String> recipients() { return Collections.unmodifiableMap(recipients); }
    public Set<String> futureNames() { return Collections.unmodifiableSet(futureNames); }
    public Map<UUID, Long> readTimes() { return Collections.unmodifiableMap(readAt); }
    public Map<UUID, Long> dismissedTimes() { return Collections.unmodifiableMap(dismissedAt); }
    public Map<UUID, Long> blockedTimes() { return Collections.unmodifiableMap(blockedAt); }
    public boolean bypassBlocks() { return bypassBlocks; }
    public boolean senderHidden() { return senderHidden; }
    public boolean retracted() { return retracted; }

    public boolean sentBy(UUID uuid) {
        return senderUuid != null && senderUuid.equals(uuid);
    }

    public boolean hasRecipient(UUID uuid) {
        return recipients.containsKey(uuid);
    }

    public boolean isRead(UUID uuid) {
        return readAt.containsKey(uuid);
    }

    public boolean isDismissed(UUID uuid) {
        return dismissedAt.containsKey(uuid);
    }

    public boolean isBlocked(UUID uuid) {
        return blockedAt.containsKey(uuid);
    }

    public boolean isDeleted(UUID uuid) {
        return deletedBy.contains(uuid);
    }

    /**
     * Returns 0 when there is no entry, so 0 also means "never". Use isRead to tell the two cases
     * apart.
     */
    public long readAt(UUID uuid) {
        return readAt.getOrDefault(uuid, 0L);
    }

    public long dismissedAt(UUID uuid) {
        return dismissedAt.getOrDefault(uuid, 0L);
    }

    public long blockedAt(UUID uuid) {
        return blockedAt.getOrDefault(uuid, 0L);
    }

    // A retracted notification is only kept for recipients who already read it.
    private boolean retainedForRecipient(UUID uuid) {
        return hasRecipient(uuid) && !isDeleted(uuid) && (!retracted || isRead(uuid));
    }

    /**
     * Among retained recipients, this check and visibleInBlocked split on isBlocked alone, so a
     * retained notification shows in exactly one of the two views.
     */
    public boolean visibleToRecipient(UUID uuid) {
        return retainedForRecipient(uuid) && !isBlocked(uuid);
    }

    public boolean visibleInBlocked(UUID uuid) {
        return retainedForRecipient(uuid) && isBlocked(uuid);
    }

    /**
     * Stricter than visibility. Any retraction hides it, even one the recipient already read, and
     * so does a dismissal.
     */
    public boolean pendingFor(UUID uuid) {
        return hasRecipient(uuid) && !isRead(uuid) && !isDismissed(uuid) && !isBlocked(uuid) && !isDeleted(uuid) && !retracted;
    }

    /**
     * putIfAbsent keeps the first time. For example, markRead(u, 100) returns true, then
     * markRead(u, 200) returns false and the time stays 100.
     */
    public boolean markRead(UUID uuid, long at) {
        if (!hasRecipient(uuid) || retracted || isDeleted(uuid)) {
            return false;
        }
        return readAt.putIfAbsent(uuid, at) == null;
    }

    /**
     * Blocked, deleted, or retracted-and-unread entries can't be dismissed. Dismissing again
     * overwrites the time and still returns true.
     */
    public boolean dismiss(UUID uuid, long at) {
        if (!visibleToRecipient(uuid)) {
            return false;
        }
        dismissedAt.put(uuid, at);
        return true;
    }

    /**
     * Membership isn't checked here; the result is true only if a dismissal was actually removed.
     */
    public boolean restore(UUID uuid) {
        return dismissedAt.remove(uuid) != null;
    }

    /**
     * Requires a known sender UUID, and retraction isn't checked. Any dismissal is cleared first,
     * so the entry ends up only blocked.
     */
    public boolean block(UUID uuid, long at) {
        if (!hasRecipient(uuid) || isDeleted(uuid) || senderUuid == null) {
            return false;
        }
        dismissedAt.remove(uuid);
        blockedAt.put(uuid, at);
        return true;
    }

    public boolean moveBlockedToInbox(UUID uuid) {
        return blockedAt.remove(uuid) != null;
    }

    /**
     * Clears dismissal and block but keeps the read time. Returns false if this UUID was already
     * deleted.
     */
    public boolean deleteFor(UUID uuid) {
        if (!hasRecipient(uuid)) {
            return false;
        }
        dismissedAt.remove(uuid);
        blockedAt.remove(uuid);
        return deletedBy.add(uuid);
    }

    public void hideFromSender() {
        senderHidden = true;
    }

    public void retract() {
        retracted = true;
    }

    /**
     * Counts both resolved and unresolved targets. For example, 3 recipients plus 2 future names
     * gives 5.
     */
    public int deliveryCount() {
        return recipients.size() + futureNames.size();
    }

    /**
     * Accepts "uuid:<uuid>" or "name:<name>". A malformed UUID yields false instead of an
     * exception. The name part is compared as given against each stored name's canonical form, so
     * callers must pass it already canonical.
     */
    public boolean targetsKey(String recipientKey) {
        if (recipientKey == null) {
            return false;
        }
        if (recipientKey.startsWith("uuid:")) {
            UUID uuid;
            try {
                uuid = UUID.fromString(recipientKey.substring(5));
            } catch (IllegalArgumentException exception) {
                return false;
            }
            return recipients.containsKey(uuid);
        }
        if (recipientKey.startsWith("name:")) {
            String canonical = recipientKey.substring(5);
            return futureNames.stream().anyMatch(name -> TextUtil.canonicalName(name).equals(canonical));
        }
        return false;
    }

    public boolean resolveFutureName(String submittedName, UUID uuid) {
        String canonical = TextUtil.canonicalName(submittedName);
        // Finds the stored spelling whose canonical form matches. That spelling is removed, while
        // recipients records the submitted spelling.
        String exactName = futureNames.stream().filter(name -> TextUtil.canonicalName(name).equals(canonical)).findFirst().orElse(null);
        if (exactName == null) {
            return false;
        }
        futureNames.remove(exactName);
        // put replaces any name already stored for this UUID.
        recipients.put(uuid, submittedName);
        return true;
    }

    /**
     * The sender is never added as a recipient of their own notification, and an existing
     * recipient keeps the name already stored.
     */
    public boolean addRecipient(UUID uuid, String name) {
        if (uuid == null || sentBy(uuid)) {
            return false;
        }
        return recipients.putIfAbsent(uuid, name) == null;
    }

    public String displayTargets() {
        return switch (audience) {
            case JOINED -> "joined players";
            case NEWCOMERS -> "new players";
            case EVERYONE -> "everyone";
            case DIRECT -> {
                // Lists resolved names first, then future names. The set drops a name that appears
                // in both.
                LinkedHashSet<String> names = new LinkedHashSet<>(recipients.values());
                names.addAll(futureNames);
                yield TextUtil.naturalList(names);
            }
        };
    }

    // Tab-separated record in the "N4" layout.
    public String serialize() {
        // Field order here is the record layout a reader must follow. Strings and nested
        // collections pass through TextUtil.b64, while ids, numbers and booleans are written as
        // plain text.
        return String.join("\t",
            "N4",
            Integer.toString(id),
            audience.name(),
            TextUtil.uuid(senderUuid),
            TextUtil.b64(senderName),
            TextUtil.b64(body),
            Long.toString(createdAt),
            TextUtil.b64(encodeRecipients(recipients)),
            TextUtil.b64(String.join("\n", futureNames)),
            TextUtil.b64(encodeTimes(readAt)),
            TextUtil.b64(encodeTimes(dismissedAt)),
            TextUtil.b64(encodeTimes(blockedAt)),
            TextUtil.uuidList(deletedBy),
            Boolean.toString(bypassBlocks),
            Boolean.toString(senderHidden),
            Boolean.toString(retracted));
    }

    /**
     * Each entry becomes "uuid|name" with the name passed through TextUtil.b64 again, and lines
     * are joined by newlines. serialize then applies b64 to the whole block.
     */
    private static String encodeRecipients(Map<UUID, String> values) {
        StringBuilder records = new StringBuilder();
        for (var entry : values.entrySet()) {
            if (!records.isEmpty()) records.append('\n');
            records.append(entry.getKey()).append('|').append(TextUtil.b64(entry.getValue()));
        }
        return records.toString();
    }

    /**
     * Each entry becomes "uuid:time", joined by commas. For example, a read at 42 gives
     * "<uuid>:42".
     */
    private static String encodeTimes(Map<UUID, Long> values) {
        StringBuilder records = new StringBuilder();
        for (var entry : values.entrySet()) {
            if (!records.isEmpty()) records.append(',');
            records.append(entry.getKey()).append(':').append(entry.getValue());
        }
        return records.toString();
    }

    /**
     * Blank input gives an empty map. Lines with no '|' after the first character are skipped, but
     * a bad UUID throws IllegalArgumentException.
     */
    public static Map<UUID, String> decodeRecipients(String value) {
        Map<UUID, String> result = new LinkedHashMap<>();
        if (value == null || value.isBlank()) return result;
        for (String record : value.split("\n")) {
            int separator = record.indexOf('|');
            if (separator > 0) {
                result.put(UUID.fromString(record.substring(0, separator)), TextUtil.unb64(record.substring(separator + 1)));
            }
        }
        return result;
    }

    public static Map<UUID, Long> decodeTimes(String value) {
        Map<UUID, Long> result = new LinkedHashMap<>();
        if (value == null || value.isBlank()) return result;
        for (String record : value.split(",")) {
            // Splitting at the last colon keeps the UUID text intact before it. A non-numeric time
            // throws NumberFormatException.
            int separator = record.lastIndexOf(':');
            if (separator > 0) {
                result.put(UUID.fromString(record.substring(0, separator)), Long.parseLong(record.substring(separator + 1)));
            }
        }
        return result;
    }

    /**
     * Blank lines are dropped, and repeated names collapse into one entry.
     */
    public static Set<String> decodeFutureNames(String value) {
        Set<String> result = new LinkedHashSet<>();
        if (value == null || value.isBlank()) return result;
        for (String name : value.split("\n")) {
            if (!name.isBlank()) result.add(name);
        }
        return result;
    }
}
