/* Stand-in for Bukkit's Plugin: a loaded plug-in, as the scheduler and Metrics take it. */
package org.bukkit.plugin;

public interface Plugin {
}
