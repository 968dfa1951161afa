package org.bukkit.event;

/**
 * Stand-in for the Bukkit API's event priorities, in the order handlers are called.
 */
public enum EventPriority {
	LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
