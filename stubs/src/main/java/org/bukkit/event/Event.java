package org.bukkit.event;

/**
 * Stand-in for the Bukkit API's event. The stand-in plugin manager finds handlers by the event's
 * class, so the handler list is only returned.
 */
public abstract class Event {

	public HandlerList getHandlers() {
		// Always null here; Bukkit events return a HandlerList.
		return null;
	}
}
