/* Stand-in for the Paper server: the console and each online player as the server sees them. */
package standin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.command.CommandSender;

/** What this sender receives is printed by the server with the sender's name in front. */
public class StandInSender implements CommandSender {
    protected final StandInServer server;
    private final String name;
    private final boolean op;

    StandInSender(StandInServer server, String name, boolean op) { this.server = server; this.name = name; this.op = op; }

    @Override public String getName() { return name; }
    @Override public boolean isOp() { return op; }
    /** An operator holds every permission; anyone else only the ones granted to that name. */
    @Override public boolean hasPermission(String permission) { return op || server.granted(name, permission); }
    @Override public void sendMessage(String message) { server.show(name, message); }
    @Override public void sendRichMessage(String message) { server.show(name, plain(MiniMessage.miniMessage().deserialize(message))); }

    /** The text a player would read, each clickable part followed by its command in brackets. */
    static String plain(Component component) {
        StringBuilder out = new StringBuilder();
        if (component instanceof TextComponent text) out.append(text.content());
        for (Component child : component.children()) out.append(plain(child));
        ClickEvent click = component.clickEvent();
        if (click != null) out.append(" (").append(click.value()).append(')');
        return out.toString();
    }
}
