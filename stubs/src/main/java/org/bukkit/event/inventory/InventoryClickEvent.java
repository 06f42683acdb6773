/*
 * Stand-in for Bukkit's InventoryClickEvent: Steve clicks a raw slot of his open view. The
 * inventory is the view's top one, whichever slot was clicked; an empty slot or cursor is AIR,
 * and a click outside the view has no current item.
 */
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event {
    private final Inventory inventory;
    private final Player whoClicked;
    private final int rawSlot;
    private final ItemStack currentItem;
    private final ItemStack cursor;
    private final InventoryAction action;
    private Result result = Result.DEFAULT;

    public InventoryClickEvent(Inventory inventory, Player whoClicked, int rawSlot, ItemStack currentItem, ItemStack cursor, InventoryAction action) {
        this.inventory = inventory;
        this.whoClicked = whoClicked;
        this.rawSlot = rawSlot;
        this.currentItem = currentItem;
        this.cursor = cursor;
        this.action = action;
    }

    public Inventory getInventory() {
        return this.inventory;
    }

    public Player getWhoClicked() {
        return this.whoClicked;
    }

    public int getRawSlot() {
        return this.rawSlot;
    }

    public ItemStack getCurrentItem() {
        return this.currentItem;
    }

    public ItemStack getCursor() {
        return this.cursor;
    }

    public InventoryAction getAction() {
        return this.action;
    }

    public Result getResult() {
        return this.result;
    }

    public void setResult(Result result) {
        this.result = result;
    }
}
