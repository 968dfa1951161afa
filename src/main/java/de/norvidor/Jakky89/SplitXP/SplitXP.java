package de.norvidor.Jakky89.SplitXP;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point and shared state. All maps and references are static, set in onEnable, and
 * null before it runs. The periodic task and the cleanup thread use the maps beside the server's
 * thread, so each method that touches them is synchronized on this class.
 */
public class SplitXP extends JavaPlugin implements CommandExecutor {
	
	private static SplitXP plugin;
	private static Server server;
	private static Logger log;
	private static PluginDescriptionFile descr;
	/**
	 * Dirty flag for entityDamages, checked by the periodic task to decide whether to save.
	 */
	private static Boolean entityDamagesMapModified;
	private static SplitXPCleanUpEntityDamagesThread cleanUpEntityDamagesThread;
	private static HashMap<UUID, HashMap<String, Double>> entityDamages; // UUID entity, String playername, Double damage
	/**
	 * Timestamps are System.currentTimeMillis() values of each player's latest recorded hit.
	 */
	private static HashMap<String, Long> lastPlayerHits; // String playername, timestamp
	/**
	 * Number of scheduler runs left before the next toggle hint is sent to the player.
	 */
	private static HashMap<String, Integer> hintCountdowns;
	
	/**
	 * Null or empty names are ignored. Adding a player who is already counted resets his count to
	 * 2.
	 */
	public static synchronized void addPlayerToHintCountdowns(String playerName)
	{
		// Player is not null and not empty?
		if (playerName != null && ! playerName.isEmpty()) {
			// HashMap exist?
			if (hintCountdowns != null) {
				// Add player to map
				hintCountdowns.put(playerName, 2);
			}
		}
	}
	
	public static synchronized void removePlayerFromHintCountdowns(String playerName)
	{
		// Player is not null?
		if (playerName != null) {
			// HashMap exist?
			if (hintCountdowns != null) {
				// Remove player from map
				hintCountdowns.remove(playerName);
			}
		}
	}
	
	/**
	 * A null result keeps the current in-memory map. The dirty flag is cleared only when a map was
	 * actually loaded.
	 */
	public static void loadEntityDamages() {
		try {
			// Start time measurement
			long startTime = System.currentTimeMillis();
			// Load entity->playername->damage mappings from data file to memory
			HashMap<UUID, HashMap<String, Double>> tmpDamages = SplitXPStorage.loadEntityDamages();
			// Anything was loaded?
			if (tmpDamages != null) {
				// Unmark map as modified 'cause we just loaded it from file
				entityDamagesMapModified = false;
				// Replace entity damages map with the loaded one
				entityDamages = tmpDamages;
				// Logging
				SplitXPMessages.doLog(Level.INFO, String.valueOf(entityDamages.size()) + " entity-player-damage-mappings successfully loaded from map file in " + String.valueOf(System.currentTimeMillis() - startTime) + " milliseconds!");
			}
		} catch (Exception e) {
			SplitXPMessages.doLog(Level.WARNING, "Entity player damage mappings could not be loaded from map file: " + e.getMessage());
		}		
	}
	
	public static synchronized void saveEntityDamages() {
		try {
			// Start time measurement
			long startTime = System.currentTimeMillis();
			// Save mappings array to data file
			if (SplitXPStorage.saveEntityDamages(entityDamages)) {
				// Unmark map as modified
				entityDamagesMapModified = false;
			}
			// Logging
			SplitXPMessages.doLog(Level.INFO, String.valueOf(entityDamages.size()) + " entity player damage mappings successfully saved to map file in " + String.valueOf(System.currentTimeMillis() - startTime) + " milliseconds!");
		} catch (Exception e) {
			SplitXPMessages.doLog(Level.WARNING, "Entity player damage mappings could not be saved to map file: " + e.getMessage());
		}
	}
	
	public static synchronized void startEdCleanUpThread() {
		// A new cleanup thread object is built only when none exists or the last one has ended, so
		// calls made while one is running do nothing. It gets the live key set view of
		// entityDamages, not a copy.
		if (cleanUpEntityDamagesThread == null || cleanUpEntityDamagesThread.getState().equals(Thread.State.TERMINATED) || ! cleanUpEntityDamagesThread.isAlive()) {
			cleanUpEntityDamagesThread = new SplitXPCleanUpEntityDamagesThread(server.getWorlds(), entityDamages.keySet());					
		} 
	}
	
