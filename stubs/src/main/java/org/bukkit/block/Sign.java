/* Stand-in for Bukkit's Sign block state: the four lines of a placed sign. */
package org.bukkit.block;

public class Sign {
    private final String[] lines;

    public Sign(String[] lines) {
        this.lines = lines;
    }

    public String getLine(int index) {
        return this.lines[index];
    }
}
