/* Stand-in for Bukkit's ChatColor: the colours the plug-ins name, shown as section-sign codes. */
package org.bukkit;

public enum ChatColor {
    AQUA('b'), BLUE('9'), GOLD('6'), GREEN('a'), RED('c'), YELLOW('e');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + this.code;
    }

    /** Turns altChar followed by a colour or format code (0-9, a-f, k-o, r) into a section-sign code. */
    public static String translateAlternateColorCodes(char altChar, String text) {
        return text.replaceAll("\\Q" + altChar + "\\E([0-9a-fk-orA-FK-OR])", "\u00a7$1");
    }

    public static String stripColor(String text) {
        return text == null ? null : text.replaceAll("(?i)\u00a7[0-9a-fk-or]", "");
    }
}
