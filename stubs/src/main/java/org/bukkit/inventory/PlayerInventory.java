package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Bukkit API's player inventory: 36 slots holding counted items.
 */
public class PlayerInventory {

	private final Map<String, Integer> items = new LinkedHashMap<String, Integer>();

	public int getSize() {
		return 36;
	}

	public void clear() {
		items.clear();
	}

	/**
	 * Amounts add up past the 36 slots; Bukkit's addItem returns whatever does not fit.
	 */
	public void addItem(String item, int amount) {
		Integer held = items.get(item);
		items.put(item, held == null ? amount : held + amount);
	}

	public int getItemCount() {
		int count = 0;
		for (int amount : items.values()) {
			count += amount;
		}
		return count;
	}
}
