/* Stand-in for Bukkit's World: dropping an item prints it, as the stand-in server has no ground. */
package org.bukkit;

import java.io.PrintStream;

import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class World {
    private final PrintStream out;

    public World(PrintStream out) {
        this.out = out;
    }

    public Item dropItem(Location location, ItemStack stack) {
        this.out.println("Dropped: " + stack);
        return new Item(stack);
    }
}
