// Stand-in for the Bukkit API: a player's inventory, the amount held of each item id.
package org.bukkit.inventory;

import java.util.Map;
import java.util.TreeMap;

public class PlayerInventory {
	public final Map<Integer, Integer> items = new TreeMap<>();

	public void addItem(ItemStack stack) {
		items.merge(stack.type, stack.amount, Integer::sum);
	}
}
