package org.bukkit.entity;

/**
 * Stand-in for the Bukkit API's thrown potion.
 */
public class ThrownPotion extends Projectile {

	public ThrownPotion(LivingEntity shooter) {
		super(EntityType.SPLASH_POTION, shooter);
	}
}
