/*
 * Keeps every notification record in memory, keyed by id, and rewrites notifications.dat in full
 * whenever a change goes through. The two public create methods build a recipient map, from
 * explicit targets or from the profile store. Both then use the shared create step, which assigns
 * the next id and saves. Queries filter records through the record's own predicates and sort them
 * by creation time, then id. Mutators look up a record by id, apply a record method, and save when
 * that method reports a change. Every public method except the constructor is synchronized on the
 * store, and the constructor loads the file before returning.
 */
package com.ralvetix.servernotify;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

public final class NotificationStore {
    private final NotifyPlugin plugin;
    private final Path file;
    /**
     * Insertion order follows load and creation order; every query that needs an order sorts
     * explicitly rather than relying on it.
     */
    private final Map<Integer, NotificationRecord> records = new LinkedHashMap<>();
    /**
     * Starts at 1 and is only raised, by load and by create, so ids are never handed out twice,
     * even after deleteRecord.
     */
    private int nextId = 1;

    /**
     * Loading runs here, so the plugin's profile store must already exist: migrating old lines
     * reads names and known UUIDs from it.
     */
    public NotificationStore(NotifyPlugin plugin) { this.plugin = plugin; this.file = plugin.getDataFolder().toPath().resolve("notifications.dat"); load(); }

    /**
     * Targets with a UUID become recipients now. Targets without one are kept as future names
     * until a player with that name first joins.
     */
    public synchronized NotificationRecord createDirect(UUID senderId, String senderName, List<NotificationTarget> targets, String message, boolean bypassBlock) {
        Map<UUID, String> recipients = new LinkedHashMap<>(); Set<String> futureNames = new LinkedHashSet<>();
        // A repeated UUID keeps its first position, but the last name given for it wins. Repeated
        // future names collapse in the set.
        for (NotificationTarget target : targets) if (target.uuid() != null) recipients.put(target.uuid(), target.name()); else futureNames.add(target.name());
        NotificationRecord record = create(NotificationAudience.DIRECT, senderId, senderName, message, recipients, futureNames, bypassBlock);
        // create has already saved. When blocks apply and the sender is known, each recipient who
        // mutes the sender or refuses player notifications is blocked with one shared timestamp.
        // The file is then saved once after the loop. Future names are checked later, in
        // registerFirstJoin.
        if (!bypassBlock && senderId != null) { long now = System.currentTimeMillis(); for (UUID target : recipients.keySet()) if (plugin.profiles().mutesNotifications(target, senderId) || !plugin.profiles().acceptsPlayerNotifications(target)) record.block(target, now); save(); }
        return record;
    }

    /**
     * JOINED and EVERYONE take a snapshot of all known profiles except the sender. Any other
     * audience starts with no recipients. Audience notifications always bypass blocks.
     */
    public synchronized NotificationRecord createAudience(NotificationAudience audience, UUID senderId, String senderName, String message) {
        Map<UUID, String> recipients = new LinkedHashMap<>();
        if (audience == NotificationAudience.JOINED || audience == NotificationAudience.EVERYONE) for (UUID uuid : plugin.profiles().knownUuids()) { if (senderId != null && senderId.equals(uuid)) continue; recipients.put(uuid, plugin.profiles().nameOf(uuid)); }
        return create(audience, senderId, senderName, message, recipients, Set.of(), true);
    }

    /**
     * The id is taken before the increment, so the first record is 1 and nextId becomes 2. All
     * per-recipient time maps start empty.
     */
    private NotificationRecord create(NotificationAudience audience, UUID senderId, String senderName, String message, Map<UUID, String> recipients, Set<String> futureNames, boolean bypassBlock) {
        NotificationRecord record = new NotificationRecord(nextId++, audience, senderId, senderName, message, System.currentTimeMillis(), recipients, futureNames, Map.of(), Map.of(), Map.of(), Set.of(), bypassBlock, false, false);
        records.put(record.id(), record); save(); return record;
    }

