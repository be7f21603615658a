/* Stand-in for the Paper API (no registry here serves it): only the members this plugin calls. */
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends Entity, CommandSender {
    boolean isOnline();
    void playSound(Entity entity, String sound, float volume, float pitch);
}
