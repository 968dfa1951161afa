/*
 * Bukkit event carrying one player and a cancelled flag that listeners can set and the code firing
 * it can read back afterwards.
 */
package de.norvidor.Jakky89.SplitXP;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class SplitXPPenalizeEvent extends Event implements Cancellable {
	/**
	 * One list shared by every instance; Bukkit looks it up through the static getHandlerList, so
	 * both getters must return it.
	 */
	private static final HandlerList eventHandlers = new HandlerList();
	/**
	 * Starts false, so the event counts as not cancelled unless a listener sets it.
	 */
	protected boolean eventCancelled = false;
	
	private Player eventPlayer;
	
	// Event constructor
		public SplitXPPenalizeEvent(Player player) {
			eventPlayer = player;
		}
	
	// Event handler functions
	@Override
	public HandlerList getHandlers() {
		return eventHandlers;
	}
	
	
	public static HandlerList getHandlerList() {
		return eventHandlers;
	}
	
	// Event specific functions
	public Player getPlayer() {
		return eventPlayer;
	}
	
	// Cancellable functions
	@Override
	public boolean isCancelled() {
		return eventCancelled;
	}
	
	
	@Override
	public void setCancelled(boolean cancelled) {
		eventCancelled = cancelled;
	}
}
