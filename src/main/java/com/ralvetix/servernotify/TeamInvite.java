/*
 * Records one invitation of a player to a team, keeping the inviter's and invitee's names
 * alongside their UUIDs. A deliveredAt of 0 means the invite has not yet reached the invitee, and
 * the response window only runs from delivery.
 */
package com.ralvetix.servernotify;

import java.util.UUID;

public final class TeamInvite {
    private final UUID id; private final UUID teamId; private final UUID inviterUuid; private final String inviterName;
    private final UUID inviteeUuid; private final String inviteeName; private final long createdAt; private long deliveredAt;

    public TeamInvite(UUID id, UUID teamId, UUID inviterUuid, String inviterName, UUID inviteeUuid, String inviteeName, long createdAt, long deliveredAt) {
        this.id = id; this.teamId = teamId; this.inviterUuid = inviterUuid; this.inviterName = inviterName; this.inviteeUuid = inviteeUuid;
        this.inviteeName = inviteeName; this.createdAt = createdAt; this.deliveredAt = deliveredAt;
    }
    public UUID id() { return id; } public UUID teamId() { return teamId; } public UUID inviterUuid() { return inviterUuid; } public String inviterName() { return inviterName; }
    public UUID inviteeUuid() { return inviteeUuid; } public String inviteeName() { return inviteeName; } public long createdAt() { return createdAt; } public long deliveredAt() { return deliveredAt; }
    /**
     * Only the first delivery time is kept; later calls do nothing.
     */
    public void markDelivered(long now) { if (deliveredAt == 0L) deliveredAt = now; }
    /**
     * Undelivered invites never expire here. minutes * 60_000L is computed as a long, so 15
     * minutes gives 900,000 ms, and an invite delivered at t counts as expired from t + 900,000
     * on.
     */
    public boolean expired(long now, int minutes) { return deliveredAt > 0L && now - deliveredAt >= minutes * 60_000L; }
}
