/*
 * Builds MiniMessage chat lines for a Bukkit command sender by wrapping escaped text in fixed hex
 * color tags, for headers, sections, status lines, team notices and clickable buttons. Button
 * methods return markup strings that buttonRow and buttonRows join with gaps before sending. Text
 * from callers passes through escape or escapeAttribute before it is embedded, so a < in a name or
 * label shows as text and does not open a tag. normalizeColor turns a preset word or a six-digit
 * hex into the same "#RRGGBB" form the color constants use. The class holds only constants and
 * static methods and cannot be instantiated.
 */
package com.ralvetix.servernotify;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class Theme {
    public static final String GOLD = "#F4C95D";
    public static final String CREAM = "#FFE9AD";
    public static final String AQUA = "#62DDE3";
    public static final String BLUE = "#79A8FF";
    public static final String GREEN = "#70E28A";
    public static final String RED = "#FF6666";
    public static final String GRAY = "#A8A8A8";
    public static final String DARK_GRAY = "#6F6F6F";
    public static final String DEFAULT_TEAM = "#B388FF";

    public static final String GAP = "   ";
    public static final String WIDE_GAP = "      ";

    /**
     * LinkedHashMap keeps the order of the puts below, which is the order presetWords returns.
     */
    private static final Map<String, String> PRESETS = new LinkedHashMap<>();
    /**
     * The same hex values as the red, orange, yellow, green, aqua, blue, purple and pink presets,
     * in that order; teal, gold, white and the grays are left out.
     */
    private static final List<String> AUTOMATIC = List.of(
            "#FF6666", "#FF9F43", "#FFE066", "#70E28A",
            "#62DDE3", "#648FFF", "#B388FF", "#FF7BCB"
    );

    static {
        PRESETS.put("red", "#FF6666");
        PRESETS.put("orange", "#FF9F43");
        PRESETS.put("yellow", "#FFE066");
        PRESETS.put("green", "#70E28A");
        PRESETS.put("aqua", "#62DDE3");
        PRESETS.put("teal", "#2ED6C8");
        PRESETS.put("blue", "#648FFF");
        PRESETS.put("purple", "#B388FF");
        PRESETS.put("pink", "#FF7BCB");
        PRESETS.put("gold", "#F4C95D");
        PRESETS.put("white", "#FFFFFF");
        PRESETS.put("gray", "#A8A8A8");
        PRESETS.put("darkgray", "#6F6F6F");
        // normalizeColor strips spaces, so "dark gray" already matches "darkgray"; the hyphenated
        // form needs its own key because hyphens are kept.
        PRESETS.put("dark-gray", "#6F6F6F");
    }

    private Theme() {
    }

    public static void header(CommandSender sender, String title) {
        sender.sendRichMessage("<" + GOLD + "><bold>\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500 " + escape(title)
                + " \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500</bold></" + GOLD + ">");
    }

    public static void footer(CommandSender sender) {
        sender.sendRichMessage("<" + GOLD + ">\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500</" + GOLD + ">");
    }

    public static void blank(CommandSender sender) {
        // A plain empty message, sent without MiniMessage parsing, so it shows as a blank line.
        sender.sendMessage("");
    }

    public static void section(CommandSender sender, String text) {
        sender.sendRichMessage("<" + GOLD + "><bold>" + escape(text) + "</bold></" + GOLD + ">");
    }

    public static void info(CommandSender sender, String text) {
        sender.sendRichMessage("<" + CREAM + ">" + escape(text) + "</" + CREAM + ">");
    }

    public static void muted(CommandSender sender, String text) {
        sender.sendRichMessage("<" + GRAY + ">" + escape(text) + "</" + GRAY + ">");
    }

    public static void success(CommandSender sender, String text) {
        sender.sendRichMessage("<" + GREEN + ">\u2713 " + escape(text) + "</" + GREEN + ">");
    }

    public static void error(CommandSender sender, String text) {
        sender.sendRichMessage("<" + RED + ">" + escape(text) + "</" + RED + ">");
    }

    /**
     * team.colorHex() is placed into the tags without escaping, so it is read as a color only if
     * it has a form such as the one normalizeColor returns.
     */
    public static void activeTeam(Player player, Team team) {
        player.sendRichMessage("<" + CREAM + ">Active team: </" + CREAM + ">"
                + "<" + team.colorHex() + "><bold>\u25cf " + escape(team.name()) + "</bold></" + team.colorHex() + ">");
    }

    public static void teamChatEnabled(Player player, Team team) {
        player.sendRichMessage("<" + CREAM + ">Team chat enabled: </" + CREAM + ">"
                + "<" + team.colorHex() + "><bold>\u25cf " + escape(team.name()) + "</bold></" + team.colorHex() + ">");
    }

    /**
     * Sends exactly the same "Active team" line as activeTeam.
     */
    public static void speaking(Player player, Team team) {
        activeTeam(player, team);
    }

    /**
     * The command and hover text sit inside single-quoted tag arguments, so they go through
     * escapeAttribute, which also escapes ' so that a quote in them cannot end the argument. The
     * label only needs escape. The color is used as given.
     */
    public static String runButton(String color, String label, String command, String hover) {
        return "<" + color + ">"
                + "<click:run_command:'" + escapeAttribute(command) + "'>"
                + "<hover:show_text:'" + escapeAttribute(hover) + "'>"
                + "<bold>[" + escape(label) + "]</bold>"
                + "</hover>"
                + "</click>"
                + "</" + color + ">";
    }

    public static String suggestButton(String color, String label, String command, String hover) {
        return "<" + color + ">"
                + "<click:suggest_command:'" + escapeAttribute(command) + "'>"
                + "<hover:show_text:'" + escapeAttribute(hover) + "'>"
                + "<bold>[" + escape(label) + "]</bold>"
                + "</hover>"
                + "</click>"
                + "</" + color + ">";
    }

    public static String selectedButton(String label) {
        return "<" + GOLD + "><bold>[" + escape(label) + "]</bold></" + GOLD + ">";
    }

    public static String disabledButton(String label) {
        return "<" + DARK_GRAY + "><bold>[" + escape(label) + "]</bold></" + DARK_GRAY + ">";
    }

    public static String buttonRow(List<String> buttons) {
        return String.join(GAP, buttons);
    }

    /**
     * Sends one message for each slice of perRow buttons. For example, 5 buttons with perRow 2
     * give the slices [0,2), [2,4) and [4,5), which makes three lines. A perRow of zero or less is
     * raised to 1.
     */
    public static void buttonRows(CommandSender sender, List<String> buttons, int perRow) {
        if (buttons == null || buttons.isEmpty()) {
            return;
        }

        int safePerRow = Math.max(1, perRow);
        for (int i = 0; i < buttons.size(); i += safePerRow) {
            List<String> row = buttons.subList(i, Math.min(buttons.size(), i + safePerRow));
            sender.sendRichMessage(buttonRow(row));
        }
    }

    /**
     * left and right are inserted unescaped, as ready-made markup such as button strings. Only
     * center is escaped.
     */
    public static String navigationRow(String left, String center, String right) {
        return left + WIDE_GAP
                + "<" + GOLD + "><bold>" + escape(center) + "</bold></" + GOLD + ">"
                + WIDE_GAP + right;
    }

    /**
     * Worked cases: " Dark Gray " becomes "darkgray" and the preset #6F6F6F. "ff9f43" gains a #
     * and is returned as "#FF9F43". "#abc" fails the six-digit pattern and gives null, as does
     * null input.
     */
    public static String normalizeColor(String input) {
        if (input == null) {
            return null;
        }

        String raw = input.trim().toLowerCase(Locale.ROOT).replace(" ", "");
        String preset = PRESETS.get(raw);
        if (preset != null) {
            return preset;
        }

        String value = raw.startsWith("#") ? raw : "#" + raw;
        if (value.matches("#[0-9a-f]{6}")) {
            return value.toUpperCase(Locale.ROOT);
        }

        return null;
    }

    public static List<String> automaticColors() {
        return AUTOMATIC;
    }

    public static List<String> presetWords() {
        // Returns the map's keys in insertion order, including both "darkgray" and "dark-gray", as
        // an unmodifiable list.
        return PRESETS.keySet().stream().distinct().toList();
    }

    public static String presetNames() {
        // Fixed text that is not built from PRESETS. "dark gray" is accepted because
        // normalizeColor removes spaces.
        return "red, orange, yellow, green, aqua, teal, blue, purple, pink, gold, white, gray, dark gray";
    }

    /**
     * Backslashes are doubled first, so the backslashes added before < are not doubled again.
     * MiniMessage only reads an escaped <; an escaped > would show its backslash. Null gives an
     * empty string.
     */
    public static String escape(String text) {
        if (text == null) {
            return "";
        }

        return text
                .replace("\\", "\\\\")
                .replace("<", "\\<");
    }

    /**
     * Backslashes are doubled before ', < and > gain theirs, so the added escapes are not doubled
     * again. For example, it's becomes it\'s. Null gives an empty string.
     */
    public static String escapeAttribute(String text) {
        if (text == null) {
            return "";
        }

        return text
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("<", "\\<")
                .replace(">", "\\>");
    }
}
