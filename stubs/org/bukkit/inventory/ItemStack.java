// Stand-in for the Bukkit API: an amount of the item of one id.
package org.bukkit.inventory;

public class ItemStack {
	final int type;
	final int amount;

	public ItemStack(int type, int amount) {
		this.type = type;
		this.amount = amount;
	}
}
