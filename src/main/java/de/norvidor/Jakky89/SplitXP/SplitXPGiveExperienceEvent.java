/*
 * A cancellable Bukkit event that carries the player about to receive experience, the amount, and
 * an untyped source object. Listeners can read the source as a living entity or as a block through
 * type-checking accessors, and can cancel the event through the Cancellable flag.
 */
package de.norvidor.Jakky89.SplitXP;

import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class SplitXPGiveExperienceEvent extends Event implements Cancellable {
    /**
     * Bukkit looks up handlers through the static getHandlerList, and the instance getHandlers
     * must return that same list so listeners registered for this event type receive it.
     */
    private static final HandlerList eventHandlers = new HandlerList();
	protected boolean eventCancelled = false;
	private Player eventPlayer;
	/**
	 * May hold anything, including null; the accessors below narrow it by instanceof, so a source
	 * that is neither a LivingEntity nor a Block makes both getters return null and both willGet
	 * checks return false.
	 */
	private Object eventObject;
	private Integer eventExperience;
    
	public SplitXPGiveExperienceEvent(Player player, Object object, Integer experience) {
		eventPlayer = player;
		eventObject = object;
		eventExperience = experience;
	}
	
	public HandlerList getHandlers() {
		return eventHandlers;
	}
    
	public static HandlerList getHandlerList() {
		return eventHandlers;
	}
    
	public Integer getExperience() {
		return eventExperience;
	}
    
	public LivingEntity getLivingEntity() {
		// Both getters can return null, so callers should check the matching willGet method first
		// or test the result for null.
		if (eventObject != null && eventObject instanceof LivingEntity) {
			return (LivingEntity)eventObject;
		} else {
			return null;
		}
	}
    
	public Block getBlock() {
		if (eventObject != null && eventObject instanceof Block) {
			return (Block)eventObject;
		} else {
			return null;
		}
	}
    
	public Boolean willGetFromLivingEntity() {
		if (eventObject != null && eventObject instanceof LivingEntity) {
			return true;
		} else {
			return false;
		}
	}
    
	public Boolean willGetFromBlock() {
		if (eventObject != null && eventObject instanceof Block) {
			return true;
		} else {
			return false;
		}
	}
    
	public Player getPlayer() {
		return eventPlayer;
	}
    
	public boolean isCancelled() {
		return eventCancelled;
	}
    
	public void setCancelled(boolean cancelled) {
		eventCancelled = cancelled;
	}
}
