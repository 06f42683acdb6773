/* Stand-in for Bukkit's static Bukkit class: hands on to the one running stand-in server. */
package org.bukkit;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    /** A chest inventory of the given size, title and owner. */
    public static Inventory createInventory(Player owner, int size, String title) {
        return new Inventory(InventoryType.CHEST, owner, size, title);
    }
}
