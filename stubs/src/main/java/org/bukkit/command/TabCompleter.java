/* Stand-in for the Paper API (no registry here serves it): only the members this plugin calls. */
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
