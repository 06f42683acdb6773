/*
 * Stand-in for Bukkit's JavaPlugin. The stand-in server creates the main class, hands it its
 * server, description, data folder plugins/<name>/ and the loader of its jar through init, then
 * enables it. getConfig() is plugins/<name>/config.yml with the jar's config.yml as its defaults.
 * Log lines print as "[name] text", with the level when it is not INFO.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private URLClassLoader loader;
    private final Logger logger = Logger.getAnonymousLogger();
    private FileConfiguration config;
    private boolean enabled;

    public final void init(Server server, PluginDescriptionFile description, File dataFolder, URLClassLoader loader, final PrintStream out) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.loader = loader;
        final String name = description.getName();
        this.logger.setUseParentHandlers(false);
        this.logger.addHandler(new Handler() {

            @Override
            public void publish(LogRecord record) {
                out.println("[" + name + "] " + (record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ") + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public Server getServer() {
        return this.server;
    }

    public PluginDescriptionFile getDescription() {
        return this.description;
    }

    public File getDataFolder() {
        return this.dataFolder;
    }

    public Logger getLogger() {
        return this.logger;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /** Enables or disables the plug-in, calling onEnable or onDisable when the state changes. */
    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                this.onEnable();
            } else {
                this.onDisable();
            }
        }
    }

    public FileConfiguration getConfig() {
        if (this.config == null) {
            this.reloadConfig();
        }
        return this.config;
    }

    public void reloadConfig() {
        this.config = new YamlConfiguration();
        File file = new File(this.dataFolder, "config.yml");
        // An IOException from the data folder's file also skips setting the defaults, unlike
        // Bukkit, which logs a file that fails to load and still sets the jar's config.yml as its
        // defaults.
        try {
            if (file.exists()) {
                this.config.load(file);
            }
            // findResource searches only the jar's own URLs, not the parent loaders that Bukkit's
            // class-loader lookup also asks.
            URL resource = this.loader.findResource("config.yml");
            if (resource != null) {
                YamlConfiguration defaults = new YamlConfiguration();
                try (Reader reader = new InputStreamReader(resource.openStream(), StandardCharsets.UTF_8)) {
                    defaults.load(reader);
                }
                this.config.setDefaults(defaults);
            }
        } catch (IOException e) {
            this.logger.severe("Cannot load " + file + ": " + e);
        }
    }

    public void saveConfig() {
        File file = new File(this.dataFolder, "config.yml");
        try {
            this.getConfig().save(file);
        } catch (IOException e) {
            this.logger.severe("Could not save config to " + file + ": " + e);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(this.dataFolder, "config.yml").exists()) {
            this.saveResource("config.yml", false);
        }
    }

    /** Copies a file of the jar into the data folder; an existing one only when replace is true. */
    public void saveResource(String name, boolean replace) {
        URL resource = this.loader.findResource(name);
        if (resource == null) {
            throw new IllegalArgumentException("The embedded resource '" + name + "' cannot be found");
        }
        File file = new File(this.dataFolder, name);
        if (file.exists() && !replace) {
            this.logger.warning("Could not save " + name + " to " + file + " because " + name + " already exists.");
            return;
        }
        file.getParentFile().mkdirs();
        try (InputStream in = resource.openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            this.logger.severe("Could not save " + name + " to " + file + ": " + e);
        }
    }
}
