/*
 * Holds one player's mutable state: name, onboarding and explanation flags, per-action hint
 * counters, retention and privacy settings, a throttle reminder count, and two sets of other
 * players' UUIDs for muted notifications and blocked invites. The constructor takes every field
 * and serialize writes the same fields back out as one tab-separated line, so the two must change
 * together. Callers read through accessors and change state only through the mark, set, toggle,
 * block and record methods.
 */
package com.ralvetix.servernotify;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/** Mutable per-player state used for onboarding, privacy, and hint suppression. */
public final class PlayerProfile {

  public enum HintAction {
    TEAM_CHAT,
    INVITE,
    SWITCH,
    COLOR,
    SETTINGS
  }

  private final UUID uuid;
  private String name;
  private final long firstSeen;
  private boolean onboardingShown;
  private boolean offlineExplanationShown;
  /**
   * One success counter per HintAction constant, read by successes and incremented by record.
   */
  private int teamChatSuccesses;
  private int inviteSuccesses;
  private int switchSuccesses;
  private int colorSuccesses;
  private int settingsSuccesses;
  private int dismissedRetentionDays;
  private int blockedRetentionDays;
  private boolean acceptPlayerNotifications;
  private boolean onlineNotificationSound;
  private boolean teamChatSafety;
  private int teamChatSafetyMinutes;
  /**
   * LinkedHashSet drops duplicates and iterates in insertion order, so serialize sees the UUIDs in
   * the order they were added.
   */
  private final Set<UUID> mutedNotifications = new LinkedHashSet<>();
  private final Set<UUID> blockedInvites = new LinkedHashSet<>();

  private int throttleReminderCount;

  public PlayerProfile(
      UUID uuid,
      String name,
      long firstSeen,
      boolean onboardingShown,
      boolean offlineExplanationShown,
      int teamChatSuccesses,
      int inviteSuccesses,
      int switchSuccesses,
      int colorSuccesses,
      int settingsSuccesses,
      int dismissedRetentionDays,
      int blockedRetentionDays,
      boolean acceptPlayerNotifications,
      boolean onlineNotificationSound,
      boolean teamChatSafety,
      int teamChatSafetyMinutes,
      int throttleReminderCount,
      Set<UUID> mutedNotifications,
      Set<UUID> blockedInvites) {
    this.uuid = uuid;
    this.name = name;
    this.firstSeen = firstSeen;
    this.onboardingShown = onboardingShown;
    this.offlineExplanationShown = offlineExplanationShown;
    this.teamChatSuccesses = teamChatSuccesses;
    this.inviteSuccesses = inviteSuccesses;
    this.switchSuccesses = switchSuccesses;
    this.colorSuccesses = colorSuccesses;
    this.settingsSuccesses = settingsSuccesses;
    this.dismissedRetentionDays = dismissedRetentionDays;
    this.blockedRetentionDays = blockedRetentionDays;
    this.acceptPlayerNotifications = acceptPlayerNotifications;
    this.onlineNotificationSound = onlineNotificationSound;
    this.teamChatSafety = teamChatSafety;
    this.teamChatSafetyMinutes = teamChatSafetyMinutes;
    // A negative stored count is clamped, so -3 is loaded as 0.
    this.throttleReminderCount = Math.max(0, throttleReminderCount);
    // The incoming sets are copied into this profile's own sets, so later changes to the caller's
    // sets do not reach it; a null set throws NullPointerException.
    this.mutedNotifications.addAll(mutedNotifications);
    this.blockedInvites.addAll(blockedInvites);
  }

  public UUID uuid() {
    return uuid;
  }

  public String name() {
    return name;
  }

  public long firstSeen() {
    return firstSeen;
  }

  public boolean onboardingShown() {
    return onboardingShown;
  }

  public boolean offlineExplanationShown() {
    return offlineExplanationShown;
  }

  public int dismissedRetentionDays() {
    return dismissedRetentionDays;
  }

  public int blockedRetentionDays() {
    return blockedRetentionDays;
  }

  public boolean acceptPlayerNotifications() {
    return acceptPlayerNotifications;
  }

  public boolean onlineNotificationSound() {
    return onlineNotificationSound;
  }

  public boolean teamChatSafety() {
    return teamChatSafety;
  }

  public int teamChatSafetyMinutes() {
    return teamChatSafetyMinutes;
  }

  public int throttleReminderCount() {
    return throttleReminderCount;
  }

  /**
   * Returns a read-only view: callers cannot modify it, but it reflects later changes made through
   * this profile's methods.
   */
  public Set<UUID> mutedNotifications() {
    return Collections.unmodifiableSet(mutedNotifications);
  }

  public Set<UUID> blockedInvites() {
    return Collections.unmodifiableSet(blockedInvites);
  }

