package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Stand-in for the Bukkit API's living entity: health, a place, and the player who killed it.
 */
public class LivingEntity extends Entity {

	private final double maxHealth;
	private double health;
	private Location location;
	private Player killer;

	public LivingEntity(EntityType type, UUID uniqueId, double maxHealth, Location location) {
		super(type, uniqueId);
		this.maxHealth = maxHealth;
		this.health = maxHealth;
		this.location = location;
	}

	public double getHealth() {
		return health;
	}

	public void setHealth(double health) {
		this.health = health;
	}

	public double getMaxHealth() {
		return maxHealth;
	}

	/**
	 * Takes the damage; at 0 health the entity is dead and the given player is its killer.
	 */
	public void damage(double amount, Player source) {
		health = Math.max(0, health - amount);
		if (health <= 0) {
			killer = source;
		}
	}

	public Player getKiller() {
		return killer;
	}

	public boolean isDead() {
		return health <= 0;
	}

	public boolean isValid() {
		// Only death counts here; Bukkit also counts a removed entity invalid.
		return !isDead();
	}

	public Location getLocation() {
		return location;
	}

	public World getWorld() {
		return location.getWorld();
	}

	public void teleport(Location location) {
		this.location = location;
	}
}
