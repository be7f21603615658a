/* Stand-in for the Paper server: a player while logged in. */
package standin;

import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class StandInPlayer extends StandInSender implements Player {
    private final UUID uuid;

    StandInPlayer(StandInServer server, String name, UUID uuid, boolean op) { super(server, name, op); this.uuid = uuid; }

    @Override public UUID getUniqueId() { return uuid; }
    /** As in Paper: true while any player with this UUID is online, even after a quit and rejoin. */
    @Override public boolean isOnline() { return server.getPlayer(uuid) != null; }
    @Override public void playSound(Entity entity, String sound, float volume, float pitch) { server.show(getName(), "(sound " + sound + ")"); }
}
