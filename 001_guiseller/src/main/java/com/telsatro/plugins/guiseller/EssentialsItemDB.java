package com.telsatro.plugins.guiseller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The item database: the aliases of each material and data value, read from items.csv in the
 * plugin's data folder. Each line is "alias,id,data" with the old numeric item id, and lines
 * starting with '#' are comments. An item's first alias is its name.
 */
public class EssentialsItemDB {

    private final JavaPlugin plugin;
    private final Map<String, ItemStack> items = new HashMap<String, ItemStack>();
    // Aliases in file order under "MATERIAL:data"
    private final Map<String, List<String>> aliases = new HashMap<String, List<String>>();

    public EssentialsItemDB(final JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void reloadConfig() {
        this.items.clear();
        this.aliases.clear();
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(this.plugin.getDataFolder(), "items.csv")))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // Comments, blank and malformed lines are skipped.
                if (!line.matches("\\s*[^#,\\s][^,]*,\\s*\\d+\\s*(,\\s*\\d+\\s*)?")) {
                    continue;
                }
                final String[] parts = line.split(",");
                final Material material = Material.getMaterial(Integer.parseInt(parts[1].trim()));
                if (material == null) {
                    continue;
                }
                final short data = parts.length > 2 ? Short.parseShort(parts[2].trim()) : 0;
                final String alias = parts[0].trim().toLowerCase();
                this.items.put(alias, new ItemStack(material, 1, data));
                final String key = material + ":" + data;
                if (!this.aliases.containsKey(key)) {
                    this.aliases.put(key, new ArrayList<String>());
                }
                this.aliases.get(key).add(alias);
            }
        } catch (IOException e) {
            this.plugin.getLogger().warning("Could not read items.csv! " + e);
        }
    }

    /** A stack of one for the alias, or null for an alias not in the database. */
    public ItemStack get(final String name) {
        return this.get(name, 1);
    }

    public ItemStack get(final String name, final int amount) {
        final ItemStack item = this.items.get(name.toLowerCase());
        return item == null ? null : new ItemStack(item.getType(), amount, item.getDurability());
    }

    /** The first alias of the stack, or null. */
    public String name(final ItemStack item) {
        final List<String> names = this.aliasesOf(item);
        return names == null ? null : names.get(0);
    }

    /** Every alias of the stack, comma-separated, or null. */
    public String names(final ItemStack item) {
        final List<String> names = this.aliasesOf(item);
        return names == null ? null : String.join(", ", names);
    }

    // A damage value with no line of its own, such as a used tool's, is named by the data-0 line.
    private List<String> aliasesOf(final ItemStack item) {
        final List<String> names = this.aliases.get(item.getType() + ":" + item.getDurability());
        return names != null ? names : this.aliases.get(item.getType() + ":0");
    }
}
