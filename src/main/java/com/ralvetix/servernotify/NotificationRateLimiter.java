/*
 * Decides whether a sender may send a direct notification now, based only on that sender's active
 * DIRECT records from the store. Three checks run in order and the first refusal wins: number of
 * notifications, total recipients, then notifications to each chosen target. Each check tries a
 * five-minute, two-hour and one-day window in that order through checkMetric, which also computes
 * how long until enough usage expires.
 */
package com.ralvetix.servernotify;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class NotificationRateLimiter {
    /**
     * When refused, waitSeconds is at least 1 and reason names the window that failed; allow
     * carries zero and an empty reason.
     */
    public record Decision(boolean allowed, long waitSeconds, String reason) {
        public static Decision allow() { return new Decision(true, 0, ""); }
    }

    private record Window(long millis, int limit, String reason) { }
    /**
     * Lets checkMetric sum either one per record or each record's delivery count.
     */
    private interface Weight { int value(NotificationRecord record); }

    private final Settings settings;
    private final NotificationStore store;

    public NotificationRateLimiter(Settings settings, NotificationStore store) {
        this.settings = settings;
        this.store = store;
    }

    public Decision check(UUID sender, List<NotificationTarget> targets, long now) {
        if (!settings.rateLimitEnabled()) return Decision.allow();
        List<NotificationRecord> directHistory = store.activeSentBy(sender).stream()
                .filter(record -> record.audience() == NotificationAudience.DIRECT)
                .toList();

        Decision actions = checkMetric(directHistory, now, List.of(
                new Window(TimeUnit.MINUTES.toMillis(5), settings.actionFiveMinutes(), "too many notifications in five minutes"),
                new Window(TimeUnit.HOURS.toMillis(2), settings.actionTwoHours(), "too many notifications in two hours"),
                new Window(TimeUnit.DAYS.toMillis(1), settings.actionDay(), "too many notifications today")),
                record -> 1, 1);
        if (!actions.allowed()) return actions;

        // Deliveries weigh each past record by its delivery count and the new send by the number
        // of targets.
        Decision deliveries = checkMetric(directHistory, now, List.of(
                new Window(TimeUnit.MINUTES.toMillis(5), settings.deliveryFiveMinutes(), "too many recipients in five minutes"),
                new Window(TimeUnit.HOURS.toMillis(2), settings.deliveryTwoHours(), "too many recipients in two hours"),
                new Window(TimeUnit.DAYS.toMillis(1), settings.deliveryDay(), "too many recipients today")),
                NotificationRecord::deliveryCount, targets.size());
        if (!deliveries.allowed()) return deliveries;

        for (NotificationTarget target : targets) {
            String key = target.key();
            List<NotificationRecord> sameTarget = directHistory.stream()
                    .filter(record -> record.targetsKey(key))
                    .toList();
            Decision sameCheck = checkMetric(sameTarget, now, List.of(
                    new Window(TimeUnit.MINUTES.toMillis(5), settings.sameTargetFiveMinutes(), "too many notifications to that player"),
                    new Window(TimeUnit.HOURS.toMillis(2), settings.sameTargetTwoHours(), "too many notifications to that player"),
                    new Window(TimeUnit.DAYS.toMillis(1), settings.sameTargetDay(), "too many notifications to that player")),
                    record -> 1, 1);
            if (!sameCheck.allowed()) return sameCheck;
        }
        return Decision.allow();
    }

    private static Decision checkMetric(List<NotificationRecord> history, long now, List<Window> windows,
                                        Weight weight, int adding) {
        for (Window window : windows) {
            List<NotificationRecord> usage = history.stream()
                    .filter(record -> record.createdAt() >= now - window.millis())
                    .sorted(Comparator.comparingLong(NotificationRecord::createdAt))
                    .toList();
            int current = usage.stream().mapToInt(weight::value).sum();
            // Passes when the window can hold the new weight; a limit of 0 refuses any send that
            // adds weight.
            if (current + adding <= window.limit()) continue;

            // Walk the oldest entries until enough weight expires to make room.
            int needed = current + adding - window.limit();
            int freed = 0;
            // If even dropping every record cannot make room, such as when adding alone exceeds
            // the limit, releaseAt ends at the newest record's expiry, or the full window when
            // there are no records.
            long releaseAt = now + window.millis();
            for (NotificationRecord record : usage) {
                freed += weight.value(record);
                // A record exactly window.millis old still counts, so it frees its weight 1 ms
                // later.
                releaseAt = record.createdAt() + window.millis() + 1;
                if (freed >= needed) break;
            }
            // Rounds up to whole seconds: with a 300000 ms window, limit 3 and records at
            // now-200000, now-100000 and now-50000, adding 1 needs 1 freed, the oldest frees it at
            // now+100001, and the wait is (100001 + 999) / 1000 = 101 s.
            long wait = Math.max(1, (releaseAt - now + 999) / 1000);
            return new Decision(false, wait, window.reason());
        }
        return Decision.allow();
    }
}
