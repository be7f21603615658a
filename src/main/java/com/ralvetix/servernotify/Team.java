/*
 * Holds one team's state in memory: its identity, current name, creator and owner, display color,
 * member list and ban list. Members and bans are keyed by player UUID in insertion-ordered maps,
 * and callers only get read-only views of both. Banning removes the player from the members and
 * keeps the name they had, so memberName can still show it.
 */
package com.ralvetix.servernotify;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class Team {
    private final UUID id; private String name; private final UUID creatorUuid; private UUID ownerUuid;
    private final long createdAt; private String colorHex;
    /**
     * A member's last known display name and the time they joined.
     */
    public record Member(String name, long joinedAt) {}
    /**
     * LinkedHashMap keeps members in the order they were added, which is the order members()
     * iterates in.
     */
    private final Map<UUID, Member> members = new LinkedHashMap<>();
    /**
     * Banned player UUIDs mapped to the name recorded when they were banned.
     */
    private final Map<UUID, String> banned = new LinkedHashMap<>();

    public Team(UUID id, String name, UUID creatorUuid, UUID ownerUuid, long createdAt, String colorHex, Map<UUID, Member> initialMembers, Map<UUID, String> initialBanned) {
        this.id = id; this.name = name; this.creatorUuid = creatorUuid; this.ownerUuid = ownerUuid; this.createdAt = createdAt; this.colorHex = colorHex;
        // The given maps are copied into this team's own maps, so later changes to those maps
        // don't reach the team.
        members.putAll(initialMembers); banned.putAll(initialBanned);
    }
    public UUID id() { return id; } public String name() { return name; } public UUID creatorUuid() { return creatorUuid; } public UUID ownerUuid() { return ownerUuid; }
    public long createdAt() { return createdAt; } public String colorHex() { return colorHex; } public Map<UUID, Member> members() { return Collections.unmodifiableMap(members); }
    public Map<UUID, String> banned() { return Collections.unmodifiableMap(banned); }
    public boolean isMember(UUID uuid) { return members.containsKey(uuid); } public boolean isOwner(UUID uuid) { return ownerUuid.equals(uuid); } public boolean isBanned(UUID uuid) { return banned.containsKey(uuid); }
    public void rename(String newName) { this.name = newName; } public void setColorHex(String colorHex) { this.colorHex = colorHex; } public void transferOwner(UUID player) { this.ownerUuid = player; }
    /**
     * Adding a UUID that is already present replaces its entry and resets joinedAt to now.
     */
    public void addMember(UUID uuid, String playerName, long now) { members.put(uuid, new Member(playerName, now)); }
    /**
     * Keeps the original join time, and does nothing for a player who is not a member.
     */
    public void updateMemberName(UUID uuid, String playerName) { Member old = members.get(uuid); if (old != null) members.put(uuid, new Member(playerName, old.joinedAt())); }
    public void removeMember(UUID uuid) { members.remove(uuid); }
    /**
     * ban removes the member before recording the ban, so ban itself never leaves a player in both
     * maps.
     */
    public void ban(UUID uuid, String bannedName) { members.remove(uuid); banned.put(uuid, bannedName); } public void unban(UUID uuid) { banned.remove(uuid); }
    /**
     * Looks up the current member name first, then the name saved at ban time, and falls back to
     * the UUID string.
     */
    public String memberName(UUID uuid) { Member member = members.get(uuid); if (member != null) return member.name(); return banned.getOrDefault(uuid, uuid.toString()); }
}
