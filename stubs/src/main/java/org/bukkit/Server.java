package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in for the Bukkit API's server: its worlds, online players, plugin manager and scheduler.
 * The stand-in server (standin.ConsoleServer) fills and drives it.
 */
public class Server {

	protected final List<World> worlds = new ArrayList<World>();
	// Online players by name, read by the plugin's asynchronous task too
	protected final Map<String, Player> players = new ConcurrentSkipListMap<String, Player>();
	protected final PluginManager pluginManager = new PluginManager();
	protected final BukkitScheduler scheduler = new BukkitScheduler();

	/**
	 * The live list, unlike Bukkit servers, which return a copy.
	 */
	public List<World> getWorlds() {
		return worlds;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public Player getPlayerExact(String name) {
		return players.get(name);
	}

	public Player[] getOnlinePlayers() {
		return players.values().toArray(new Player[0]);
	}

	public void broadcastMessage(String message) {
		for (Player player : getOnlinePlayers()) {
			player.sendMessage(message);
		}
	}
}