    public synchronized Optional<NotificationRecord> byId(int id) { return Optional.ofNullable(records.get(id)); }
    /**
     * Oldest first, with equal timestamps ordered by ascending id. save writes records in this
     * order.
     */
    public synchronized List<NotificationRecord> all() { return records.values().stream().sorted(Comparator.comparingLong(NotificationRecord::createdAt).thenComparingInt(NotificationRecord::id)).toList(); }
    /**
     * Both keys are reversed, so among records created in the same millisecond the higher id comes
     * first.
     */
    public synchronized List<NotificationRecord> newestFirst() { return records.values().stream().sorted(Comparator.comparingLong(NotificationRecord::createdAt).reversed().thenComparing(Comparator.comparingInt(NotificationRecord::id).reversed())).toList(); }
    public synchronized int size() { return records.size(); }
    /**
     * Counts recipient and record pairs rather than records: one record pending for three
     * recipients adds 3.
     */
    public synchronized int pendingDeliveryCount() { int result = 0; for (NotificationRecord record : records.values()) for (UUID uuid : record.recipients().keySet()) if (record.pendingFor(uuid)) result++; return result; }
    /**
     * Retracted records are left out, so their unresolved names no longer count.
     */
    public synchronized int futureTargetCount() { return records.values().stream().filter(record -> !record.retracted()).mapToInt(record -> record.futureNames().size()).sum(); }
    /**
     * Sums blocked entries over all records, retracted ones included.
     */
    public synchronized int blockedDeliveryCount() { return records.values().stream().mapToInt(record -> record.blockedTimes().size()).sum(); }
    public synchronized List<NotificationRecord> pendingFor(UUID uuid) { return all().stream().filter(record -> record.pendingFor(uuid)).toList(); }
    public synchronized List<NotificationRecord> pendingAll() { return newestFirst().stream().filter(record -> record.recipients().keySet().stream().anyMatch(record::pendingFor)).toList(); }
    public synchronized List<NotificationRecord> waitingForFuturePlayers() { return newestFirst().stream().filter(record -> !record.retracted() && !record.futureNames().isEmpty()).toList(); }
    public synchronized int pendingCount(UUID uuid) { return (int) records.values().stream().filter(record -> record.pendingFor(uuid)).count(); }
    public synchronized int pendingFrom(UUID uuid, UUID senderId) { return (int) records.values().stream().filter(record -> record.pendingFor(uuid) && record.sentBy(senderId)).count(); }
    /**
     * Builds the same "name:" key that NotificationTarget.key gives a target without a UUID, so it
     * matches names stored by createDirect.
     */
    public synchronized int pendingFuture(String name) { String key = "name:" + TextUtil.canonicalName(name); return (int) records.values().stream().filter(record -> !record.retracted() && record.targetsKey(key)).count(); }
    public synchronized int pendingFutureFrom(String name, UUID senderId) { String key = "name:" + TextUtil.canonicalName(name); return (int) records.values().stream().filter(record -> !record.retracted() && record.sentBy(senderId) && record.targetsKey(key)).count(); }

    /**
     * Dismissed records are excluded. Booleans sort false before true, so unread records come
     * first, each group newest first.
     */
    public synchronized List<NotificationRecord> inbox(UUID uuid, boolean unreadOnly) { return records.values().stream().filter(record -> record.visibleToRecipient(uuid) && !record.isDismissed(uuid)).filter(record -> !unreadOnly || !record.isRead(uuid)).sorted(inboxComparator(uuid)).toList(); }
    public synchronized List<NotificationRecord> dismissed(UUID uuid) { return records.values().stream().filter(record -> record.visibleToRecipient(uuid) && record.isDismissed(uuid)).sorted(newestComparator()).toList(); }
    public synchronized List<NotificationRecord> blocked(UUID uuid) { return records.values().stream().filter(record -> record.visibleInBlocked(uuid)).sorted(newestComparator()).toList(); }
    /**
     * Records the sender removed from their history are excluded, even though recipients still see
     * them.
     */
    public synchronized List<NotificationRecord> sent(UUID uuid) { return records.values().stream().filter(record -> record.sentBy(uuid) && !record.senderHidden()).sorted(newestComparator()).toList(); }
    /**
     * Only deleted records are filtered out; read, dismissed and blocked state are not checked
     * here.
     */
    public synchronized List<NotificationRecord> receivedAll(UUID uuid) { return records.values().stream().filter(record -> record.hasRecipient(uuid) && !record.isDeleted(uuid)).sorted(newestComparator()).toList(); }
    public synchronized int unreadCount(UUID uuid) { return (int) records.values().stream().filter(record -> record.pendingFor(uuid)).count(); }
    public synchronized int blockedCount(UUID uuid) { return (int) records.values().stream().filter(record -> record.visibleInBlocked(uuid)).count(); }