	@Override
	public void onEnable() {
		try {
			log = Logger.getLogger("Minecraft");
			descr = this.getDescription();
			SplitXPMessages.doLog(Level.INFO, "Loading " + descr.getName() + " v" + descr.getVersion() + " by ExampleDev (http://plugins.example) ...");
			plugin = this;
			server = this.getServer();
			// The maps are created before the helper classes are built and data is loaded, so
			// those steps and later events find non-null maps.
			entityDamages = new HashMap<UUID, HashMap<String, Double>>();
			lastPlayerHits = new HashMap<String, Long>();
			hintCountdowns = new HashMap<String, Integer>();
			entityDamagesMapModified = false;
			// Init classes
			new SplitXPMessages();
			new SplitXPConfig();						
			new SplitXPListener();
			new SplitXPStorage();
			// Load entity->playername->damage mappings from data file to memory
			loadEntityDamages();
			// Load players' damage message states
			SplitXPConfig.loadPlayersDamageMessageStates();
			// Register scheduler
			if (server != null) {
				// This task runs off the server's main thread every 1200 ticks after a 200 tick
				// delay. It walks and changes the same static maps the event handlers use, so it
				// holds the same lock.
				server.getScheduler().runTaskTimerAsynchronously(plugin, new Runnable() {
					@Override
					public void run() {
						// Just for scheduler debugging
						if (SplitXPConfig.debugEnabled()) {
							SplitXPMessages.doDebug("Scheduler task started.");
						}
						synchronized (SplitXP.class) {
							try {
								// HashMap with countdowns for the toggle battle damage messages hint not empty?
								if (! hintCountdowns.isEmpty()) {
									Iterator<Entry<String, Integer>> hintCountdownsIterator = hintCountdowns.entrySet().iterator();
									while (hintCountdownsIterator.hasNext()) {
										Entry<String, Integer> hintCountdownEntry = hintCountdownsIterator.next();
										Player player = server.getPlayerExact(hintCountdownEntry.getKey());
										// Entries for players who are gone are removed through the
										// iterator; removing through the map while iterating would
										// throw ConcurrentModificationException.
										if (player != null && player.isOnline()) {				//  For the period between initialization to toggling the 'battle damage messages' the player must be currently online
											Integer hintCounter = hintCountdownEntry.getValue();	//  Get countdown for this player
											// Is countdown integer?
											if (hintCounter != null) {
												// Is threshold higher than zero?
												if (hintCounter > 0) {
													// Starting from 2 (see addPlayerToHintCountdowns),
													// the hint is first sent on the third run after the
													// player was added. After that it is sent every
													// toggleHintMessageInterval()+1 runs.
													hintCounter--;
													hintCountdownEntry.setValue(hintCounter);
												} else { // Countdown has gone to zero
													// Reset countdown and display message to player
													hintCountdownEntry.setValue(SplitXPConfig.toggleHintMessageInterval());
													SplitXPMessages.sendMessage(player, SplitXPMessages.msgBattleDamageMessagesToggleHint());
												}
											} else { // No count present
												hintCountdownEntry.setValue(SplitXPConfig.toggleHintMessageInterval());
											}
										} else { // Player is not online anymore
											hintCountdownsIterator.remove();									
										}
									}
								}
								// Save map when modified
								if (entityDamagesMapModified) {
									saveEntityDamages();
								}
								// Cleanup only enabled if min entries are greater than zero
								if (SplitXPConfig.cleanUpTaskMinEntries() > 0) {
									// Cleanup entity damage cache if limit is reached
									if (entityDamages.size() > SplitXPConfig.cleanUpTaskMinEntries()) {
										startEdCleanUpThread();
									}
									// Cleanup last player hits cache if limit is reached
									if (lastPlayerHits.size() > SplitXPConfig.cleanUpTaskMinEntries()) {
										cleanUpLastPlayerHits();
									}
								}								
							} catch (Exception e) {
								SplitXPMessages.doLog(Level.WARNING, "Scheduler task couldn't be executed: " + e.getMessage());
							}
						}
					}
				}, 200L, 1200L); // First after 10 seconds, then every minute
			}
		} catch (Exception e) {
			SplitXPMessages.doLog(Level.WARNING, "Error while loading " + descr.getName() + ": " + e.getMessage());
		}
	}
	
	@Override
	public void onDisable() {
		// Store entity damages and clear cache
		saveEntityDamages();
		// Saving must happen before the maps are cleared, or the data file would be overwritten
		// with an empty map.
		clearAll();
		// Just write into log
		SplitXPMessages.doLog(Level.INFO, "Plugin disabled.");
	}
	
	/*
	 * BEGIN SUPPLY STATIC ACCESS TO PLUGIN INFORMATIONS
	 */
	
	public static Server getSxpServer() {
		return server;
	}
	
	public static JavaPlugin getSxpJavaPlugin() {
		return plugin;
	}
	
	/**
	 * Returns null until onEnable has set the plugin instance.
	 */
	public static FileConfiguration getSxpConfiguration() {
		if (plugin != null) {
			return plugin.getConfig();
		}
		return null;
	}
	
	public static PluginDescriptionFile getSxpDescription() {
		return descr;
	}
	
	public static Logger getSxpLogger() {
		return log;
	}
	
	/**
	 * Returns null until onEnable has set the plugin instance.
	 */
	public static File getSxpDataFolder() {
		if (plugin != null) {
			return plugin.getDataFolder();
		}
		return null;
	}
	
	public static void reloadSxpConfiguration() {
		if (plugin != null) {
			plugin.reloadConfig();
		}
	}
	
	public static void saveSxpConfiguration() {
		if (plugin != null) {
			plugin.saveConfig();
		}		
	}
	
	/*
	 * END SUPPLY STATIC ACCESS TO PLUGIN INFORMATIONS
	 */
	
	public static Integer getNumberOrZero(String string) {
		try {
			return Integer.parseInt(string);
		} catch (NumberFormatException e) {
			SplitXPMessages.doLog(Level.WARNING, string + " is not a number!");
			return 0;
		} catch (Exception e) {
			SplitXPMessages.doLog(Level.WARNING, "Error while converting string to integer: " + e.getMessage());
			return 0;
		} 
	}
	
	public static synchronized Boolean inBattle(Player player) {
		// Any illegal arguments given or battle time-out deactivated?
		if (player == null || SplitXPConfig.battleTimeOut() <= 0 || lastPlayerHits.isEmpty() || ! SplitXPConfig.battleEnabled()) {
			return false;
		} else {
			// Player has got permission to bypass restrictions?
			if (SplitXPConfig.battleRestrictionsExcludePermitted() && SplitXPConfig.hasRight(player)) {
				return false;
			} else { // No permission or permit excludes not enabled
				// Get player name
				String playerName = player.getName();
				// Player name valid?
				if (playerName != null) {
					// Get last damage timestamp for player
					Long lastHit = lastPlayerHits.get(playerName);
					// Damage timestamp valid?
					if (lastHit == null) {
						return false;
					} else { // All is valid
						// Get current timestamp
						Long timeMillis = System.currentTimeMillis();	
						// Check for period of time between last damage to player and now
						if ((timeMillis - lastHit) / 1000L <= SplitXPConfig.battleTimeOut()) {
							return true;
						} else { // Battle time-out is over
							// Remove player from array for optimization
							removeFromLastPlayerHits(playerName);
							return false;
						}
					}
				} else {
					return false;
				}				
			}
		}
	}
	
