// Stand-in for Vault's economy: keeps each player's balance, in memory.
package net.milkbowl.vault.economy;

import java.util.HashMap;
import java.util.Map;

public class Economy {
	private final Map<String, Double> balances = new HashMap<>();

	public void depositPlayer(String name, double amount) {
		balances.merge(name, amount, Double::sum);
	}

	public double getBalance(String name) {
		return balances.getOrDefault(name, 0.0);
	}
}
