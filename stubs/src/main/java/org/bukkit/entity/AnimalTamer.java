package org.bukkit.entity;

/**
 * Stand-in for the Bukkit API's animal tamer: the owner of a tamed mob, the player while he is
 * online, else only the record of an offline player, which is no living entity.
 */
public interface AnimalTamer {
}