    private Comparator<NotificationRecord> newestComparator() { return Comparator.comparingLong(NotificationRecord::createdAt).reversed().thenComparing(Comparator.comparingInt(NotificationRecord::id).reversed()); }
    private Comparator<NotificationRecord> inboxComparator(UUID uuid) { return Comparator.comparing((NotificationRecord record) -> record.isRead(uuid)).thenComparing(newestComparator()); }

    /**
     * Walks every record once for a first-time player. EVERYONE and NEWCOMERS notifications gain
     * the player as a recipient, and any record waiting on this name is bound to the UUID.
     */
    public synchronized boolean registerFirstJoin(UUID uuid, String name) {
        boolean changed = false;
        for (NotificationRecord record : records.values()) {
            if (record.audience() == NotificationAudience.EVERYONE || record.audience() == NotificationAudience.NEWCOMERS) changed |= record.addRecipient(uuid, name);
            if (record.resolveFutureName(name, uuid)) {
                changed = true; UUID sender = record.senderUuid();
                // Applies the same mute and acceptance check as createDirect, so a message sent
                // before the player existed is blocked just as it would have been for a known
                // player.
                if (!record.bypassBlocks() && sender != null && (plugin.profiles().mutesNotifications(uuid, sender) || !plugin.profiles().acceptsPlayerNotifications(uuid))) record.block(uuid, System.currentTimeMillis());
            }
        }
        // A single save covers all records changed in the loop.
        if (changed) save(); return changed;
    }

    /**
     * An unknown id returns false without saving. The same lookup, change and conditional save
     * pattern repeats in the methods below.
     */
    public synchronized boolean markRead(int id, UUID uuid) { NotificationRecord record = records.get(id); boolean changed = record != null && record.markRead(uuid, System.currentTimeMillis()); if (changed) save(); return changed; }
    public synchronized boolean dismiss(int id, UUID uuid) { NotificationRecord record = records.get(id); boolean changed = record != null && record.dismiss(uuid, System.currentTimeMillis()); if (changed) save(); return changed; }
    public synchronized boolean restore(int id, UUID uuid) { NotificationRecord record = records.get(id); boolean changed = record != null && record.restore(uuid); if (changed) save(); return changed; }
    public synchronized boolean blockForRecipient(int id, UUID uuid) { NotificationRecord record = records.get(id); boolean changed = record != null && record.block(uuid, System.currentTimeMillis()); if (changed) save(); return changed; }

    /**
     * Counts only records whose block call reports a change, so records already blocked for this
     * recipient add nothing.
     */
    public synchronized int blockFromSender(UUID recipientUuid, UUID senderUuid) { int count = 0; long now = System.currentTimeMillis(); for (NotificationRecord record : records.values()) if (record.sentBy(senderUuid) && record.hasRecipient(recipientUuid) && record.block(recipientUuid, now)) count++; if (count > 0) save(); return count; }
    public synchronized boolean moveBlockedToInbox(int id, UUID uuid) { NotificationRecord record = records.get(id); boolean changed = record != null && record.moveBlockedToInbox(uuid); if (changed) save(); return changed; }
    public synchronized boolean deleteForRecipient(int id, UUID uuid) { NotificationRecord record = records.get(id); boolean changed = record != null && record.deleteFor(uuid); if (changed) save(); return changed; }
    /**
     * Hides the record from the sender's list while recipients keep it. It saves on every owned
     * match, even if the record was already hidden.
     */
    public synchronized boolean removeFromSentHistory(int id, UUID uuid) { NotificationRecord record = records.get(id); if (record != null && record.sentBy(uuid)) { record.hideFromSender(); save(); return true; } return false; }
    /**
     * The admin flag skips the ownership check. The record stays stored and is only marked
     * retracted.
     */
    public synchronized boolean retract(int id, UUID uuid, boolean admin) { NotificationRecord record = records.get(id); if (record != null && (admin || record.sentBy(uuid))) { record.retract(); save(); return true; } return false; }
    /**
     * Removes the record for everyone. nextId is not lowered, so the id is not reused.
     */
    public synchronized boolean deleteRecord(int id) { boolean changed = records.remove(id) != null; if (changed) save(); return changed; }

    public synchronized int dismissAll(UUID uuid) { int count = 0; long now = System.currentTimeMillis(); for (NotificationRecord record : records.values()) if (record.visibleToRecipient(uuid) && !record.isDismissed(uuid) && record.dismiss(uuid, now)) count++; if (count > 0) save(); return count; }

