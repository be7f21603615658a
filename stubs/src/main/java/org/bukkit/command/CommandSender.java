/* Stand-in for the Paper API (no registry here serves it): only the members this plugin calls. */
package org.bukkit.command;

public interface CommandSender {
    String getName();
    boolean isOp();
    boolean hasPermission(String name);
    void sendMessage(String message);
    /** Sends MiniMessage text. */
    void sendRichMessage(String message);
}
