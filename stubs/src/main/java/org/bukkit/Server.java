/* Stand-in for Bukkit's Server: what a plug-in reaches through getServer(). */
package org.bukkit;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Bukkit's Server is an interface; here it is a class that only hands back the parts given to its
 * constructor.
 */
public class Server {
    private final PluginManager pluginManager;
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler;
    private final CommandSender console;

    public Server(PluginManager pluginManager, BukkitScheduler scheduler, CommandSender console) {
        this.pluginManager = pluginManager;
        this.scheduler = scheduler;
        this.console = console;
    }

    public PluginManager getPluginManager() {
        return this.pluginManager;
    }

    public ServicesManager getServicesManager() {
        return this.servicesManager;
    }

    public BukkitScheduler getScheduler() {
        return this.scheduler;
    }

    public CommandSender getConsoleSender() {
        return this.console;
    }
}
