package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

/**
 * Stand-in for the Bukkit API's tameable mob: a living entity tamed by a player.
 */
public class Tameable extends LivingEntity {

	private final Player owner;

	public Tameable(EntityType type, double maxHealth, Location location, Player owner) {
		super(type, UUID.randomUUID(), maxHealth, location);
		this.owner = owner;
	}

	public AnimalTamer getOwner() {
		// Bukkit gives an OfflinePlayer instead.
		return owner.isOnline() ? owner : new AnimalTamer() {
		};
	}
}
