/*
 * Stand-in for Bukkit's Player: the one player of the stand-in server, with his permissions, his
 * 36-slot inventory, the view he has open and the stack on his cursor. What he is sent prints as
 * "[name] text".
 */
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class Player implements CommandSender {
    private final String name;
    private final PrintStream out;
    private final World world;
    private final Inventory inventory;
    private final Set<String> permissions = new HashSet<String>();
    private boolean op = true;
    private Inventory openInventory;
    private ItemStack cursor;

    public Player(String name, PrintStream out, World world) {
        this.name = name;
        this.out = out;
        this.world = world;
        this.inventory = new Inventory(InventoryType.PLAYER, this, 36, "container.inventory");
    }

    public String getName() {
        return this.name;
    }

    @Override
    public void sendMessage(String message) {
        this.out.println("[" + this.name + "] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return this.op || this.permissions.contains(permission);
    }

    /** op: every permission; deop: none, until nodes are given again. */
    public void setOp(boolean op) {
        this.op = op;
        this.permissions.clear();
    }

    public void addPermission(String permission) {
        this.permissions.add(permission);
    }

    public Inventory getInventory() {
        return this.inventory;
    }

    public World getWorld() {
        return this.world;
    }

    public Location getLocation() {
        return new Location();
    }

    /** The client redraw: the stand-in has no client, so the inventory is already up to date. */
    public void updateInventory() {
    }

    public void openInventory(Inventory inventory) {
        this.openInventory = inventory;
    }

    /** The top inventory of the open view, or null. */
    public Inventory getOpenInventory() {
        return this.openInventory;
    }

    public ItemStack getCursor() {
        return this.cursor;
    }

    public void setCursor(ItemStack cursor) {
        this.cursor = cursor;
    }
}
