/*
 * The ID comes from the name alone; an offline-mode Bukkit server hashes "OfflinePlayer:" followed
 * by the name.
 */
package org.bukkit.entity;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

/**
 * Stand-in for the Bukkit API's player: 20 health, experience and levels, a game mode and an
 * inventory. Every message he gets is printed as "NAME <- text".
 */
public class Player extends LivingEntity implements CommandSender, AnimalTamer {

	private final Server server;
	private final String name;
	private final PrintStream out;
	private final PlayerInventory inventory = new PlayerInventory();
	private boolean op;
	private GameMode gameMode = GameMode.SURVIVAL;
	private int totalExperience;
	private int level;
	// Points gathered towards the next level
	private int levelProgress;

	public Player(Server server, String name, Location location, PrintStream out) {
		super(EntityType.PLAYER, UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), 20, location);
		this.server = server;
		this.name = name;
		this.out = out;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return name;
	}

	public boolean isOnline() {
		return server.getPlayerExact(name) == this;
	}

	@Override
	public boolean isOp() {
		return op;
	}

	public void setOp(boolean op) {
		this.op = op;
	}

	@Override
	public void sendMessage(String message) {
		// Colour codes are stripped and the text is printed; Bukkit delivers the message, colours
		// included, to the player's client.
		out.println(name + " <- " + ChatColor.stripColor(message));
	}

	public void giveExp(int amount) {
		totalExperience += amount;
		levelProgress += amount;
		while (levelProgress >= pointsToNextLevel()) {
			levelProgress -= pointsToNextLevel();
			level++;
		}
	}

	// A level takes 7 points, and more for each level above
	private int pointsToNextLevel() {
		return level < 16 ? 2 * level + 7 : level < 31 ? 5 * level - 38 : 9 * level - 158;
	}

	public int getTotalExperience() {
		return totalExperience;
	}

	public void setTotalExperience(int totalExperience) {
		this.totalExperience = totalExperience;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public GameMode getGameMode() {
		return gameMode;
	}

	public void setGameMode(GameMode gameMode) {
		this.gameMode = gameMode;
	}

	public PlayerInventory getInventory() {
		return inventory;
	}
}
