// Stand-in for Vault's item table: the material names of a few item ids.
package net.milkbowl.vault.item;

import java.util.Map;

public class Items {
	private static final Map<Integer, String> NAMES = Map.of(1, "STONE", 4, "COBBLESTONE", 54, "CHEST", 57, "DIAMOND_BLOCK",
			264, "DIAMOND", 265, "IRON_INGOT", 266, "GOLD_INGOT");

	public static ItemInfo itemById(int id) {
		return NAMES.containsKey(id) ? new ItemInfo(NAMES.get(id)) : null;
	}

	public static class ItemInfo {
		private final String name;

		ItemInfo(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}
}
