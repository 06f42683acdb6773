/* Stand-in for Bukkit's ItemMeta: a stack's display name and lore. */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

/**
 * Bukkit's ItemMeta is an interface; this class holds the name and lore itself.
 */
public class ItemMeta {
    private String displayName;
    private List<String> lore;

    public boolean hasDisplayName() {
        return this.displayName != null && !this.displayName.isEmpty();
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean hasLore() {
        return this.lore != null && !this.lore.isEmpty();
    }

    public List<String> getLore() {
        return this.lore == null ? null : new ArrayList<String>(this.lore);
    }

    /** null removes the lore. */
    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<String>(lore);
    }

    @Override
    public ItemMeta clone() {
        ItemMeta copy = new ItemMeta();
        copy.displayName = this.displayName;
        copy.setLore(this.lore);
        return copy;
    }
}
