/*
 * Keeps one profile per player UUID in memory, loaded from players.dat in the plugin data folder
 * when the store is built and rewritten in full after each change that is saved. Every public
 * method is synchronized on the store, so reads and changes to the shared map cannot interleave.
 * Mutators look up the profile, change it through PlayerProfile's own methods, then call save,
 * which writes name-sorted lines through AtomicFiles. Only recordLoginAttempt, recordJoin and
 * getOrCreate add entries; other calls on an unknown UUID return a neutral value or do nothing.
 * load reads four tagged line layouts and fills the fields older layouts lack with fixed values.
 */
package com.ralvetix.servernotify;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.entity.Player;

public final class PlayerProfileStore {
    private final NotifyPlugin plugin;
    private final Path file;
    /**
     * Insertion order matters: knownUuids returns keys in this order, and findByName returns the
     * first match in it.
     */
    private final Map<UUID, PlayerProfile> profiles = new LinkedHashMap<>();

    public PlayerProfileStore(final NotifyPlugin plugin) {
        this.plugin = plugin;
        this.file = plugin.getDataFolder().toPath().resolve("players.dat");
        // Loading in the constructor means the map is filled before any caller can query the
        // store.
        load();
    }

    public synchronized boolean isKnown(final UUID uuid) {
        return profiles.containsKey(uuid);
    }

    public synchronized boolean recordLoginAttempt(final UUID uuid, final String name) {
        // Checked before computeIfAbsent, because afterwards the key is always present.
        final boolean newlyProfiled = !profiles.containsKey(uuid);
        final PlayerProfile profile = profiles.computeIfAbsent(uuid, id -> newProfile(id, name));
        // Compared before updateName overwrites the name; a null or blank name never counts as a
        // change, and a brand-new profile already holds this name, so only newlyProfiled triggers
        // its save.
        final boolean nameChanged = name != null && !name.isBlank() && !profile.name().equals(name);
        profile.updateName(name);
        if (newlyProfiled || nameChanged) {
            save();
        }
        // True only the first time a UUID is seen; repeat logins return false even when they
        // rename the profile.
        return newlyProfiled;
    }

    public synchronized boolean recordJoin(final Player player) {
        return recordLoginAttempt(player.getUniqueId(), player.getName());
    }

    public synchronized PlayerProfile getOrCreate(final Player player) {
        // Unlike recordLoginAttempt, this adds a profile without saving, so a profile created here
        // reaches disk only when a later change calls save.
        final PlayerProfile profile = profiles.computeIfAbsent(player.getUniqueId(), id -> newProfile(id, player.getName()));
        profile.updateName(player.getName());
        return profile;
    }

    private PlayerProfile newProfile(final UUID uuid, final String name) {
        // Arguments are positional and must stay in the same order as the PlayerProfile
        // constructor and the P4 columns in load. The first-seen time is the current clock,
        // counters start at 0, and retention and team-chat values come from the plugin settings.
        return new PlayerProfile(uuid, name, System.currentTimeMillis(), false, false, 0, 0, 0, 0, 0,
                plugin.settings().defaultDismissedRetentionDays(),
                plugin.settings().defaultBlockedRetentionDays(),
                true,
                true,
                plugin.settings().defaultTeamChatSafety(),
                plugin.settings().defaultTeamChatSafetyMinutes(),
                0,
                Set.of(),
                Set.of());
    }

    public synchronized Optional<PlayerProfile> get(final UUID uuid) {
        return Optional.ofNullable(profiles.get(uuid));
    }

    public synchronized Optional<PlayerProfile> findByName(final String name) {
        if (name == null) return Optional.empty();
        // Only the query is trimmed; stored names are compared as they are, lower-cased, so the
        // match must be exact apart from case.
        final String needle = name.trim().toLowerCase(Locale.ROOT);
        return profiles.values().stream().filter(p -> p.name().toLowerCase(Locale.ROOT).equals(needle)).findFirst();
    }

    public synchronized List<String> knownNames() {
        // Returns a new sorted list, so callers never iterate the live map.
        return profiles.values().stream().map(PlayerProfile::name).sorted(String.CASE_INSENSITIVE_ORDER).toList();
    }

