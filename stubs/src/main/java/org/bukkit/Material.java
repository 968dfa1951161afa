package org.bukkit;

/**
 * Stand-in for the Bukkit API's materials: the blocks a player may mine on the stand-in server.
 */
public enum Material {
	STONE, COAL_ORE, IRON_ORE, GOLD_ORE, DIAMOND_ORE, EMERALD_ORE, LAPIS_ORE, REDSTONE_ORE, NETHER_QUARTZ_ORE, SPAWNER
}
