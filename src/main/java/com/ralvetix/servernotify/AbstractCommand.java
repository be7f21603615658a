/*
 * Base for commands that also tab-complete, with a case-insensitive prefix filter for suggestions
 * and an integer parse that does not throw.
 */
package com.ralvetix.servernotify;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;

public abstract class AbstractCommand implements CommandExecutor, TabCompleter {
    /**
     * A null prefix matches all values; prefix "ab" over [xyz, abd, Abc] gives [Abc, abd].
     */
    protected static List<String> filter(Collection<String> values, String prefix) {
        String request = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(request)) matches.add(value);
        }
        matches.sort(String.CASE_INSENSITIVE_ORDER);
        return matches;
    }

    /**
     * Yields null for non-numeric or out-of-range text.
     */
    protected static Integer integer(String raw) {
        try { return Integer.valueOf(raw); }
        catch (NumberFormatException ex) { return null; }
    }
}
