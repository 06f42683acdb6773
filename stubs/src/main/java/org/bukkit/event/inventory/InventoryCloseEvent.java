/* Stand-in for Bukkit's InventoryCloseEvent: Steve closes his open view. */
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

public class InventoryCloseEvent extends Event {
    private final Inventory inventory;
    private final Player player;

    public InventoryCloseEvent(Inventory inventory, Player player) {
        this.inventory = inventory;
        this.player = player;
    }

    public Inventory getInventory() {
        return this.inventory;
    }

    /**
     * Bukkit returns a HumanEntity here, not a Player.
     */
    public Player getPlayer() {
        return this.player;
    }
}