    public synchronized List<UUID> knownUuids() {
        // Copied so the caller can iterate after the lock is released.
        return new ArrayList<>(profiles.keySet());
    }

    public synchronized String nameOf(final UUID uuid) {
        final PlayerProfile profile = profiles.get(uuid);
        // An unknown UUID falls back to its string form rather than null.
        return profile == null ? uuid.toString() : profile.name();
    }

    public synchronized List<PlayerProfile> similar(final String query, final int limit) {
        // Both the query and each stored name go through TextUtil.canonicalName, so scores and
        // prefix tests compare canonical forms.
        final String needle = TextUtil.canonicalName(query);
        if (needle.isBlank()) return List.of();
        // A profile is kept if its edit distance is within max(2, length / 3) of the query, or if
        // either canonical name is a prefix of the other. For a 9-character query the allowed
        // distance is 3; for a 5-character query it is 2. Results are ordered by distance, then by
        // name, and limit is applied after sorting. A negative limit makes Stream.limit throw.
        return profiles.values().stream()
                .map(p -> new Scored(p, similarityScore(needle, TextUtil.canonicalName(p.name()))))
                .filter(scored -> scored.score() <= Math.max(2, needle.length() / 3)
                        || TextUtil.canonicalName(scored.profile().name()).startsWith(needle)
                        || needle.startsWith(TextUtil.canonicalName(scored.profile().name())))
                .sorted(Comparator.comparingInt(Scored::score).thenComparing(s -> s.profile().name(), String.CASE_INSENSITIVE_ORDER))
                .limit(limit)
                .map(Scored::profile)
                .toList();
    }

    /**
     * Pairs each profile with its distance, so the sort does not recompute it.
     */
    private record Scored(PlayerProfile profile, int score) {}

