package org.bukkit.event;

/**
 * Stand-in for the Bukkit API's handler list, which events create and return.
 */
public class HandlerList {
}
