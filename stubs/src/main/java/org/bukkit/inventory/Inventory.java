/*
 * Stand-in for Bukkit's Inventory: numbered slots, null where empty. addItem puts each stack into
 * the first empty slot without merging; iteration and getContents give the stored stacks.
 */
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.Iterator;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;

public class Inventory implements Iterable<ItemStack> {
    private final InventoryType type;
    private final Player holder;
    private final String name;
    private final ItemStack[] slots;

    public Inventory(InventoryType type, Player holder, int size, String name) {
        this.type = type;
        this.holder = holder;
        this.name = name;
        this.slots = new ItemStack[size];
    }

    public InventoryType getType() {
        return this.type;
    }

    public Player getHolder() {
        return this.holder;
    }

    public String getName() {
        return this.name;
    }

    public ItemStack getItem(int slot) {
        return this.slots[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        this.slots[slot] = stack;
    }

    /** The first empty slot, or -1 when every slot holds a stack. */
    public int firstEmpty() {
        return Arrays.asList(this.slots).indexOf(null);
    }

    /** Puts each stack into the first empty slot; a stack that finds none is left out. */
    public void addItem(ItemStack... stacks) {
        for (ItemStack stack : stacks) {
            int slot = this.firstEmpty();
            if (slot >= 0) {
                this.slots[slot] = stack;
            }
        }
    }

    public ItemStack[] getContents() {
        return this.slots.clone();
    }

    @Override
    public Iterator<ItemStack> iterator() {
        return Arrays.asList(this.slots).iterator();
    }
}