	public static Boolean canTeleport(Player player) {
		// Player in battle?
		if (! inBattle(player)) {
			// Player is not in battle
			return true;
		} else {
			// Player in battle but permit excludes enabled?
			if (SplitXPConfig.battleRestrictionsExcludePermitted() && SplitXPConfig.hasRight(player)) {
				// Player can teleport
				return true;
			} else { // Player in battle and no permit excludes
				// Can't teleport
				return false;
			}
		}
	}
	
	public static Boolean canBePenalized(Player player) {
		// Player is in battle and is in appropriate health
		if (inBattle(player) && player.getHealth() <= SplitXPConfig.battlePenaltyMaxHealth()) {
			// Player has got permission to bypass penalty and permit excludes enabled
			if (SplitXPConfig.battleRestrictionsExcludePermitted() && SplitXPConfig.hasRight(player)) {
				return false;
			} else { // Player has no permission or permit excludes not enabled
				return true;
			}
		} else { // Player is not in battle or is not in the appropriate health
			return false;
		}
	}
	
	public static void giveExperienceForMiningBlock(Player player, Block block, Integer experience) {
		// Experience available?
		if (experience > 0) {
			Integer tmpExp = experience;
			// Maximum experience per player limited?
			if (SplitXPConfig.maxExpPerPlayer() > 0) {
				// Experience to transfer is higher than the maximum allowed for players?
				if (tmpExp > SplitXPConfig.maxExpPerPlayer()) {
					tmpExp = SplitXPConfig.maxExpPerPlayer();
				}
			}
			// Trigger give experience event to allow canceling
			SplitXPGiveExperienceEvent giveExperienceEvent = new SplitXPGiveExperienceEvent(player, block, tmpExp);
			server.getPluginManager().callEvent(giveExperienceEvent);
			// Cancelled?
			if (giveExperienceEvent.isCancelled()) {
				if (SplitXPConfig.debugEnabled()) {
					SplitXPMessages.doDebug("Giving of " + String.valueOf(tmpExp) + " experience points to player " + player.getName() + " has been canceled by SplitXPGiveExperienceEvent.");
				}
				return;
			} else { // Not cancelled
				player.giveExp(tmpExp);
				if (SplitXPConfig.debugEnabled()) {
					SplitXPMessages.doDebug("Player " + player.getName() + " got " + String.valueOf(tmpExp) + " experience points from " + block.getType().toString() + ".");
				}
				// Send message to miner if enabled for this player
				if (SplitXPConfig.hasPlayerDamageMessagesEnabled(player.getName())) {
					SplitXPMessages.sendMessage(player, SplitXPMessages.msgSelfGotExperienceFromBlock(tmpExp, block));
				}
			}
		}
	}
	
