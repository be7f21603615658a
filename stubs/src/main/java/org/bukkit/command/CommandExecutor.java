/* Stand-in for the Paper API (no registry here serves it): only the members this plugin calls. */
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