    /**
     * Each pass deletes the record for this player once the dismissal or block is at least the
     * given number of days old. A value of zero or less turns that pass off.
     */
    public synchronized void purgeFor(UUID uuid, int dismissalDays, int blockedDays) {
        long now = System.currentTimeMillis(); boolean changed = false;
        // The long constant keeps the multiplication in long: 30 days is 2,592,000,000 ms, which
        // would overflow an int. With 7 days the cutoff is now minus 604,800,000, and a dismissal
        // exactly at the cutoff is purged because the test is <=.
        if (dismissalDays > 0) { long cutoff = now - dismissalDays * 86_400_000L; for (NotificationRecord record : records.values()) if (record.isDismissed(uuid) && record.dismissedAt(uuid) <= cutoff) changed |= record.deleteFor(uuid); }
        if (blockedDays > 0) { long cutoff = now - blockedDays * 86_400_000L; for (NotificationRecord record : records.values()) if (record.isBlocked(uuid) && record.blockedAt(uuid) <= cutoff) changed |= record.deleteFor(uuid); }
        if (changed) save();
    }

    /**
     * Unsorted: this follows the map's insertion order.
     */
    public synchronized List<NotificationRecord> activeSentBy(UUID uuid) { return records.values().stream().filter(record -> record.sentBy(uuid) && !record.retracted()).toList(); }

    /**
     * Blank lines and lines starting with # are skipped. "nextId=" sets the counter, and every
     * other line is a tab-separated record whose first field is a format tag. A line that does
     * not parse is logged and skipped; the records before and after it still load.
     */
    private synchronized void load() {
        // Resetting first means a repeated load never mixes with earlier state.
        records.clear(); nextId = 1;
        // Seven is the length of "nextId=", and max keeps the counter at least 1. The split limit
        // of -1 keeps trailing empty fields, so field counts hold when the last fields are blank.
        try { for (String line : AtomicFiles.readLines(file)) try { if (line.isBlank() || line.startsWith("#")) continue; if (line.startsWith("nextId=")) { nextId = Math.max(1, Integer.parseInt(line.substring(7))); continue; } String[] parts = line.split("\t", -1); NotificationRecord record = null;
            // N4 lines have at least 16 fields. N3 has no field for the block-bypass flag, which
            // loads as false. N2 also lacks the third time map, which loads empty. Plain N lines
            // go through migrateOld.
            if (parts[0].equals("N4") && parts.length >= 16) record = new NotificationRecord(Integer.parseInt(parts[1]), NotificationAudience.valueOf(parts[2]), TextUtil.parseUuid(parts[3]), TextUtil.unb64(parts[4]), TextUtil.unb64(parts[5]), Long.parseLong(parts[6]), NotificationRecord.decodeRecipients(TextUtil.unb64(parts[7])), NotificationRecord.decodeFutureNames(TextUtil.unb64(parts[8])), NotificationRecord.decodeTimes(TextUtil.unb64(parts[9])), NotificationRecord.decodeTimes(TextUtil.unb64(parts[10])), NotificationRecord.decodeTimes(TextUtil.unb64(parts[11])), parseUuidSet(parts[12]), Boolean.parseBoolean(parts[13]), Boolean.parseBoolean(parts[14]), Boolean.parseBoolean(parts[15]));
            else if (parts[0].equals("N3") && parts.length >= 15) record = new NotificationRecord(Integer.parseInt(parts[1]), NotificationAudience.valueOf(parts[2]), TextUtil.parseUuid(parts[3]), TextUtil.unb64(parts[4]), TextUtil.unb64(parts[5]), Long.parseLong(parts[6]), NotificationRecord.decodeRecipients(TextUtil.unb64(parts[7])), NotificationRecord.decodeFutureNames(TextUtil.unb64(parts[8])), NotificationRecord.decodeTimes(TextUtil.unb64(parts[9])), NotificationRecord.decodeTimes(TextUtil.unb64(parts[10])), NotificationRecord.decodeTimes(TextUtil.unb64(parts[11])), parseUuidSet(parts[12]), false, Boolean.parseBoolean(parts[13]), Boolean.parseBoolean(parts[14]));
            else if (parts[0].equals("N2") && parts.length >= 14) record = new NotificationRecord(Integer.parseInt(parts[1]), NotificationAudience.valueOf(parts[2]), TextUtil.parseUuid(parts[3]), TextUtil.unb64(parts[4]), TextUtil.unb64(parts[5]), Long.parseLong(parts[6]), NotificationRecord.decodeRecipients(TextUtil.unb64(parts[7])), NotificationRecord.decodeFutureNames(TextUtil.unb64(parts[8])), NotificationRecord.decodeTimes(TextUtil.unb64(parts[9])), NotificationRecord.decodeTimes(TextUtil.unb64(parts[10])), Map.of(), parseUuidSet(parts[11]), false, Boolean.parseBoolean(parts[12]), Boolean.parseBoolean(parts[13]));
            else if (parts[0].equals("N") && parts.length >= 13) record = migrateOld(parts);
            // An unknown tag or too few fields leaves record null, and the line is dropped without
            // a warning. nextId is raised past every loaded id whatever the stored counter says:
            // nextId=5 with a record 9 gives 10. A repeated id replaces the earlier record.
            if (record != null) { records.put(record.id(), record); nextId = Math.max(nextId, record.id() + 1); } }
            catch (RuntimeException e) { plugin.getLogger().log(Level.WARNING, "Skipped a malformed line in notifications.dat", e); } }
        catch (Exception e) { plugin.getLogger().log(Level.SEVERE, "Could not load notifications.dat", e); }
    }

