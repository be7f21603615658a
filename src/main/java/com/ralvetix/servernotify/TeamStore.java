package com.ralvetix.servernotify;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class TeamStore {
  private final NotifyPlugin plugin;
  private final Path file;
  /**
   * Teams keyed by id; insertion order is kept, but save and teamsFor sort by name instead.
   */
  private final Map<UUID, Team> teams = new LinkedHashMap<>();
  private final Map<UUID, TeamInvite> invites = new LinkedHashMap<>();
  /**
   * Player id to the id of the team they act on; entries can go stale, for example after loading,
   * until selected() or a removal clears them.
   */
  private final Map<UUID, UUID> selected = new LinkedHashMap<>();

  public TeamStore(NotifyPlugin plugin) {
    this.plugin = plugin;
    this.file = plugin.getDataFolder().toPath().resolve("teams.dat");
    // Loading happens in the constructor, so the store is filled before any caller uses it; if the
    // file cannot be read the store starts empty.
    load();
  }

  public synchronized Team create(Player creator, String name, String colorHex) {
    UUID id = UUID.randomUUID();
    Map<UUID, Team.Member> members = new LinkedHashMap<>();
    members.put(creator.getUniqueId(), new Team.Member(creator.getName(), System.currentTimeMillis()));
    // The creator is both creator and owner and the only member; bans start empty.
    Team team = new Team(id, name, creator.getUniqueId(), creator.getUniqueId(), System.currentTimeMillis(), colorHex, members, Map.of());
    teams.put(id, team);
    // The new team becomes the creator's selection, so selected() returns it right away.
    selected.put(creator.getUniqueId(), id);
    save();
    return team;
  }

  public synchronized Optional<Team> byId(UUID id) {
    return Optional.ofNullable(teams.get(id));
  }

  public synchronized int teamCount() {
    return teams.size();
  }

  public synchronized int inviteCount() {
    return invites.size();
  }

  /**
   * Counts teams per palette color, ignoring case, and picks uniformly among the least used. For
   * example, palette counts 2, 0, 0 give a random choice between the second and third color. The
   * palette must not be empty, because nextInt(0) throws.
   */
  public synchronized String chooseAutomaticColor() {
    List<String> colors = Theme.automaticColors();
    int lowest = Integer.MAX_VALUE;
    List<String> lowestColors = new ArrayList<>();
    for (String color : colors) {
      int count = (int) teams.values().stream().filter(team -> team.colorHex().equalsIgnoreCase(color)).count();
      if (count < lowest) {
        lowest = count;
        lowestColors.clear();
        lowestColors.add(color);
      } else if (count == lowest) {
        lowestColors.add(color);
      }
    }
    return lowestColors.get(ThreadLocalRandom.current().nextInt(lowestColors.size()));
  }

  public synchronized Optional<Team> find(String value) {
    if (value == null) return Optional.empty();
    // Matching uses canonical forms, so "  Red   Team" finds a team named "red team"; the first
    // match in insertion order wins.
    String folded = canonical(value);
    return teams.values().stream().filter(team -> canonical(team.name()).equals(folded)).findFirst();
  }

  public synchronized boolean nameAvailable(String value, UUID exceptTeam) {
    String folded = canonical(value);
    // The team named by exceptTeam is ignored, so renaming a team to its own name or changing only
    // its case is allowed; a null exceptTeam checks every team.
    return teams.values().stream()
        .noneMatch(team -> !team.id().equals(exceptTeam) && canonical(team.name()).equals(folded));
  }

  public static String normalizeName(String value) {
    // Trims the value and collapses each run of whitespace to one space; null becomes the empty
    // string.
    return value == null ? "" : value.trim().replaceAll("\\s+", " ");
  }

  public static boolean validName(String value, int maxLength) {
    String normalized = normalizeName(value);
    // Length is checked after normalizing, so "a   b" counts as 3 characters; only letters,
    // digits, space and _ ' ! & + - . pass the pattern.
    return !normalized.isBlank()
        && normalized.length() <= maxLength
        && normalized.matches("[A-Za-z0-9 _'!&+\\-.]+")
        && !normalized.contains("\u00A7");
  }

  private static String canonical(String value) {
    return normalizeName(value).toLowerCase(Locale.ROOT);
  }

  public synchronized List<Team> teamsFor(UUID player) {
    return teams.values().stream().filter(team -> team.isMember(player)).sorted(Comparator.comparing(Team::name, String.CASE_INSENSITIVE_ORDER)).toList();
  }

  public synchronized int countTeams(UUID player) {
    return (int) teams.values().stream().filter(team -> team.isMember(player)).count();
  }

  public synchronized Optional<Team> selected(UUID player) {
    UUID id = selected.get(player);
    Team team = id == null ? null : teams.get(id);
    // A missing, deleted or no-longer-joined selection is dropped. If the player then belongs to
    // exactly one team, that team becomes the selection and is saved; zero or several teams give
    // empty.
    if (team == null || !team.isMember(player)) {
      selected.remove(player);
      List<Team> memberships = teamsFor(player);
      if (memberships.size() == 1) {
        Team only = memberships.getFirst();
        selected.put(player, only.id());
        save();
        return Optional.of(only);
      }
      return Optional.empty();
    }
    return Optional.of(team);
  }

  public synchronized void select(UUID player, Team team) {
    selected.put(player, team.id());
    save();
  }

  public synchronized void updateName(Player player) {
    boolean changed = false;
    for (Team team : teams.values()) {
      if (team.isMember(player.getUniqueId())) {
        team.updateMemberName(player.getUniqueId(), player.getName());
        changed = true;
      }
    }
    if (changed) save();
  }

  public synchronized TeamInvite invite(Team team, Player inviter, UUID invitee, String inviteeName, boolean delivered) {
    // Replaces any earlier invite from this team to the same player, so a re-invite gets a new id
    // and creation time.
    invites.values().removeIf(invite ->
        invite.teamId().equals(team.id()) && invite.inviteeUuid().equals(invitee));
    TeamInvite invite = new TeamInvite(UUID.randomUUID(), team.id(), inviter.getUniqueId(), inviter.getName(),
        invitee, inviteeName, System.currentTimeMillis(), delivered ? System.currentTimeMillis() : 0L);
    invites.put(invite.id(), invite);
    save();
    return invite;
  }

  public synchronized List<TeamInvite> invitesFor(UUID player, int expiryMinutes) {
    // Pruning first means stale invites are never returned; results come newest first.
    cleanInvalidAndExpired(System.currentTimeMillis(), expiryMinutes);
    return invites.values().stream()
        .filter(invite -> invite.inviteeUuid().equals(player))
        .sorted(Comparator.comparingLong(TeamInvite::createdAt).reversed())
        .toList();
  }

  public synchronized Optional<TeamInvite> inviteFor(UUID player, String teamName, int expiryMinutes) {
    // The name is matched through find, so case and extra spaces do not matter; the newest invite
    // for that team is returned.
    Team team = find(teamName).orElse(null);
    if (team == null) return Optional.empty();
    return invitesFor(player, expiryMinutes).stream()
        .filter(invite -> invite.teamId().equals(team.id()))
        .findFirst();
  }

  public synchronized void markDelivered(TeamInvite invite) {
    invite.markDelivered(System.currentTimeMillis());
    save();
  }

  public synchronized boolean accept(TeamInvite invite, Player player, int maxTeams, int expiryMinutes) {
    // Prunes first, so an invite that expired or lost its team or inviter fails the containsKey
    // check below.
    cleanInvalidAndExpired(System.currentTimeMillis(), expiryMinutes);
    Team team = teams.get(invite.teamId());
    // Refuses if the team is gone, the invite was removed, the player is banned or already a
    // member, or joining would exceed maxTeams; for example, maxTeams 3 with 3 memberships fails.
    if (team == null || !invites.containsKey(invite.id()) || team.isBanned(player.getUniqueId())
        || team.isMember(player.getUniqueId()) || countTeams(player.getUniqueId()) >= maxTeams) {
      return false;
    }
    team.addMember(player.getUniqueId(), player.getName(), System.currentTimeMillis());
    // Drops every invite from this team to the player, not just the accepted one.
    invites.values().removeIf(pending -> pending.teamId().equals(team.id()) && pending.inviteeUuid().equals(player.getUniqueId()));
    // The joined team becomes the player's selection.
    selected.put(player.getUniqueId(), team.id());
    save();
    return true;
  }

  public synchronized void decline(TeamInvite invite) {
    invites.remove(invite.id());
    save();
  }

  public synchronized void declineInvitesFrom(UUID invitee, UUID inviter) {
    // Writes only when at least one invite was removed.
    if (invites.values().removeIf(invite -> invite.inviteeUuid().equals(invitee)
        && invite.inviterUuid().equals(inviter))) {
      save();
    }
  }

  public synchronized boolean removeMember(Team team, UUID member) {
    // The owner cannot be removed; ownership must be transferred first.
    if (!team.isMember(member) || team.isOwner(member)) return false;
    team.removeMember(member);
    // Clears the selection only when it points at this team; selections of other teams stay.
    if (team.id().equals(selected.get(member))) selected.remove(member);
    // teamChats() may be null, so the chat toggle is disabled only when that component exists.
    if (plugin.teamChats() != null) plugin.teamChats().disable(member);
    save();
    return true;
  }

  public synchronized boolean banMember(Team team, UUID member, String name) {
    if (!team.isMember(member) || team.isOwner(member)) return false;
    team.ban(member, name);
    if (team.id().equals(selected.get(member))) selected.remove(member);
    if (plugin.teamChats() != null) plugin.teamChats().disable(member);
    // Banning also drops pending invites from this team to the member.
    invites.values().removeIf(invite -> invite.teamId().equals(team.id()) && invite.inviteeUuid().equals(member));
    save();
    return true;
  }

  public synchronized void unban(Team team, UUID player) {
    team.unban(player);
    save();
  }

  public synchronized boolean leave(Team team, UUID member) {
    // Same rules as removeMember: the owner cannot leave.
    if (!team.isMember(member) || team.isOwner(member)) return false;
    team.removeMember(member);
    if (team.id().equals(selected.get(member))) selected.remove(member);
    if (plugin.teamChats() != null) plugin.teamChats().disable(member);
    save();
    return true;
  }

  public synchronized boolean transfer(Team team, UUID actor, UUID successor) {
    // Only the current owner may transfer, and only to a member.
    if (!team.isOwner(actor) || !team.isMember(successor)) return false;
    team.transferOwner(successor);
    save();
    return true;
  }

  public synchronized void rename(Team team, String name) {
    team.rename(name);
    save();
  }

  public synchronized void color(Team team, String colorHex) {
    team.setColorHex(colorHex);
    save();
  }

  public synchronized void disband(Team team) {
    // Chat is disabled for each member before the team and its references are removed.
    for (UUID member : team.members().keySet()) {
      if (plugin.teamChats() != null) plugin.teamChats().disable(member);
    }
    teams.remove(team.id());
    invites.values().removeIf(invite -> invite.teamId().equals(team.id()));
    // Clears every player's selection that points at the disbanded team.
    selected.values().removeIf(id -> id.equals(team.id()));
    save();
  }

  public synchronized void broadcast(Team team, String miniMessage) {
    for (UUID uuid : team.members().keySet()) {
      Player player = Bukkit.getPlayer(uuid);
      // Sends only to online members allowed to use teams; nothing is saved.
      if (player != null && player.isOnline() && plugin.settings().canUseTeams(player)) {
        player.sendRichMessage(miniMessage);
      }
    }
  }

  private synchronized void cleanInvalidAndExpired(long now, int expiryMinutes) {
    // An invite is dropped when its team no longer exists, the invitee has already joined or is
    // banned, the inviter is no longer a member, or it has expired.
    boolean changed = invites.values().removeIf(invite -> {
      Team team = teams.get(invite.teamId());
      return team == null
          || team.isMember(invite.inviteeUuid())
          || team.isBanned(invite.inviteeUuid())
          || !team.isMember(invite.inviterUuid())
          || invite.expired(now, expiryMinutes);
    });
    if (changed) save();
  }

  /**
   * T, M and B lines are gathered first and teams are built only after all lines are read, so
   * their order in the file does not matter. Members or bans whose team has no T line are dropped.
   * A line that does not parse is logged and skipped; the other lines still load.
   */
  private synchronized void load() {
    // Clearing first makes a reload replace the current state instead of merging with it.
    teams.clear();
    invites.clear();
    selected.clear();
    Map<UUID, Map<UUID, Team.Member>> allMembers = new LinkedHashMap<>();
    Map<UUID, Map<UUID, String>> allBans = new LinkedHashMap<>();
    Map<UUID, TeamHead> heads = new LinkedHashMap<>();
    try {
      // Each line has its own try, so a bad line is skipped; the outer catch covers failures
      // outside that, such as reading the file.
      for (String line : AtomicFiles.readLines(file)) try {
        if (line.isBlank() || line.startsWith("#")) continue;
        // A limit of -1 keeps trailing empty fields, so an empty last column still yields a field
        // instead of an index error.
        String[] parts = line.split("\\t", -1);
        switch (parts[0]) {
          case "T" -> {
            UUID id = UUID.fromString(parts[1]);
            // Fields are id, base64 name, creator, owner, creation time and color.
            heads.put(id, new TeamHead(id, TextUtil.unb64(parts[2]), UUID.fromString(parts[3]),
                UUID.fromString(parts[4]), Long.parseLong(parts[5]), parts[6]));
          }
          case "M" -> allMembers.computeIfAbsent(UUID.fromString(parts[1]), ignored -> new LinkedHashMap<>())
              .put(UUID.fromString(parts[2]), new Team.Member(TextUtil.unb64(parts[3]), Long.parseLong(parts[4])));
          case "B" -> allBans.computeIfAbsent(UUID.fromString(parts[1]), ignored -> new LinkedHashMap<>())
              .put(UUID.fromString(parts[2]), TextUtil.unb64(parts[3]));
          case "I" -> {
            // Fields are id, team, inviter, base64 inviter name, invitee, base64 invitee name,
            // creation time and delivery time.
            TeamInvite invite = new TeamInvite(UUID.fromString(parts[1]), UUID.fromString(parts[2]),
                UUID.fromString(parts[3]), TextUtil.unb64(parts[4]), UUID.fromString(parts[5]),
                TextUtil.unb64(parts[6]), Long.parseLong(parts[7]), Long.parseLong(parts[8]));
            invites.put(invite.id(), invite);
          }
          // Selections load as written; selected() repairs any that point at missing teams.
          case "S" -> selected.put(UUID.fromString(parts[1]), UUID.fromString(parts[2]));
          // Unknown tags are ignored.
          default -> { }
        }
      } catch (RuntimeException exception) {
        plugin.getLogger().log(Level.WARNING, "Skipped a malformed line in teams.dat", exception);
      }
      for (TeamHead head : heads.values()) {
        teams.put(head.id(), new Team(head.id(), head.name(), head.creator(), head.owner(), head.createdAt(),
            head.color(), allMembers.getOrDefault(head.id(), Map.of()), allBans.getOrDefault(head.id(), Map.of())));
      }
    } catch (Exception exception) {
      plugin.getLogger().log(Level.SEVERE, "Could not load teams.dat", exception);
    }
  }

  public synchronized void save() {
    List<String> lines = new ArrayList<>();
    // Teams are written sorted by name, each followed by its M and B lines; invites and selections
    // follow in map order.
    for (Team team : teams.values().stream().sorted(Comparator.comparing(Team::name, String.CASE_INSENSITIVE_ORDER)).toList()) {
      // Names are base64-encoded, so tabs or line breaks in them cannot split fields.
      lines.add(String.join("\t", "T", team.id().toString(), TextUtil.b64(team.name()),
          team.creatorUuid().toString(), team.ownerUuid().toString(), Long.toString(team.createdAt()), team.colorHex()));
      for (Map.Entry<UUID, Team.Member> member : team.members().entrySet()) {
        lines.add(String.join("\t", "M", team.id().toString(), member.getKey().toString(),
            TextUtil.b64(member.getValue().name()), Long.toString(member.getValue().joinedAt())));
      }
      for (Map.Entry<UUID, String> ban : team.banned().entrySet()) {
        lines.add(String.join("\t", "B", team.id().toString(), ban.getKey().toString(), TextUtil.b64(ban.getValue())));
      }
    }
    for (TeamInvite invite : invites.values()) {
      lines.add(String.join("\t", "I", invite.id().toString(), invite.teamId().toString(),
          invite.inviterUuid().toString(), TextUtil.b64(invite.inviterName()), invite.inviteeUuid().toString(),
          TextUtil.b64(invite.inviteeName()), Long.toString(invite.createdAt()), Long.toString(invite.deliveredAt())));
    }
    for (Map.Entry<UUID, UUID> entry : selected.entrySet()) {
      lines.add(String.join("\t", "S", entry.getKey().toString(), entry.getValue().toString()));
    }
    try {
      // Every call rewrites the whole file from memory.
      AtomicFiles.writeLines(file, lines);
    } catch (IOException exception) {
      // A failed write is only logged; memory keeps the change, and the next successful save
      // writes it.
      plugin.getLogger().log(Level.SEVERE, "Could not save teams.dat", exception);
    }
  }
}
