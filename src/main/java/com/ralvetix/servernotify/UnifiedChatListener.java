package com.ralvetix.servernotify;

import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Routes a player's chat line: into an unfinished draft first, then to team chat. A line either
 * takes is not shown publicly.
 */
public final class UnifiedChatListener implements Listener {
    private final NotifyPlugin plugin;

    public UnifiedChatListener(NotifyPlugin plugin) { this.plugin = plugin; }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        String text = PlainTextComponentSerializer.plainText().serialize(event.message());
        if (plugin.composers().isComposing(player.getUniqueId())) {
            event.setCancelled(true);
            plugin.composers().acceptedLine(player, text);
        } else if (plugin.teamChats().intercept(player, text)) {
            event.setCancelled(true);
        }
    }
}
