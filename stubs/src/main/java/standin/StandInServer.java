/* Stand-in for the Paper server (no registry here serves one): loads one plugin by its plugin.yml and plays its players. */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * Time is counted in ticks, 20 a second, and only moves when the driver calls tick or wait.
 * Everything a player or the console receives, and every log line, is kept in output and also
 * printed to the echo stream when one is given.
 */
public class StandInServer implements Server, PluginManager, BukkitScheduler {
    private record Registered(int priority, Listener listener, Method method) { }
    private record Task(long tick, long order, Runnable runnable) { }

    public final List<String> output = new ArrayList<>();
    private final Path folder;
    private final PrintStream echo;
    private final Map<String, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<String, Set<String>> permissions = new HashMap<>();
    private final StandInSender console = new StandInSender(this, "CONSOLE", true);
    private final List<Registered> listeners = new ArrayList<>();
    private final PriorityQueue<Task> tasks = new PriorityQueue<>(Comparator.comparingLong(Task::tick).thenComparingLong(Task::order));
    private long tick;
    private long order;
    private Path source;
    private JavaPlugin plugin;
    private boolean enabled;

    public StandInServer(Path folder, PrintStream echo) {
        this.folder = folder;
        this.echo = echo;
        Bukkit.setServer(this);
    }

    /** Loads the plugin from a jar or a classes folder by its plugin.yml, with a fresh class loader. */
    @SuppressWarnings("unchecked")
    public void load(Path pluginSource) throws Exception {
        source = pluginSource;
        URLClassLoader loader = new URLClassLoader(new URL[] {pluginSource.toUri().toURL()}, getClass().getClassLoader());
        URL descriptor = loader.findResource("plugin.yml");
        if (descriptor == null) throw new IllegalArgumentException("No plugin.yml in " + pluginSource);
        Map<String, Object> description;
        try (InputStream in = descriptor.openStream()) { description = new Yaml().load(in); }
        String name = description.get("name").toString();
        plugin = (JavaPlugin) Class.forName(description.get("main").toString(), true, loader).getDeclaredConstructor().newInstance();
        Map<String, Object> commands = (Map<String, Object>) description.getOrDefault("commands", Map.of());
        plugin.initialize(this, name, folder.resolve("plugins").resolve(name).toFile(), loader, logger(), commands.keySet());
    }

    public void enable() {
        try {
            enabled = true;
            plugin.onEnable();
        } catch (RuntimeException | LinkageError ex) {
            show("SEVERE", "Error occurred while enabling " + plugin.getName() + ": " + ex);
            disable();
        }
    }

    /** Calls onDisable, then drops the plugin's listeners, tasks and commands as Paper does. */
    public void disable() {
        if (!enabled) return;
        enabled = false;
        plugin.onDisable();
        listeners.clear();
        tasks.clear();
    }

    /** Disables the plugin and loads and enables it again from its files; players stay online. */
    public void restart() throws Exception {
        disable();
        load(source);
        enable();
    }

    /**
     * Runs one line of the console language, then lets one tick pass:
     * join NAME [op], quit NAME, perm NAME NODE, tab NAME /command partial, wait SECONDS,
     * restart, NAME: /command args, NAME: chat text, console: /command args.
     */
    public void run(String line) throws Exception {
        String[] words = line.trim().split(" ");
        int colon = line.indexOf(':');
        if (colon > 0 && !line.substring(0, colon).contains(" ")) {
            String name = line.substring(0, colon);
            String text = line.substring(colon + 1).trim();
            CommandSender sender = sender(name);
            if (sender == null) show("server", name + " is not online.");
            else if (text.startsWith("/")) dispatch(sender, text.substring(1));
            else if (sender instanceof StandInPlayer player) chat(player, text);
        } else if (words[0].equals("join") && words.length >= 2) {
            join(words[1], words.length > 2 && words[2].equalsIgnoreCase("op"));
        } else if (words[0].equals("quit") && words.length >= 2) {
            quit(words[1]);
        } else if (words[0].equals("perm") && words.length >= 3) {
            permissions.computeIfAbsent(key(words[1]), ignored -> new HashSet<>()).add(words[2]);
        } else if (words[0].equals("tab") && words.length >= 3) {
            tab(words[1], line.substring(line.indexOf('/') + 1));
        } else if (words[0].equals("wait") && words.length >= 2) {
            tick(Math.round(Double.parseDouble(words[1]) * 20));
        } else if (words[0].equals("restart")) {
            restart();
        } else {
            show("server", "Unknown line: " + line);
        }
        tick(1);
    }

