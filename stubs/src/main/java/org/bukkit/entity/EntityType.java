package org.bukkit.entity;

/**
 * Stand-in for the Bukkit API's entity types: players, the mobs the stand-in server spawns and
 * the projectiles it shoots.
 */
public enum EntityType {
	PLAYER, ZOMBIE, SKELETON, CREEPER, SPIDER, ENDERMAN, BLAZE, COW, PIG, SHEEP, WOLF, OCELOT, ARROW, SNOWBALL, SPLASH_POTION
}