	public static void giveExperienceForKillingEntity(Player player, LivingEntity entity, Integer experience, Set<Player> damagersInvolved) {
		// Experience available?
		if (experience > 0) {
			Integer tmpExp = experience;
			// Maximum experience per player limited?
			if (SplitXPConfig.maxExpPerPlayer() > 0) {
				// Experience to transfer is higher than the maximum allowed for players?
				if (tmpExp > SplitXPConfig.maxExpPerPlayer()) {
					tmpExp = SplitXPConfig.maxExpPerPlayer();
				}
			}
			// Trigger give experience event to allow canceling
			SplitXPGiveExperienceEvent giveExperienceEvent = new SplitXPGiveExperienceEvent(player, entity, tmpExp);
			server.getPluginManager().callEvent(giveExperienceEvent);
			// Cancelled?
			if (giveExperienceEvent.isCancelled()) {
				if (SplitXPConfig.debugEnabled()) {
					SplitXPMessages.doDebug("Giving of " + String.valueOf(tmpExp) + " experience points to player " + player.getName() + " has been canceled by SplitXPGiveExperienceEvent.");
				}
				return;
			} else { // Not cancelled
				player.giveExp(tmpExp);
				if (SplitXPConfig.debugEnabled()) {
					SplitXPMessages.doDebug("Player " + player.getName() + " got " + String.valueOf(tmpExp) + " experience points from living entity " + entity.getType().toString() + ".");
				}
				// Send message to killer if enabled for this player
				if (SplitXPConfig.hasPlayerDamageMessagesEnabled(player.getName())) {
					SplitXPMessages.sendMessage(player, SplitXPMessages.msgSelfGotExperienceFromEntity(tmpExp, entity));
				}							
				// Send messages to other players who helped killing the mob
				String tmpMessageToOthers = SplitXPMessages.msgOtherGotExperienceFromEntity(player, tmpExp, entity);								
				// The message to helpers goes out only when more than one valid damager took part,
				// and it is never sent to the receiving player, matched by name, nor to helpers
				// who turned their messages off.
				if (damagersInvolved.size() > 1) {
					for (Player damagerInvolved : damagersInvolved) {
						if (! player.getName().equals(damagerInvolved.getName()) && SplitXPConfig.hasPlayerDamageMessagesEnabled(damagerInvolved.getName())) {
							SplitXPMessages.sendMessage(damagerInvolved, tmpMessageToOthers);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the live key set of the stored damager map, or null when the UUID is null, unknown
	 * or has no damagers.
	 */
	public static synchronized Set<String> getDamagerNamesOfEntity(UUID entityUUID) {
		if (entityUUID == null) {
			SplitXPMessages.doLog(Level.WARNING, "No entity UUID given for calling getDamagersOfEntity method!");
			return null;
		} else {								
			// Find damagers of entity					
			HashMap<String, Double> entityDamagers = entityDamages.get(entityUUID);
			Set<String> damagers = (entityDamagers != null) ? entityDamagers.keySet() : null;
			// Any players found?							
			if (damagers == null || damagers.isEmpty()) {
				SplitXPMessages.doLog(Level.WARNING, "Entity with UUID " + entityUUID.toString() + " does not exist in damage cache or no players damaged it while calling method getDamagersOfEntity!");
				return null;
			} else { // Damagers found
				return damagers;
			}
		}
	}
	
	// Split experience to players and return what is left
	public static synchronized Integer splitExperience(LivingEntity entity, Integer experience) {
		// Check if experience to split is higher than zero
		if (experience != null && experience > 0) {
			// Check if entity is valid
			if (entity == null) {
				SplitXPMessages.doLog(Level.WARNING, "Given entity for splitting was null! Splitting aborted.");
				return 0;
			} else {
				double entityMaxHealth = entity.getMaxHealth();
				// Check if entity has got maximum health
				if (entityMaxHealth <= 0) {
					SplitXPMessages.doLog(Level.WARNING, "Entities maximum health equals or is lower than zero! Splitting aborted.");
					return 0;						
				} else {
					UUID entityUUID = entity.getUniqueId();
					// Check if entity has got UUID
					if (entityUUID == null) {
						SplitXPMessages.doLog(Level.WARNING, "Entity hasn't had any Unique ID! Splitting aborted.");
						return 0;							
					} else {										
						// Find damagers of entity					
						Map<String, Double> damagers = entityDamages.get(entityUUID);
						// Any players found?							
						if (damagers == null || damagers.isEmpty()) {
							SplitXPMessages.doLog(Level.WARNING, "Entity with UUID " + entityUUID.toString() + " doesn't exist in damage cache or no players damaged it! Splitting aborted.");
							// With no recorded damagers, the whole amount goes back to the caller.
							// A null entity, zero max health or a missing UUID returns 0 instead.
							return experience;
						} else { // Damagers found
							HashMap<Player, Double> tmpDamages = new HashMap<Player, Double>();
							double totalDamage = 0d;
							if (SplitXPConfig.debugEnabled()) {
								SplitXPMessages.doDebug("Splitting " + String.valueOf(experience) + " experience points of entity " + entity.getType().toString() + " with UUID " + entityUUID.toString() + " to " + String.valueOf(tmpDamages.size()) + " damagers...");
							}
							// Iterate through damages by players
							Iterator<Entry<String, Double>> damageIterator = damagers.entrySet().iterator();
							if (damageIterator == null) {
								return experience;
							} else { // No iteration errors
								// Damagers are read in HashMap order, which is not fixed. So when
								// the recorded sum passes max health, which player's damage gets
								// trimmed depends on that order.
								double healthLeft = entityMaxHealth;
								while (damageIterator.hasNext()) {
									Entry<String, Double> singleDamager = damageIterator.next();							
									if (singleDamager != null) {
										Double singleDamage = singleDamager.getValue();
										if (singleDamage != null && singleDamage > 0) {
											String playerDamagerName = singleDamager.getKey();
											if (playerDamagerName != null) {
												Player playerDamager = server.getPlayerExact(playerDamagerName);
												if (playerDamager != null && SplitXPConfig.isValidDamager(playerDamager)) { 
													// Apply damage limitation
													if (SplitXPConfig.maxDamagePerPlayer() > 0 && singleDamage > SplitXPConfig.maxDamagePerPlayer()) {
														singleDamage = Double.valueOf(SplitXPConfig.maxDamagePerPlayer());
													}
													// Damage caused by player would be more than entities health?
													if (singleDamage > healthLeft) {
														// Damage caused by player would be more than entities health, so limit damage to entities health
														singleDamage = healthLeft;
														healthLeft = 0d;
													}
													// Add valid damager to temporary map
													tmpDamages.put(playerDamager, singleDamage);
													// Increase total damage value for valid damage player
													totalDamage += singleDamage;
													// Calculate health left of mob
													healthLeft = entityMaxHealth - totalDamage;
													// Is threshold reached for damages?
													if (healthLeft <= 0d) {
														// Entity would be dead from already recorded damage, so force calculation and split
														break;
													}
												}
											}
										}
									}
								} // End of damage caused by player iteration
								// Any valid damage recorded?
								if (! (totalDamage <= 0 || tmpDamages.isEmpty())) {
									// Split by entities maximum health if configured or if damage exceeds it
									if (SplitXPConfig.experienceAmountOnlyDependsOnDamageDealtByPlayers() || totalDamage > entityMaxHealth) {
										// Capping the total at max health keeps every share at or
										// below its player's part of the mob's full health. When
										// damage is counted alone, players who dealt only part of
										// the health get only part of the experience.
										totalDamage = entityMaxHealth;
									}
									SplitXPSplitEvent splitEvent = new SplitXPSplitEvent(entity, experience, tmpDamages);
									server.getPluginManager().callEvent(splitEvent);
									if (splitEvent.isCancelled()) {
										if (SplitXPConfig.debugEnabled()) {
											SplitXPMessages.doDebug("Experience splitting has been cancelled by event.");
										}
										return experience;
									} else {
										// Shares are floored, so their sum can fall short of the
										// input. The shortfall stays in remainingExp and goes back
										// to the caller instead of being given out.
										Integer remainingExp = experience;
										Iterator<Entry<Player, Double>> singleDamageIterator = tmpDamages.entrySet().iterator();
										// Get player involved
										Set<Player> tmpPlayerKeys = tmpDamages.keySet();
										while (singleDamageIterator.hasNext()) {
											Entry<Player, Double> singleDamagerEntry = singleDamageIterator.next();					
											Player playerDamager = singleDamagerEntry.getKey();
											Double singleDamage = singleDamagerEntry.getValue();
											// Split experience to single damager
											Integer tmpExp = (int) Math.floor((singleDamage / totalDamage * experience));
											// Limit exp to give to player to remaining experience
											if (tmpExp > remainingExp) {
												tmpExp = remainingExp;
												remainingExp = 0;
											} else {
												remainingExp = remainingExp - tmpExp;
											}
											giveExperienceForKillingEntity(playerDamager, entity, tmpExp, tmpPlayerKeys);											
											if (remainingExp <= 0) {
												break;
											}
										} // End of per player experience splitting
										// The entity's record is dropped only after a split has
										// run. When the event is cancelled or no valid damage is
										// found, the record stays and the full amount is returned.
										entityDamages.remove(entityUUID);
										entityDamagesMapModified = true;
										return remainingExp;
									}
								} else {
									return experience;
								}
							}
						}
					}
				}
			}
		} else {
			SplitXPMessages.doLog(Level.WARNING, "Experience to split equals or is lower than zero! Splitting aborted.");
			return 0;
		}
	}
	
	public static synchronized void actualizeLastPlayerHit(String playerName) {
		// Player not null and not empty?
		if (playerName != null && ! playerName.isEmpty()) {
			// Put/update player in map of last hits
			lastPlayerHits.put(playerName, System.currentTimeMillis());
		}
	}
	
	public static synchronized double addEntityDamage(LivingEntity entity, Player damager, double damage) {
		// Check if all arguments are given and damage is higher than zero
		if (entity == null || damager == null || damage <= 0) {
			return 0;
		} else {
			String damagerName = damager.getName();
			// Make sure that damager named is not null or empty
			if (damagerName != null && ! damagerName.isEmpty()) {
				//  Update last player hit
				actualizeLastPlayerHit(damagerName);
				double entityHealth = entity.getHealth();
				double entityMaxHealth = entity.getMaxHealth();
				// Check damage value and treat second instant kill events as invalid calls and abort
				if (! SplitXPConfig.isEnabled(entity) || ! SplitXPConfig.isValidDamager(damager) || entityHealth <= 0) {
					return 0;
				} else {
					UUID entityUUID = entity.getUniqueId();
					// Makes sure that UUID of entity is valid
					if (entityUUID == null) {
						return 0;
					} else {
						// Check does player hit himself?
						if (entityUUID.equals(damager.getUniqueId())) {
							// A player whose UUID equals the damaged entity's UUID is hitting
							// himself; self-damage is never recorded.
							return 0;
						} else {
							double damageDealt = damage;
							// Check if the damage dealt is higher than entities health, but apply damage anyway but then set the damage value to entities health
							if (damageDealt > entityHealth) {
								// The hit is first capped at the entity's current health, then at
								// the per-hit limit. The later sum check works against max health,
								// not current health.
								damageDealt = entityHealth;
								// Logging for better debugging
								if (SplitXPConfig.debugEnabled()) {
									SplitXPMessages.doDebug("More damage than entities health left ( " +
											String.valueOf(damage) +
											" / " +
											String.valueOf(entityHealth) +
											" ) would be caused by player " +
											damagerName +
											" to entity " +
											entity.getType().toString() +
											" (UUID " +
											entityUUID.toString() +
											")! Normalized.");
								}
							}
							// Check for max damage per hit limit
							if (SplitXPConfig.maxDamagePerHit() > 0) {
								// Damage higher than maximum damage per hit?
								if (damageDealt > SplitXPConfig.maxDamagePerHit()) {
									damageDealt = SplitXPConfig.maxDamagePerHit();
								}
							}
							// Get recorded player damages on entity
							HashMap<String, Double> damagers = entityDamages.get(entityUUID);
							// Already registered damages to this entity?
							if (damagers == null) {
								// First damager on entity
								damagers = new HashMap<String, Double>();
								damagers.put(damagerName, damageDealt);
								entityDamages.put(entityUUID, damagers);
							} else { // Has attacked this entity already
								// Normalize damage so it isn't greater than entities health
								// When damagers' map isn't empty
								if (! damagers.isEmpty()) {
									// Pre-calculate for greater than health control if this damage would be roughly more damage than entities health								
									double damageSum = 0d;
									// Iterate valid damagers and calculate damage sum
									for (Double damageValue : damagers.values()) {
										damageSum += damageValue;
									}
									// Any damage recorded yet?
									if (damageSum > 0) {
										// Log damage details
										if (SplitXPConfig.debugEnabled()) {
											SplitXPMessages.doDebug("Player " +
													damagerName +
													" seems to have caused " +
													String.valueOf(damage) +
													" damage to entity " +
													entity.getType().toString() +
													" (UUID " +
													entity.getUniqueId().toString() +
													"). Total damage dealt to this entity by valid damagers: " +
													String.valueOf(damageSum));
										}
										// Check if current damage will go over the entities maximum health
										Double overLimit = damageDealt + damageSum - entityMaxHealth;
										// Damage would already kill mob?
										if (overLimit > 0) {
											// Limit damage to left health or to zero when everything is dealt already
											damageDealt -= overLimit;
											// Logging for better debugging
											if (damageDealt <= 0) {
												if (SplitXPConfig.debugEnabled()) {
													SplitXPMessages.doDebug("Error while adding " +
															String.valueOf(damage) +
															" damage caused by player " +
															damagerName +
															" to entity " +
															entity.getType().toString() +
															" (UUID " +
															entity.getUniqueId().toString() +
															"). Total damage dealt would be +" +													
															String.valueOf(overLimit) +
															" more than entities maximum health! Cancelled.");
												}
												return 0;									
											}
										}
									}
								}
								// Insert damagers name and damage to hash map or add up damage to existing
								Double addDamage = damagers.get(damagerName);
								// A missing or non-positive stored value is replaced rather than
								// added to, so a player's stored sum is never reduced by an old
								// negative value.
								if (addDamage == null || addDamage <= 0) {
									damagers.put(damagerName, damageDealt);
								} else {
									damagers.put(damagerName, damageDealt + addDamage);
								}
							} // End of existing damagers found
							// This only marks the map dirty; the periodic task saves it on its
							// next run.
							entityDamagesMapModified = true;
							// Return damage dealt
							return damageDealt;
						}
					}
				}
			} else {
				return 0d;
			}
		}
	}
	
	public static synchronized void removeFromLastPlayerHits(String playerName) {
		// Player not null and not empty?
		if (playerName != null && ! playerName.isEmpty()) {
			// Arrays not empty?
			if (! lastPlayerHits.isEmpty()) {
				// Log for better debug
				if (SplitXPConfig.debugEnabled()) {
					SplitXPMessages.doDebug("Removing player " + playerName + " from entity damages cache ...");
				}
				// Remove player from last hits
				if (lastPlayerHits.remove(playerName) != null) {
					// Log for better debug
					if (SplitXPConfig.debugEnabled()) {
						SplitXPMessages.doDebug("Successfully removed " + playerName + " from last player hits cache.");
					}
				} else {
					// Log for better debug
					if (SplitXPConfig.debugEnabled()) {
						SplitXPMessages.doDebug("Player " + playerName + " was not in last player hits cache.");
					}
				}
			}
		}
	}
	
	public static void removeFromLastPlayerHits(Player player) {
		// Player not null?
		if (player != null) {
			// Remove player from last player hits map
			removeFromLastPlayerHits(player.getName());
		}
	}
	
	/**
	 * The dirty flag is set only when the UUID was present, so removing unknown entities causes no
	 * save.
	 */
	public static synchronized void removeEntityFromEntityDamages(UUID entityUUID) {
		// Entity UUID given?
		if (entityUUID != null) {
			// Entity damages map not empty?
			if (! entityDamages.isEmpty()) {
				// Log for better debug
				if (SplitXPConfig.debugEnabled()) {
					SplitXPMessages.doDebug("Removing entity with UUID " + entityUUID.toString() + " from entity damages cache...");
				}
				// Try to remove entity from map
				if (entityDamages.remove(entityUUID) != null) {
					// Log for better debug
					if (SplitXPConfig.debugEnabled()) {
						SplitXPMessages.doDebug("Successfully removed entity with UUID " + String.valueOf(entityUUID) + " from entity damages cache.");
					}
					// Mark map as modified so it gets saved
					entityDamagesMapModified = true;
				}
			}
		}
	}
	
	/**
	 * The list must not be null. The dirty flag is set only when at least one UUID was really
	 * removed.
	 */
	public static synchronized void removeEntitiesFromCache(List<UUID> entityUUIDs) {
		// Anything to remove?
		if (! entityDamages.isEmpty() && ! entityUUIDs.isEmpty()) {
			// Log for better debug
			if (SplitXPConfig.debugEnabled()) {
				SplitXPMessages.doDebug("Removing " + String.valueOf(entityUUIDs.size()) + " entities from entity damages cache...");
			}
			try {				
				Iterator<UUID> entityCleanupIterator = entityUUIDs.iterator();									
				// Iterate through all given entities
				while (entityCleanupIterator.hasNext()) {
					// Remove entity from damages cache
					if (entityDamages.remove(entityCleanupIterator.next()) != null) {
						// Mark array as modified
						entityDamagesMapModified = true;
					}
				}
				// Log for better debug
				if (SplitXPConfig.debugEnabled()) {
					SplitXPMessages.doDebug("Successfully removed " + String.valueOf(entityUUIDs.size()) + " entities from entity damages cache.");
				}
			} catch (Exception e) {
				SplitXPMessages.doLog(Level.SEVERE, "Iteration error while cleaning up entity->playername->damage mappings: " + e.getMessage());					
			}
		}
	}
	
	public static synchronized void removePlayerFromEntityDamagers(String playerName) {
		// Player not null and not empty and arrays not empty?
		if (playerName != null && ! playerName.isEmpty() && ! entityDamages.isEmpty()) {
			// Log for better debug
			if (SplitXPConfig.debugEnabled()) {
				SplitXPMessages.doDebug("Removing player " + playerName + " from entity damagers cache...");
			}
			try {
				// Iterate through all entities
				Iterator<HashMap<String, Double>> entityDamagesIterator = entityDamages.values().iterator();
				while (entityDamagesIterator.hasNext()) {
					// Get damagers of entity
					Map<String, Double> entityDamagers = entityDamagesIterator.next();
					// Iterate though damagers of entity
					Iterator<Entry<String, Double>> entityDamagersIterator = entityDamagers.entrySet().iterator();
					while (entityDamagersIterator.hasNext()) {
						// Get damager of entity
						Entry<String, Double> entityDamager = entityDamagersIterator.next();
						// Name matches player name?
						if (playerName.equals(entityDamager.getKey())) {
							// Remove player from damagers cache
							entityDamagersIterator.remove();
							// Mark map as modified
							entityDamagesMapModified = true;
						}
					}
					// Remove entities without any damagers left
					if (entityDamagers.isEmpty()) {
						entityDamagesIterator.remove();
						entityDamagesMapModified = true;
					}
				}
				// Log for better debug
				if (SplitXPConfig.debugEnabled()) {
					SplitXPMessages.doDebug("Successfully removed player " + playerName + " from entity damagers cache.");
				}
			} catch (Exception e) {
				SplitXPMessages.doLog(Level.SEVERE, "Iteration error while removing player from entity->player->damage mappings: " + e.getMessage());
			}
		}
	}
	
	public static void removePlayer(Player player) {
		// Player given?
		if (player != null) {
			// Remove player from last player hits
			removeFromLastPlayerHits(player);
			// Remove player from player damages
			removeEntityFromEntityDamages(player.getUniqueId());
			// Remove player from entity damagers map
			removePlayerFromEntityDamagers(player.getName());
		}
	}
	
	public static void removeEntity(LivingEntity entity) {
		// Entity given?
		if (entity != null) {
			// Entity is player?
			if (entity instanceof Player) {
				// Remove player
				removePlayer((Player) entity);
			} else {
				// Remove entity
				removeEntityFromEntityDamages(entity.getUniqueId());
			}
		}
	}
	
	public static void penalizePlayer(Player player) {
		// Make sure player is valid
		if (player != null) {
			String playerName = player.getName();
			if (SplitXPConfig.debugEnabled()) {
				SplitXPMessages.doDebug("Penalty splitting experience from player " + playerName);
			}
			Boolean lostExp = false;
			Boolean lostItems = false;
			Integer totalExperience = player.getTotalExperience();
			// Total experience is read before it is zeroed, and level and total are reset before
			// the split, so the player cannot keep the experience being handed out. The same read
			// value is used in the messages.
			if (SplitXPConfig.battlePenaltySplitExp() && totalExperience > 0) {
				player.setLevel(0);
				player.setTotalExperience(0);
				// The player is passed as the entity, so the split uses the damage that other
				// players recorded against this player's UUID.
				splitExperience(player, totalExperience);
				lostExp = true;
			}
			// The inventory is cleared whenever its size is positive, even if it holds no items,
			// so lostItems can be true with nothing lost.
			if (SplitXPConfig.battlePenaltyClearInventory() && player.getInventory().getSize() > 0) {
				player.getInventory().clear();
				lostItems = true;
			}
			// Is something has happened?
			if (lostExp || lostItems) {
				// Inform about splitted experience on server?
				if (SplitXPConfig.broadcastMessages()) {					
					SplitXPMessages.broadcastMessage(SplitXPMessages.msgPenaltyBroadcast(player, totalExperience, lostItems), playerName);
				}
				SplitXPMessages.sendMessage(player, SplitXPMessages.msgPenaltySelf(totalExperience, lostItems));
			}
		}
	}
	
	public static synchronized void cleanUpLastPlayerHits() {
		// Last player hits map not empty?
		if (! lastPlayerHits.isEmpty()) {
			// Log for better debug
			if (SplitXPConfig.debugEnabled()) {
				SplitXPMessages.doDebug("Cleaning up last player hits cache...");
			}
			try {
				// Iterate through database of last hits
				Iterator<Entry<String, Long>> lastPlayerHitsIterator = lastPlayerHits.entrySet().iterator();
				if (lastPlayerHitsIterator == null) {
					return;
				} else {
					Short numRemoved = 0;
					while (lastPlayerHitsIterator.hasNext()) {
						Entry<String, Long> lastPlayerHit = lastPlayerHitsIterator.next();
						// A null entry or empty name ends the whole scan, leaving the later
						// entries for the next cleanup.
						if (lastPlayerHit == null) {
							break;
						} else {
							String playerName = lastPlayerHit.getKey();
							if (playerName == null || playerName.isEmpty()) {
								break;
							} else {
								// Check if player is still exists
								Player player = server.getPlayerExact(playerName);
								// Player no longer exists or is offline?
								if (player == null || ! player.isOnline() || player.isDead() || player.getHealth() <= 0 || player.getMaxHealth() <= 0) {
									lastPlayerHitsIterator.remove();
									numRemoved++;
									if (SplitXPConfig.debugEnabled()) {
										SplitXPMessages.doDebug("Removed invalid player " + playerName + " from last hits cache (total " + String.valueOf(numRemoved) + " removed).");
									}
								} else {
									// Get current players time difference to last hit
									Long timeDiff = (System.currentTimeMillis() - lastPlayerHit.getValue()) / 1000L;
									// Check if time difference between current timestamp and last hit timestamp to player is higher than time-out
									if (timeDiff > SplitXPConfig.battleTimeOut()) {
										lastPlayerHitsIterator.remove();
										numRemoved++;
										if (SplitXPConfig.debugEnabled()) {
											SplitXPMessages.doDebug("Removed player " + playerName + " from last hits cache because the timeout was over (total " + String.valueOf(numRemoved) + " removed).");
										}
									}
								}								
							}
						}
					}
					if (SplitXPConfig.debugEnabled()) {
						SplitXPMessages.doDebug("Last player hits cache cleanup done.");
					}
				}
			} catch (Exception e) {
				SplitXPMessages.doLog(Level.SEVERE, "Iteration error while cleaning up playername->lasthittime mappings: " + e.getMessage());
			}
		}
	}
	
	public static synchronized void clearEntityDamages() {
		// Erase entity damages map from memory
		entityDamages.clear();
	}
	
	public static synchronized void clearAll() {
		// Erase entity damages from memory
		entityDamages.clear();
		// Erase player hits from memory
		lastPlayerHits.clear();
	}
	
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) { 
		// Make sure command is for us
		if (!cmd.getName().equalsIgnoreCase("sxp")){
			return false;
		} else {			
			// Sanity check ( arguments given anyway ;) )
			if (args.length < 1) {
				return false;
			} else {
				// To lower case for better comparison
				String cmdSwitch = args[0].toLowerCase();
				// Everybody 
				if (cmdSwitch.equals("info")) {
					SplitXPMessages.sendMessage(sender, "SplitXP is a fair experience splitting plugin developed by ExampleDev (http://plugins.example). It has many other features besides its main fair experience splitting feature. This server is currently running the Version " + String.valueOf(descr.getVersion()) + " of SplitXP.");
					return true;
				}
				// Player command
				else if (cmdSwitch.equals("msg")) {
					if (! (sender instanceof Player)) {
						SplitXPMessages.sendMessage(sender, "This command only can be executed by players!");
						return true;
					} else if (args.length < 2){
						// Sanity check ( arguments given anyway ;)?
						return false;
					} else {
						Player player = (Player) sender;
						String stateValue = args[1].toLowerCase();
						// OFF ?
						if (stateValue.equals("off")) {
							SplitXPConfig.togglePlayerDamageMessages(player, false);
							return true;
							// ON ?
						} else if (stateValue.equals("on")) {
							SplitXPConfig.togglePlayerDamageMessages(player, true);
							return true;
						} else {
							return false;
						}								
					}			
				}
				else if (cmdSwitch.equals("lang")) {
					if (! (sender instanceof Player)) {
						SplitXPMessages.sendMessage(sender, "This command only can be executed by players!");
						return true;
					} else if (args.length < 2) {
						// Sanity check ( arguments given anyway ;) )
						return false;
					} else {
						Player player = (Player) sender;
						String lang = args[1].toLowerCase();
						SplitXPMessages.sendMessage(player, "PER PLAYER LANGUAGE FEATURE NOT READY YET.");
						if (SplitXPConfig.hasLanguageAllMessageKeys(lang)) {
							SplitXPMessages.sendMessage(player, "It is possible to change the language to " + lang + " because it has all message keys translated.");
						} else {
							SplitXPMessages.sendMessage(player, "It isn't possible to change the language to " + lang + " because not all message keys are translated to this language!");
						}
						return true;
					}
				} else if (! SplitXPConfig.hasRight(sender)) {
					SplitXPMessages.sendMessage(sender, SplitXPMessages.msgNoPermission());
					SplitXPMessages.sendToOPs(sender.getName() + " tried to execute a command without having the permission to do so!", null);
					return true;
				} else {
					// Administrative tasks
					if (cmdSwitch.equals("reload")) {
						SplitXPConfig.reload(sender);
						return true;
					}
					// OFF instead of ON ?
					else if (cmdSwitch.equals("off")) {
						SplitXPConfig.setSxpState(sender, false);
						return true;
					}
					// ON instead of OFF ?
					else if (cmdSwitch.equals("on")) {
						SplitXPConfig.setSxpState(sender, true);
						return true;
					}
					// Debug information
					else if (cmdSwitch.equals("di")) {
						SplitXPMessages.sendMessage(sender, "This is " + String.valueOf(descr.getName()) + " version " + String.valueOf(descr.getVersion()) + ". Enabled: " + SplitXPConfig.isEnabledAtAll().toString().toUpperCase() + ". Entity-Player-Damage mappings count: " + String.valueOf(entityDamages.size()) + ". Player last hit entries: " + String.valueOf(lastPlayerHits.size()) + ".");					
						return true;
					}
					// CLEAN then ...
					else if (cmdSwitch.equals("clean")) {						
						startEdCleanUpThread();
						cleanUpLastPlayerHits();
						SplitXPMessages.sendMessage(sender, "Caches are cleaner now.");
						return true;
					}
					// OK. CLEAR's next
					else if (cmdSwitch.equals("clear")) {
						clearAll();
						// Clearing comes first on purpose, so the save writes an empty map and the
						// cleared state survives a restart.
						saveEntityDamages();
						SplitXPMessages.sendMessage(sender, "All caches have been cleared.");
						return true;
					}
					// Set command
					else if (cmdSwitch.equals("set")) {
						if (args.length < 3) {
							return false;
						} else {
							String configOption = args[1].toLowerCase();
							String configValue;
							Boolean permanent;					
							// The syntax is "set <option> [permanent] <value>"; the value moves to
							// the fourth argument when "permanent" is given.
							if (args[2].equalsIgnoreCase("permanent")) {
								if (args.length < 4) {
									return false;
								} else {
									permanent = true;
									configValue = args[3].toLowerCase();
								}												
							} else {
								permanent = false;
								configValue = args[2].toLowerCase();
							}
							// Debug ?
							if (configOption.equals("debug")) {								
								// Any value other than "on" turns debug off.
								if (configValue.equals("on")) {
									SplitXPConfig.setDebug(sender, true, permanent);
								} else {
									SplitXPConfig.setDebug(sender, false, permanent);
								}
								return true;
							}
							// Maximum experience for each player ?
							else if (configOption.equals("maxexp")) {
								// Only digits pass, so negative values never get here. An
								// oversized number parses to 0 and is rejected here.
								if (configValue.matches("\\d+")) {
									Integer maxexp = getNumberOrZero(configValue);
									if (maxexp > 0) {
										SplitXPConfig.setPlayersMaxExperience(sender, maxexp, permanent);
									} else {
										sender.sendMessage("Maximum experience has to be greater than zero!");
									}												
								} else {
									sender.sendMessage("Configuration value has to be a valid integer number!");
								}
								return true;
							}
							// Language ?
							else if (configOption.startsWith("lang")) {
								SplitXPConfig.setLanguage(sender, configValue, permanent);
								return true;
							}
							// Battle timeout ?
							else if (configOption.equals("battletimeout")) {
								// An oversized number parses to 0, which is accepted. A timeout of
								// 0 turns battle tracking off (see inBattle).
								if (configValue.matches("\\d+")) {
									Integer bto = getNumberOrZero(configValue);
									if (bto >= 0) {
										SplitXPConfig.setBattleTimeOut(sender, bto, permanent);
									} else {
										sender.sendMessage("Maximum battle timeout has to be greater than or equal zero!");
									}												
								} else {
									sender.sendMessage("Configuration value has to be a valid integer number!");
								}
								return true;
							}
							// Main configuration branch ?										
							else if (configOption.startsWith("main.") || 
									configOption.startsWith("split.") || 
									configOption.startsWith("battle.") ||
									configOption.startsWith("messages.")) {
								// The path is used as typed, since the keys are camelCase, and the
								// value takes the type that the option already holds.
								Object currentValue = getSxpConfiguration().get(args[1]);
								if (currentValue instanceof Boolean) {
									SplitXPConfig.setConfigOption(sender, args[1], Boolean.valueOf(configValue), permanent, true);
								} else if (! (currentValue instanceof Integer)) {
									SplitXPConfig.setConfigOption(sender, args[1], configValue, permanent, true);
								} else if (configValue.matches("\\d+")) {
									SplitXPConfig.setConfigOption(sender, args[1], getNumberOrZero(configValue), permanent, true);
								} else {
									sender.sendMessage("Configuration value has to be a valid integer number!");
								}
								return true;
							}
						}
					}
					// Unknown command
					return false;
				}				
			}
		}
	}

	// Automatically clean up caches before garbage collection
	@Override
	protected void finalize() throws Throwable {
		try {
			// Start entity damages cleanup thread
			startEdCleanUpThread();
			// Cleanup array with last player hits
			cleanUpLastPlayerHits();
		} finally {
			super.finalize();
		}
	}
	
}
