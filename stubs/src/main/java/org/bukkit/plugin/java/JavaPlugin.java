// Stand-in for the Bukkit API (see README).
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    /** By name and alias. */
    private final Map<String, PluginCommand> commands = new HashMap<>();

    /** Called by the stand-in server in place of the real loader. */
    public final void init(Server server, File dataFolder, Logger logger, Map<String, Map<String, Object>> commands) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.logger = logger;
        commands.forEach((name, spec) -> {
            PluginCommand command = new PluginCommand((String) spec.get("usage"));
            this.commands.put(name, command);
            ((List<String>) spec.getOrDefault("aliases", List.of())).forEach(alias -> this.commands.put(alias, command));
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final Server getServer() {
        return server;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final Logger getLogger() {
        return logger;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    /** Copies the plugin's config.yml into the data folder when it is not there yet. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        dataFolder.mkdirs();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.copy(in, file.toPath());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** The data folder's config.yml; empty when there is none, so every getter falls back to its default. */
    public FileConfiguration getConfig() {
        if (config == null) {
            Map<String, Object> values = Map.of();
            try (Reader reader = Files.newBufferedReader(new File(dataFolder, "config.yml").toPath())) {
                values = Objects.requireNonNullElse(new Yaml().load(reader), values);
            } catch (IOException absent) {
                // no config.yml: defaults apply
            }
            config = new FileConfiguration(values) {
            };
        }
        return config;
    }
}
