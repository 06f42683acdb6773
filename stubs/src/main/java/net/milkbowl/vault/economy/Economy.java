/*
 * Stand-in for Vault's Economy service: player accounts and deposits, by player or by name.
 * The stand-in server registers an in-memory one unless told --no-economy.
 */
package net.milkbowl.vault.economy;

import org.bukkit.entity.Player;

public interface Economy {
    boolean hasAccount(Player player);

    boolean hasAccount(String playerName);

    boolean createPlayerAccount(Player player);

    boolean createPlayerAccount(String playerName);

    /** Adds to an existing account; returns false where there is none. */
    boolean depositPlayer(Player player, double amount);

    boolean depositPlayer(String playerName, double amount);

    double getBalance(String playerName);
}