    /**
     * Rebuilds recipients from the single stored recipient plus the audience. JOINED and NEWCOMERS
     * use their stored UUID sets, and EVERYONE uses the current profiles minus the sender. Readers
     * get read time 1 and dismissers the current time, since this format keeps no times. Blocks
     * are bypassed unless the record is DIRECT with a known sender.
     */
    private NotificationRecord migrateOld(String[] parts) { int id = Integer.parseInt(parts[1]); NotificationAudience audience = NotificationAudience.valueOf(parts[2]); UUID sender = TextUtil.parseUuid(parts[3]); Map<UUID, String> recipients = new LinkedHashMap<>(); UUID one = TextUtil.parseUuid(parts[5]); if (one != null) recipients.put(one, TextUtil.unb64(parts[6])); Set<UUID> joined = parseUuidSet(parts[9]); Set<UUID> newcomers = parseUuidSet(parts[10]); if (audience == NotificationAudience.JOINED) for (UUID uuid : joined) recipients.put(uuid, plugin.profiles().nameOf(uuid)); else if (audience == NotificationAudience.NEWCOMERS) for (UUID uuid : newcomers) recipients.put(uuid, plugin.profiles().nameOf(uuid)); else if (audience == NotificationAudience.EVERYONE) for (UUID uuid : plugin.profiles().knownUuids()) { if (sender != null && sender.equals(uuid)) continue; recipients.put(uuid, plugin.profiles().nameOf(uuid)); } Map<UUID, Long> readTimes = new LinkedHashMap<>(); for (UUID uuid : parseUuidSet(parts[11])) readTimes.put(uuid, 1L); Map<UUID, Long> dismissTimes = new LinkedHashMap<>(); for (UUID uuid : parseUuidSet(parts[12])) dismissTimes.put(uuid, System.currentTimeMillis()); return new NotificationRecord(id, audience, sender, TextUtil.unb64(parts[4]), TextUtil.unb64(parts[7]), Long.parseLong(parts[8]), recipients, Set.of(), readTimes, dismissTimes, Map.of(), Set.of(), !(audience == NotificationAudience.DIRECT && sender != null), false, false); }
    /**
     * Null or blank input gives an empty mutable set. A malformed UUID throws, and load skips that
     * line.
     */
    private static Set<UUID> parseUuidSet(String raw) { Set<UUID> result = new LinkedHashSet<>(); if (raw == null || raw.isBlank()) return result; for (String part : raw.split(",")) if (!part.isBlank()) result.add(UUID.fromString(part)); return result; }

    /**
     * Writes the counter line first, then records oldest first. A write failure is only logged,
     * and the in-memory state is kept.
     */
    public synchronized void save() { List<String> lines = new ArrayList<>(); lines.add("nextId=" + nextId); for (NotificationRecord record : all()) lines.add(record.serialize()); try { AtomicFiles.writeLines(file, lines); } catch (IOException e) { plugin.getLogger().log(Level.SEVERE, "Could not save notifications.dat", e); } }
}
