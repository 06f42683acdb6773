/* Stand-in for Bukkit's SignChangeEvent: fired when Steve places a sign with its lines. */
package org.bukkit.event.block;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class SignChangeEvent extends Event {
    private final Player player;
    private final String[] lines;

    public SignChangeEvent(Player player, String[] lines) {
        this.player = player;
        this.lines = lines;
    }

    public Player getPlayer() {
        return this.player;
    }

    public String[] getLines() {
        return this.lines;
    }

    public void setLine(int index, String line) {
        this.lines[index] = line;
    }
}
