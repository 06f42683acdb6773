/* Stand-in for Bukkit's InventoryAction: what a click does with the slot and the cursor. */
package org.bukkit.event.inventory;

public enum InventoryAction {
    NOTHING, PICKUP_ALL, PLACE_ALL, SWAP_WITH_CURSOR, DROP_ALL_CURSOR
}
