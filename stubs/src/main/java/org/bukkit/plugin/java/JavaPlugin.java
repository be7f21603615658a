/* Stand-in for the Paper API (no registry here serves it): only the members this plugin calls. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private URLClassLoader loader;
    private Logger logger;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private FileConfiguration config;

    /** Called once by the stand-in server, before onEnable, with what plugin.yml names. */
    public final void initialize(Server server, String name, File dataFolder, URLClassLoader loader, Logger logger, Collection<String> commandNames) {
        this.server = server; this.name = name; this.dataFolder = dataFolder; this.loader = loader; this.logger = logger;
        for (String command : commandNames) commands.put(command.toLowerCase(Locale.ROOT), new PluginCommand(command));
    }

    public void onEnable() { }
    public void onDisable() { }

    @Override public String getName() { return name; }
    public Server getServer() { return server; }
    public File getDataFolder() { return dataFolder; }
    public Logger getLogger() { return logger; }
    public PluginCommand getCommand(String command) { return commands.get(command.toLowerCase(Locale.ROOT)); }

    /**
     * Unlike Paper, no defaults are attached from the jar's config.yml, so any key missing from
     * the file reads as null or the given default.
     */
    public FileConfiguration getConfig() {
        if (config == null) {
            try { config = FileConfiguration.loadConfiguration(configFile()); }
            catch (IOException ex) { throw new IllegalStateException("Could not load config.yml", ex); }
        }
        return config;
    }

    public void saveConfig() {
        try { getConfig().save(configFile()); }
        catch (IOException ex) { logger.log(Level.SEVERE, "Could not save config.yml", ex); }
    }

    /** Copies config.yml out of the plugin's jar unless the data folder already has one. */
    public void saveDefaultConfig() {
        URL resource = loader.findResource("config.yml");
        // A jar without config.yml is skipped silently here, whereas Paper's saveDefaultConfig
        // throws IllegalArgumentException when the embedded resource is missing.
        if (configFile().exists() || resource == null) return;
        try (InputStream in = resource.openStream()) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, configFile().toPath());
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save config.yml", ex);
        }
    }

    private File configFile() { return new File(dataFolder, "config.yml"); }
}
