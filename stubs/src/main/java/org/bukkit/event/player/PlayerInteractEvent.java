/* Stand-in for Bukkit's PlayerInteractEvent: Steve clicks a block. */
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;

public class PlayerInteractEvent extends Event {
    private final Player player;
    private final Action action;
    private final Block block;
    private boolean cancelled;

    public PlayerInteractEvent(Player player, Action action, Block block) {
        this.player = player;
        this.action = action;
        this.block = block;
    }

    public Player getPlayer() {
        return this.player;
    }

    public Action getAction() {
        return this.action;
    }

    public boolean hasBlock() {
        return this.block != null;
    }

    public Block getClickedBlock() {
        return this.block;
    }

    /**
     * The flag is only stored here, while Bukkit's setCancelled also denies use of the clicked
     * block and of the item in hand.
     */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
