/*
 * Stand-in for the plug-in stats client (Metrics) that each plug-in jar carried. No stats service
 * is reached here: it sends nothing.
 */
package com.telsatro.plugins.guiseller;

import java.io.IOException;

import org.bukkit.plugin.Plugin;

public class Metrics {

    public Metrics(Plugin plugin) throws IOException {
    }

    /** Starts no reporting; false, as nothing was started. */
    public boolean start() {
        return false;
    }
}
