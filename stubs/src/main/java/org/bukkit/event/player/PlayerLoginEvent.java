package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Stand-in for the Bukkit API's event of a player logging in.
 */
public class PlayerLoginEvent extends PlayerEvent {

	/**
	 * Bukkit's can also disallow the login.
	 */
	public PlayerLoginEvent(Player player) {
		super(player);
	}
}