    /**
     * Levenshtein distance. d[i][j] holds the fewest single-character inserts, deletes or
     * substitutions that turn the first i characters of a into the first j of b. For example,
     * "cat" to "cut" gives 1. The full table uses memory proportional to the product of the two
     * lengths.
     */
    private static int similarityScore(final String a, final String b) {
        final int[][] d = new int[a.length() + 1][b.length() + 1];
        for (int i = 0; i <= a.length(); i++) d[i][0] = i;
        for (int j = 0; j <= b.length(); j++) d[0][j] = j;
        for (int i = 1; i <= a.length(); i++) {
            for (int j = 1; j <= b.length(); j++) {
                final int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                d[i][j] = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + cost);
            }
        }
        return d[a.length()][b.length()];
    }

    public synchronized void markOnboardingShown(final UUID uuid) {
        // This lookup-then-save pattern repeats through the mutators below: an unknown UUID is a
        // silent no-op and writes nothing.
        final PlayerProfile profile = profiles.get(uuid);
        if (profile != null) {
            profile.markOnboardingShown();
            save();
        }
    }

    public synchronized void markOfflineExplanationShown(final UUID uuid) {
        final PlayerProfile profile = profiles.get(uuid);
        if (profile != null) {
            profile.markOfflineExplanationShown();
            save();
        }
    }

    public synchronized void recordAction(final UUID uuid, final PlayerProfile.HintAction action) {
        final PlayerProfile profile = profiles.get(uuid);
        if (profile != null) {
            profile.record(action);
            save();
        }
    }

    public synchronized int successes(final UUID uuid, final PlayerProfile.HintAction action) {
        final PlayerProfile profile = profiles.get(uuid);
        return profile == null ? 0 : profile.successes(action);
    }

    public synchronized void adjustDismissedRetention(final UUID uuid, final int delta) {
        final PlayerProfile profile = profiles.get(uuid);
        if (profile != null) {
            // Once at 0, a negative step wraps to the 3650 maximum instead of staying clamped at
            // 0. Otherwise the sum is clamped: 5 with delta -10 gives -5, then 0; 0 with delta +7
            // gives 7.
            if (profile.dismissedRetentionDays() == 0 && delta < 0) {
                profile.setDismissedRetentionDays(3650);
            } else {
                profile.setDismissedRetentionDays(clampRetention(profile.dismissedRetentionDays() + delta));
            }
            save();
        }
    }

    public synchronized void adjustBlockedRetention(final UUID uuid, final int delta) {
        final PlayerProfile profile = profiles.get(uuid);
        if (profile != null) {
            // Same wrap rule as dismissed retention: at 0 with a negative delta, the value jumps
            // to 3650.
            if (profile.blockedRetentionDays() == 0 && delta < 0) {
                profile.setBlockedRetentionDays(3650);
            } else {
                profile.setBlockedRetentionDays(clampRetention(profile.blockedRetentionDays() + delta));
            }
            save();
        }
    }

    public synchronized void setDismissedRetention(final UUID uuid, final int days) {
        final PlayerProfile profile = profiles.get(uuid);
        if (profile != null) {
            // Out-of-range input is clamped, not rejected: -2 stores 0 and 5000 stores 3650.
            profile.setDismissedRetentionDays(clampRetention(days));
            save();
        }
    }

    public synchronized void setBlockedRetention(final UUID uuid, final int days) {
        final PlayerProfile profile = profiles.get(uuid);
        if (profile != null) {
            profile.setBlockedRetentionDays(clampRetention(days));
            save();
        }
    }

    public synchronized void setRetention(final UUID uuid, final int days) {
        // Changes only dismissed retention; blocked retention is untouched.
        setDismissedRetention(uuid, days);
    }

    public synchronized void toggleAcceptPlayerNotifications(final UUID uuid) {
        final PlayerProfile profile = profiles.get(uuid);
        if (profile != null) {
            profile.toggleAcceptPlayerNotifications();
            save();
        }
    }

    public synchronized void toggleOnlineNotificationSound(final UUID uuid) {
        final PlayerProfile profile = profiles.get(uuid);
        if (profile != null) {
            profile.toggleOnlineNotificationSound();
            save();
        }
    }

    public synchronized void toggleTeamSafety(final UUID uuid) {
        final PlayerProfile profile = profiles.get(uuid);
        if (profile != null) {
            profile.toggleTeamChatSafety();
            save();
        }
    }

    public synchronized void adjustTeamSafetyMinutes(final UUID uuid, final int delta) {
        final PlayerProfile profile = profiles.get(uuid);
        if (profile != null) {
            // Kept within 1..120 minutes, so 118 + 5 stores 120 and 3 - 10 stores 1.
            profile.setTeamChatSafetyMinutes(Math.max(1, Math.min(120, profile.teamChatSafetyMinutes() + delta)));
            save();
        }
    }

    public synchronized boolean toggleMute(final UUID owner, final UUID target) {
        final PlayerProfile profile = profiles.get(owner);
        if (profile == null) return false;
        // Returns the state after the toggle as PlayerProfile reports it. An unknown owner returns
        // false and writes nothing.
        final boolean muted = profile.toggleMutedNotification(target);
        save();
        return muted;
    }

    public synchronized void blockInvites(final UUID owner, final UUID target) {
        final PlayerProfile profile = profiles.get(owner);
        if (profile != null) {
            profile.blockInvites(target);
            save();
        }
    }

    public synchronized boolean toggleInviteBlock(final UUID owner, final UUID target) {
        final PlayerProfile profile = profiles.get(owner);
        if (profile == null) return false;
        // Same contract as toggleMute: new state returned, false without a save for an unknown
        // owner.
        final boolean blocked = profile.toggleBlockedInvite(target);
        save();
        return blocked;
    }

    public synchronized void blockBoth(final UUID owner, final UUID target) {
        final PlayerProfile profile = profiles.get(owner);
        if (profile != null) {
            profile.blockBoth(target);
            save();
        }
    }

    public synchronized void unblockBoth(final UUID owner, final UUID target) {
        final PlayerProfile profile = profiles.get(owner);
        if (profile != null) {
            profile.unblockBoth(target);
            save();
        }
    }

    public synchronized boolean mutesNotifications(final UUID owner, final UUID target) {
        final PlayerProfile profile = profiles.get(owner);
        return profile != null && profile.mutesNotifications(target);
    }

    public synchronized boolean acceptsPlayerNotifications(final UUID uuid) {
        final PlayerProfile profile = profiles.get(uuid);
        // Unknown players default to accepting, so a player with no profile is not cut off from
        // notifications.
        return profile == null || profile.acceptPlayerNotifications();
    }

    public synchronized boolean notificationSound(final UUID uuid) {
        final PlayerProfile profile = profiles.get(uuid);
        // Also defaults to true for unknown players.
        return profile == null || profile.onlineNotificationSound();
    }

    public synchronized void incrementThrottleReminder(final UUID uuid) {
        final PlayerProfile profile = profiles.get(uuid);
        if (profile != null) {
            profile.incrementThrottleReminderCount();
            save();
        }
    }

    public synchronized void resetThrottleReminderCounts() {
        boolean changed = false;
        for (final PlayerProfile profile : profiles.values()) {
            // Non-short-circuit |= so every profile is reset even after an earlier one reported a
            // change; the file is written once, and only if something changed.
            changed |= profile.resetThrottleReminderCount();
        }
        if (changed) save();
    }

    public synchronized boolean blocksInvites(final UUID actor, final UUID target) {
        final PlayerProfile profile = profiles.get(actor);
        // Looks up the actor's profile, so this asks whether the actor blocks the target, not the
        // reverse.
        return profile != null && profile.blocksInvites(target);
    }

    private synchronized void load() {
        // The map is cleared first; if reading the file fails, the store starts empty.
        profiles.clear();
        try {
            // A per-line try means one bad line is logged and skipped while the rest still load.
            for (final String line : AtomicFiles.readLines(file)) try {
                if (line.isBlank() || line.startsWith("#")) continue;
                // The -1 limit keeps trailing empty fields, so a line ending in empty set columns
                // still meets the column-count checks below.
                final String[] parts = line.split("\t", -1);
                // Lines with an unknown tag, or with too few columns for their tag, fall through
                // every branch and are dropped without a warning; extra columns are ignored.
                if (parts[0].equals("P4") && parts.length >= 20) {
                    final UUID id = UUID.fromString(parts[1]);
                    // put on a UUID already read replaces the earlier profile but keeps its
                    // original position in the map.
                    profiles.put(id, new PlayerProfile(
                            id,
                            TextUtil.unb64(parts[2]),
                            Long.parseLong(parts[3]),
                            Boolean.parseBoolean(parts[4]),
                            Boolean.parseBoolean(parts[5]),
                            Integer.parseInt(parts[6]),
                            Integer.parseInt(parts[7]),
                            Integer.parseInt(parts[8]),
                            Integer.parseInt(parts[9]),
                            Integer.parseInt(parts[10]),
                            Integer.parseInt(parts[11]),
                            Integer.parseInt(parts[12]),
                            Boolean.parseBoolean(parts[13]),
                            Boolean.parseBoolean(parts[14]),
                            Boolean.parseBoolean(parts[15]),
                            Integer.parseInt(parts[16]),
                            Integer.parseInt(parts[17]),
                            parseSet(parts[18]),
                            parseSet(parts[19])));
                } else if (parts[0].equals("P3") && parts.length >= 19) {
                    // The P3 layout has one column fewer than P4: 0 fills that position and the
                    // two sets are read from columns 17 and 18.
                    final UUID id = UUID.fromString(parts[1]);
                    profiles.put(id, new PlayerProfile(
                            id,
                            TextUtil.unb64(parts[2]),
                            Long.parseLong(parts[3]),
                            Boolean.parseBoolean(parts[4]),
                            Boolean.parseBoolean(parts[5]),
                            Integer.parseInt(parts[6]),
                            Integer.parseInt(parts[7]),
                            Integer.parseInt(parts[8]),
                            Integer.parseInt(parts[9]),
                            Integer.parseInt(parts[10]),
                            Integer.parseInt(parts[11]),
                            Integer.parseInt(parts[12]),
                            Boolean.parseBoolean(parts[13]),
                            Boolean.parseBoolean(parts[14]),
                            Boolean.parseBoolean(parts[15]),
                            Integer.parseInt(parts[16]),
                            0,
                            parseSet(parts[17]),
                            parseSet(parts[18])));
                } else if (parts[0].equals("P2") && parts.length >= 16) {
                    // The P2 layout lacks three values that P4 stores, filled here with 30, true
                    // and true; its columns 12 and 13 move to later constructor positions.
                    final UUID id = UUID.fromString(parts[1]);
                    profiles.put(id, new PlayerProfile(
                            id,
                            TextUtil.unb64(parts[2]),
                            Long.parseLong(parts[3]),
                            Boolean.parseBoolean(parts[4]),
                            Boolean.parseBoolean(parts[5]),
                            Integer.parseInt(parts[6]),
                            Integer.parseInt(parts[7]),
                            Integer.parseInt(parts[8]),
                            Integer.parseInt(parts[9]),
                            Integer.parseInt(parts[10]),
                            Integer.parseInt(parts[11]),
                            30,
                            true,
                            true,
                            Boolean.parseBoolean(parts[12]),
                            Integer.parseInt(parts[13]),
                            0,
                            parseSet(parts[14]),
                            parseSet(parts[15])));
                } else if (parts[0].equals("P") && parts.length >= 11) {
                    // The oldest layout keeps only the first eleven columns; everything after is
                    // fixed: 30, 30, true, true, true, 15, 0 and empty sets. These are fixed
                    // numbers, not the plugin settings that newProfile uses.
                    final UUID id = UUID.fromString(parts[1]);
                    profiles.put(id, new PlayerProfile(
                            id,
                            TextUtil.unb64(parts[2]),
                            Long.parseLong(parts[3]),
                            Boolean.parseBoolean(parts[4]),
                            Boolean.parseBoolean(parts[5]),
                            Integer.parseInt(parts[6]),
                            Integer.parseInt(parts[7]),
                            Integer.parseInt(parts[8]),
                            Integer.parseInt(parts[9]),
                            Integer.parseInt(parts[10]),
                            30,
                            30,
                            true,
                            true,
                            true,
                            15,
                            0,
                            Set.of(),
                            Set.of()));
                }
            } catch (final RuntimeException exception) {
                // A line that does not parse is skipped; the profiles before and after it still load.
                plugin.getLogger().log(Level.WARNING, "Skipped a malformed line in players.dat", exception);
            }
        } catch (final Exception exception) {
            // Catches any failure of the file read itself; the profiles loaded so far stay in the
            // map.
            plugin.getLogger().log(Level.SEVERE, "Could not load players.dat", exception);
        }
    }

    private static int clampRetention(final int days) {
        // Zero and negatives both collapse to 0, and the upper bound is 3650, so adjust methods
        // can never store a negative value.
        if (days <= 0) return 0;
        return Math.min(3650, days);
    }

    /**
     * Null or blank gives an empty set, blank entries are skipped, and duplicates collapse while
     * keeping first-seen order. An invalid UUID throws, and load skips that line.
     */
    private static Set<UUID> parseSet(final String raw) {
        // LinkedHashSet keeps the order of the stored list.
        final Set<UUID> result = new LinkedHashSet<>();
        if (raw == null || raw.isBlank()) return result;
        for (final String part : raw.split(",")) {
            if (!part.isBlank()) result.add(UUID.fromString(part));
        }
        return result;
    }

    /**
     * The whole file is rewritten on every call, sorted case-insensitively by name, so file order
     * differs from map order; after a reload, map order follows this name order.
     */
    public synchronized void save() {
        try {
            final List<String> lines = profiles.values().stream()
                    .sorted(Comparator.comparing(PlayerProfile::name, String.CASE_INSENSITIVE_ORDER))
                    .map(PlayerProfile::serialize)
                    .toList();
            // load reads these lines back, so the output of PlayerProfile.serialize must use a tag
            // and column count that load accepts.
            AtomicFiles.writeLines(file, lines);
        } catch (final IOException exception) {
            // A write failure is only logged; the in-memory change stays, and the next successful
            // save writes it.
            plugin.getLogger().log(Level.SEVERE, "Could not save players.dat", exception);
        }
    }
}