  /**
   * Null or blank values are ignored and the previous name is kept.
   */
  public void updateName(String value) {
    if (value != null && !value.isBlank()) {
      name = value;
    }
  }

  public void markOnboardingShown() {
    onboardingShown = true;
  }

  public void markOfflineExplanationShown() {
    offlineExplanationShown = true;
  }

  public void setDismissedRetentionDays(int days) {
    dismissedRetentionDays = days;
  }

  public void setBlockedRetentionDays(int days) {
    blockedRetentionDays = days;
  }

  public void toggleAcceptPlayerNotifications() {
    acceptPlayerNotifications = !acceptPlayerNotifications;
  }

  public void toggleOnlineNotificationSound() {
    onlineNotificationSound = !onlineNotificationSound;
  }

  public void toggleTeamChatSafety() {
    teamChatSafety = !teamChatSafety;
  }

  public void setTeamChatSafetyMinutes(int minutes) {
    teamChatSafetyMinutes = minutes;
  }

  public void incrementThrottleReminderCount() {
    throttleReminderCount++;
  }

  /**
   * The return value tells whether anything changed: false when the count was already 0, true
   * after clearing a positive count.
   */
  public boolean resetThrottleReminderCount() {
    if (throttleReminderCount == 0) {
      return false;
    }
    throttleReminderCount = 0;
    return true;
  }

  public void blockInvites(UUID targetUuid) {
    blockedInvites.add(targetUuid);
  }

  public boolean toggleMutedNotification(UUID senderUuid) {
    return toggle(mutedNotifications, senderUuid);
  }

  public boolean toggleBlockedInvite(UUID targetUuid) {
    return toggle(blockedInvites, targetUuid);
  }

  /**
   * Mutes and invite blocks change together here, while the toggle methods change one set at a
   * time.
   */
  public void blockBoth(UUID otherUuid) {
    mutedNotifications.add(otherUuid);
    blockedInvites.add(otherUuid);
  }

  public void unblockBoth(UUID otherUuid) {
    mutedNotifications.remove(otherUuid);
    blockedInvites.remove(otherUuid);
  }

  /**
   * A null UUID always gives false.
   */
  public boolean mutesNotifications(UUID senderUuid) {
    return senderUuid != null && mutedNotifications.contains(senderUuid);
  }

  public boolean blocksInvites(UUID targetUuid) {
    return targetUuid != null && blockedInvites.contains(targetUuid);
  }

  /**
   * Returns whether the id is in the set afterwards: with the id present it is removed and false
   * is returned, otherwise it is added and true is returned.
   */
  private static boolean toggle(Set<UUID> set, UUID id) {
    if (set.remove(id)) {
      return false;
    }
    set.add(id);
    return true;
  }

  public int successes(HintAction action) {
    // The switch expression must cover every constant, so adding a HintAction stops this from
    // compiling until it has a case.
    return switch (action) {
      case TEAM_CHAT -> teamChatSuccesses;
      case INVITE -> inviteSuccesses;
      case SWITCH -> switchSuccesses;
      case COLOR -> colorSuccesses;
      case SETTINGS -> settingsSuccesses;
    };
  }

  public void record(HintAction action) {
    // This switch statement does not have to cover every constant, so a new HintAction without a
    // case here would be silently ignored.
    switch (action) {
      case TEAM_CHAT -> teamChatSuccesses++;
      case INVITE -> inviteSuccesses++;
      case SWITCH -> switchSuccesses++;
      case COLOR -> colorSuccesses++;
      case SETTINGS -> settingsSuccesses++;
    }
  }

  /**
   * This gives a tab-separated line tagged "P4" with 20 fields. The field order is the format
   * itself, so reordering or inserting fields changes the meaning of every stored line.
   */
  public String serialize() {
    // The name goes through TextUtil.b64 rather than being written raw, booleans are written as
    // "true" or "false", and both UUID sets go through TextUtil.uuidList.
    return String.join(
        "\t",
        "P4",
        uuid.toString(),
        TextUtil.b64(name),
        Long.toString(firstSeen),
        Boolean.toString(onboardingShown),
        Boolean.toString(offlineExplanationShown),
        Integer.toString(teamChatSuccesses),
        Integer.toString(inviteSuccesses),
        Integer.toString(switchSuccesses),
        Integer.toString(colorSuccesses),
        Integer.toString(settingsSuccesses),
        Integer.toString(dismissedRetentionDays),
        Integer.toString(blockedRetentionDays),
        Boolean.toString(acceptPlayerNotifications),
        Boolean.toString(onlineNotificationSound),
        Boolean.toString(teamChatSafety),
        Integer.toString(teamChatSafetyMinutes),
        Integer.toString(throttleReminderCount),
        TextUtil.uuidList(mutedNotifications),
        TextUtil.uuidList(blockedInvites));
  }
}
