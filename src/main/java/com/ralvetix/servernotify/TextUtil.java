/*
 * Static string helpers for storage and display: base64 and UUID round-tripping for saved fields,
 * time and duration formatting, argument joining, previews, name lists and cleanup of user text.
 */
package com.ralvetix.servernotify;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public final class TextUtil {
  /**
   * Formats in the JVM default time zone with US English month abbreviations.
   */
  private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("MMM d, yyyy HH:mm")
      .withLocale(Locale.US).withZone(ZoneId.systemDefault());

  private TextUtil() { }

  public static String b64(String value) {
    // Uses the URL-safe alphabet without padding, so output never contains tabs, "+", "/" or "=";
    // null encodes like the empty string.
    return Base64.getUrlEncoder().withoutPadding().encodeToString((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
  }

  public static String unb64(String value) {
    // Empty input decodes to the empty string, matching what b64 gives for null or empty text;
    // invalid base64 throws IllegalArgumentException.
    if (value == null || value.isEmpty()) return "";
    return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
  }

  public static String uuid(UUID uuid) {
    // "-" stands for null, and parseUuid maps it back.
    return uuid == null ? "-" : uuid.toString();
  }

  public static UUID parseUuid(String value) {
    return value == null || value.isBlank() || value.equals("-") ? null : UUID.fromString(value);
  }

  public static String uuidList(Collection<UUID> uuids) {
    // Sorted, comma-joined ids; an empty collection gives the empty string.
    return uuids.stream().map(UUID::toString).sorted().reduce((left, right) -> left + "," + right).orElse("");
  }

  public static String formatTime(long millis) {
    return DATE.format(Instant.ofEpochMilli(millis));
  }

  public static String join(String[] args, int start) {
    // Joins args from index start with single spaces; for example, ["say","hi","all"] from 1 gives
    // "hi all".
    if (start >= args.length) return "";
    StringBuilder builder = new StringBuilder();
    for (int i = start; i < args.length; i++) {
      if (builder.length() > 0) builder.append(' ');
      builder.append(args[i]);
    }
    return builder.toString().trim();
  }

  public static String preview(String message, int maxCharacters) {
    String singleLine = (message == null ? "" : message).replace('\r', ' ').replace('\n', ' ').trim();
    if (singleLine.length() <= maxCharacters) return singleLine;
    // Keeps room for the ellipsis: 20 characters with maxCharacters 10 give the first 7 characters
    // plus "...", 10 in total.
    return singleLine.substring(0, Math.max(0, maxCharacters - 3)) + "...";
  }

  public static String cleanUserText(String value) {
    return (value == null ? "" : value).replace("\u00A7", "").trim();
  }

  public static String cleanComposerLine(String value) {
    return (value == null ? "" : value).replace("\u00A7", "").replace("\r", "").trim();
  }

  public static String duration(long seconds) {
    // Values below 1 show as 1s, and only the two largest units appear; for example, 3725 gives
    // "1h 2m" and 90061 gives "1d 1h".
    long total = Math.max(1L, seconds);
    long days = total / 86_400L;
    long hours = (total % 86_400L) / 3_600L;
    long minutes = (total % 3_600L) / 60L;
    long secs = total % 60L;
    if (days > 0L) return days + "d " + hours + "h";
    if (hours > 0L) return hours + "h " + minutes + "m";
    if (minutes > 0L) return minutes + "m " + secs + "s";
    return secs + "s";
  }

  public static String naturalList(Collection<String> values) {
    // Null and blank entries are skipped; three names give "a, b, and c".
    List<String> names = values.stream().filter(Objects::nonNull).filter(value -> !value.isBlank()).toList();
    if (names.isEmpty()) return "nobody";
    if (names.size() == 1) return names.getFirst();
    if (names.size() == 2) return names.get(0) + " and " + names.get(1);
    return String.join(", ", names.subList(0, names.size() - 1)) + ", and " + names.getLast();
  }

  public static String canonicalName(String value) {
    // Unlike the team-name canonical form, inner whitespace runs are kept.
    return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
  }
}
