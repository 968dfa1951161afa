package org.bukkit.entity;

/**
 * Stand-in for the Bukkit API's arrow.
 */
public class Arrow extends Projectile {

	public Arrow(LivingEntity shooter) {
		super(EntityType.ARROW, shooter);
	}
}
