/* Stand-in for Bukkit's Block: the one sign block Steve can place and right-click. */
package org.bukkit.block;

import org.bukkit.Material;

public class Block {
    private final Material type;
    private final Sign state;

    public Block(Material type, Sign state) {
        this.type = type;
        this.state = state;
    }

    public Material getType() {
        return this.type;
    }

    public Sign getState() {
        return this.state;
    }
}
