/* The stand-in server's economy: Vault's Economy with balances kept in memory by player name. */
package standin;

import java.util.HashMap;
import java.util.Map;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.entity.Player;

/**
 * Keeps balances by player name; Vault's real Economy has many more methods and returns
 * EconomyResponse from deposits, not boolean.
 */
public class MemoryEconomy implements Economy {
    private final Map<String, Double> balances = new HashMap<String, Double>();

    @Override
    public boolean hasAccount(Player player) {
        return this.hasAccount(player.getName());
    }

    @Override
    public boolean hasAccount(String playerName) {
        return this.balances.containsKey(playerName);
    }

    @Override
    public boolean createPlayerAccount(Player player) {
        return this.createPlayerAccount(player.getName());
    }

    @Override
    public boolean createPlayerAccount(String playerName) {
        return this.balances.putIfAbsent(playerName, 0.0) == null;
    }

    @Override
    public boolean depositPlayer(Player player, double amount) {
        return this.depositPlayer(player.getName(), amount);
    }

    @Override
    public boolean depositPlayer(String playerName, double amount) {
        return this.balances.computeIfPresent(playerName, (name, balance) -> balance + amount) != null;
    }

    @Override
    public double getBalance(String playerName) {
        return this.balances.getOrDefault(playerName, 0.0);
    }
}
