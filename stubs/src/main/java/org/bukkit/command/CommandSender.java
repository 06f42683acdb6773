/* Stand-in for Bukkit's CommandSender: Steve or the server console. */
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String permission);
}
