/* Stand-in for Bukkit's Action: how a player interacts; Steve only right-clicks his sign. */
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_BLOCK
}
