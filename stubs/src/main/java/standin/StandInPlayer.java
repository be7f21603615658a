/* Stand-in for the Paper server: a player while logged in. */
package standin;

import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class StandInPlayer extends StandInSender implements Player {
    private final UUID uuid;
    private boolean online = true;

    StandInPlayer(StandInServer server, String name, UUID uuid, boolean op) { super(server, name, op); this.uuid = uuid; }

    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isOnline() { return online; }
    void quit() { online = false; }
    @Override public void playSound(Entity entity, String sound, float volume, float pitch) { server.show(getName(), "(sound " + sound + ")"); }
}
