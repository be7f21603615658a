/* Stand-in for the Paper API (no registry here serves it): only the members this plugin calls. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Runs the task on the main thread once delay ticks (20 a second) have passed. */
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);
}
