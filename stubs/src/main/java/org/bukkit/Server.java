/* Stand-in for the Paper API (no registry here serves it): only the members this plugin calls. */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    Player getPlayer(UUID id);
    Collection<? extends Player> getOnlinePlayers();
    long getConnectionThrottle();
}
