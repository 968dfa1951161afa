package org.bukkit.entity;

import java.util.UUID;

/**
 * Stand-in for the Bukkit API's projectile: an entity shot by another.
 */
public class Projectile extends Entity {

	private final LivingEntity shooter;

	public Projectile(EntityType type, LivingEntity shooter) {
		super(type, UUID.randomUUID());
		this.shooter = shooter;
	}

	public LivingEntity getShooter() {
		return shooter;
	}
}