    /** Fires the pre-login event with the offline-mode UUID; a refused player stays offline. */
    public void join(String name, boolean op) {
        if (online.containsKey(key(name))) { show("server", name + " is already online."); return; }
        UUID uuid = offlineUuid(name);
        AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent(name, uuid);
        call(login);
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            show(name, "Login refused:\n" + login.getKickMessage().replaceAll("§.", ""));
            return;
        }
        StandInPlayer player = new StandInPlayer(this, name, uuid, op);
        online.put(key(name), player);
        show("server", name + " joined.");
        call(new PlayerJoinEvent(player));
    }

    public void quit(String name) {
        StandInPlayer player = online.remove(key(name));
        if (player == null) return;
        show("server", name + " left.");
        call(new PlayerQuitEvent(player));
    }

    /** The label and arguments are split on spaces as the server splits a typed command. */
    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = enabled ? plugin.getCommand(parts[0]) : null;
        if (command == null || command.getExecutor() == null) { sender.sendMessage("Unknown command."); return; }
        try {
            command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException ex) {
            show("SEVERE", "Unhandled exception executing /" + commandLine + ": " + ex);
            sender.sendMessage("An internal error occurred while attempting to perform this command.");
        }
    }

    /** A trailing space gives an empty last argument, as when a player presses tab after a space. */
    public List<String> tab(String name, String commandLine) {
        CommandSender sender = sender(name);
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = enabled && sender != null ? plugin.getCommand(parts[0]) : null;
        if (command == null || command.getTabCompleter() == null) return List.of();
        List<String> suggestions = command.getTabCompleter().onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        show(name, "(tab) " + String.join(", ", suggestions));
        return suggestions;
    }

    /** Unless a listener cancels it, the line reaches every online player as "<NAME> text". */
    private void chat(StandInPlayer player, String text) {
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(text));
        call(event);
        if (event.isCancelled()) return;
        for (StandInPlayer receiver : List.copyOf(online.values())) receiver.sendMessage("<" + player.getName() + "> " + text);
    }

    /** Runs each scheduled task when its tick comes. */
    public void tick(long ticks) {
        for (long i = 0; i < ticks; i++) {
            tick++;
            while (!tasks.isEmpty() && tasks.peek().tick() <= tick) {
                try { tasks.poll().runnable().run(); }
                catch (RuntimeException ex) { show("SEVERE", "Task threw " + ex); }
            }
        }
    }

    /** Calls the matching @EventHandler methods in priority order, LOWEST to MONITOR. */
    private void call(Event event) {
        for (Registered registered : List.copyOf(listeners)) {
            if (!registered.method().getParameterTypes()[0].isInstance(event)) continue;
            try { registered.method().invoke(registered.listener(), event); }
            catch (InvocationTargetException | IllegalAccessException ex) {
                show("SEVERE", "Could not pass " + event.getClass().getSimpleName() + ": " + (ex.getCause() == null ? ex : ex.getCause()));
            }
        }
    }

    @Override public void registerEvents(Listener listener, Plugin owner) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1) listeners.add(new Registered(handler.priority().ordinal(), listener, method));
        }
        listeners.sort(Comparator.comparingInt(Registered::priority));
    }

    @Override public BukkitTask runTaskLater(Plugin owner, Runnable task, long delay) {
        tasks.add(new Task(tick + Math.max(1, delay), order++, task));
        return new BukkitTask() { };
    }

    @Override public PluginManager getPluginManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return this; }
    @Override public Player getPlayer(UUID id) { return online.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null); }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }

    /** settings.connection-throttle from bukkit.yml in the server folder, 4000 when absent. */
    @Override public long getConnectionThrottle() {
        try { return FileConfiguration.loadConfiguration(folder.resolve("bukkit.yml").toFile()).getInt("settings.connection-throttle", 4000); }
        catch (IOException ex) { return 4000; }
    }

    boolean granted(String name, String permission) { return permissions.getOrDefault(key(name), Set.of()).contains(permission); }

    void show(String receiver, String text) {
        String line = "[" + receiver + "] " + text;
        output.add(line);
        if (echo != null) echo.println(line);
    }

    private Logger logger() {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                show(record.getLevel().getName(), record.getMessage() + (record.getThrown() == null ? "" : ": " + record.getThrown()));
            }
            @Override public void flush() { }
            @Override public void close() { }
        });
        return logger;
    }

    /** The UUID a server in offline mode gives a name. */
    public static UUID offlineUuid(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    private CommandSender sender(String name) { return name.equalsIgnoreCase("console") ? console : online.get(key(name)); }

    private static String key(String name) { return name.toLowerCase(Locale.ROOT); }
}
