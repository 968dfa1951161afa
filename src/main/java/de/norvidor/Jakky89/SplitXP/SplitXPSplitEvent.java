package de.norvidor.Jakky89.SplitXP;

import java.util.HashMap;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Custom Bukkit event raised around splitting a killed entity's experience among players.
 * Listeners can cancel it.
 */
public class SplitXPSplitEvent extends Event implements Cancellable {

	/**
	 * Default event related class stuff
	 */
	private static final HandlerList eventHandlers = new HandlerList();
	/**
	 * Starts uncancelled; a listener must call setCancelled(true) to stop the split.
	 */
	protected boolean eventCancelled = false;

	/**
	 * Event specific class attributes
	 */
	private LivingEntity eventLivingEntity;
	private Integer eventExperience;
	/**
	 * Holds the map passed to the constructor as the per-player damage.
	 */
	private HashMap<Player, Double> eventPlayerDamages;

	/**
	 * Constructor of SplitXPSplitEvent Event
	 * 
	 * @param livingEntity
	 *            Related LivingEntity
	 * @param experience
	 *            Experience points to split
	 * @param playerDamages
	 *            All players damages dealt to the livingEntity
	 */
	public SplitXPSplitEvent(LivingEntity livingEntity, Integer experience,
			HashMap<Player, Double> playerDamages) {
		this.eventLivingEntity = livingEntity;
		this.eventExperience = experience;
		// The map is stored by reference, so changes a listener makes through the getter reach the
		// caller's map.
		this.eventPlayerDamages = playerDamages;
	}

	/**
	 * Bukkit needs both this instance method and the static getHandlerList below to return the
	 * same shared list for event registration to work.
	 */
	@Override
	public HandlerList getHandlers() {
		return eventHandlers;
	}

	public static HandlerList getHandlerList() {
		return eventHandlers;
	}

	/**
	 * @return Related living entity.
	 */
	public LivingEntity getLivingEntity() {
		return eventLivingEntity;
	}

	/**
	 * @return Experience points to split.
	 */
	public Integer getExperience() {
		return eventExperience;
	}

	/**
	 * @return All players damages dealt to the livingEntity.
	 */
	public HashMap<Player, Double> getPlayersExperiencePoints() {
		return eventPlayerDamages;
	}

	@Override
	public boolean isCancelled() {
		return eventCancelled;
	}

	@Override
	public void setCancelled(boolean cancelled) {
		this.eventCancelled = cancelled;
	}

}
