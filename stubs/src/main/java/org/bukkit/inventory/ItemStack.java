/*
 * Stand-in for Bukkit's ItemStack: material, amount, durability (the damage, 0 is new) and meta.
 * getItemMeta gives a copy (null for AIR) and setItemMeta stores one.
 */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.material.MaterialData;

public class ItemStack {
    private final Material type;
    private int amount;
    private final short durability;
    private ItemMeta meta = new ItemMeta();

    public ItemStack(Material type, int amount) {
        this(type, amount, (short) 0);
    }

    public ItemStack(Material type, int amount, short durability) {
        this.type = type;
        this.amount = amount;
        this.durability = durability;
    }

    public Material getType() {
        return this.type;
    }

    public int getAmount() {
        return this.amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public short getDurability() {
        return this.durability;
    }

    public MaterialData getData() {
        return new MaterialData();
    }

    public ItemMeta getItemMeta() {
        return this.type == Material.AIR ? null : this.meta.clone();
    }

    public void setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? new ItemMeta() : meta.clone();
    }

    /** True only while the meta has a display name or lore. */
    public boolean hasItemMeta() {
        return this.meta.hasDisplayName() || this.meta.hasLore();
    }

    /** Amount, material and damage, then the display name and lore where there are any. */
    @Override
    public String toString() {
        return this.amount + " " + this.type + " " + this.durability + (this.meta.hasDisplayName() ? " name=" + this.meta.getDisplayName() : "") + (this.meta.hasLore() ? " lore=" + this.meta.getLore() : "");
    }
}
