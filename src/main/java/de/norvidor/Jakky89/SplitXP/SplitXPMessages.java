package de.norvidor.Jakky89.SplitXP;

import java.util.HashMap;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.ThrownPotion;

/**
 * Builds all chat and console text for the plugin. Templates come from SplitXPConfig and have
 * placeholders of the form {Name} filled from a per-call map. Every builder returns null when it
 * gets a null argument or a non-positive amount, so callers must handle null before sending.
 */
public class SplitXPMessages {

	/**
	 * There is no escape sequence, so any '{' in a template opens a placeholder and any '}' closes
	 * one.
	 */
	protected static final char placeholderBeginChar = '{';
	protected static final char placeholderEndChar = '}';

	/**
	 * Check, if a SplitXP message is valid
	 * 
	 * @param originalMessage
	 *            Original String message
	 * @return True if the message is valid or false
	 */
	public static Boolean isValidMessage(String originalMessage) {
		// A message is valid only if it is non-null and has something besides whitespace, so "   "
		// is rejected like null.
		if (originalMessage == null)
			return false;
		if (originalMessage.trim().isEmpty())
			return false;

		return true;
	}

	/**
	 * Log a message to the server console
	 * 
	 * @param level
	 *            Log level
	 * @param message
	 *            String message
	 */
	public static void doLog(Level level, String message) {
		// A null level or a blank message is dropped silently rather than logged.
		if (level == null || !isValidMessage(message))
			return;

		SplitXP.getSxpLogger()
				.log(level,
						new StringBuilder("[").append(SplitXP.getSxpDescription().getName()).append("] ")
								.append(message).toString());
	}

	/**
	 * Write a debug message to the server console
	 * 
	 * @param message
	 *            String message
	 */
	public static void doDebug(String message) {
		// This logs at INFO, not FINE, so debug lines show at the default console level.
		doLog(Level.INFO, new StringBuilder("[Debug] ").append(message).toString());
	}

	/**
	 * Send a custom (SplitXP) formatted chat message to a player
	 * 
	 * @param player
	 *            Player object
	 * @param message
	 *            String message
	 */
	public static void sendMessage(Player player, String message) {
		// Offline players are skipped because a Player object can outlive the player's session.
		if (player == null || !player.isOnline() || !isValidMessage(message))
			return;

		// Players get a coloured name prefix; ChatColor.RESET stops the prefix colour from running
		// into the message.
		player.sendMessage(ChatColor.BLUE + "[" + ChatColor.GREEN + SplitXP.getSxpDescription().getName()
				+ ChatColor.BLUE + "] " + ChatColor.RESET + message);
	}

	/**
	 * Send a custom (SplitXP) formatted chat message to a player
	 * 
	 * @param playerName
	 *            Player name
	 * @param message
	 *            String message
	 */
	public static void sendMessage(String playerName, String message) {
		Server sxpServer = SplitXP.getSxpServer();
		if (sxpServer == null || playerName == null || playerName.isEmpty())
			return;

		// getPlayerExact needs the full name and yields null for nobody online, which the overload
		// below ignores.
		Player player = sxpServer.getPlayerExact(playerName);
		sendMessage(player, message);
	}

	/**
	 * Send a custom (SplitXP) formatted chat message to a command sender
	 * 
	 * @param sender
	 *            CommandSender object
	 * @param message
	 *            String message
	 */
	public static void sendMessage(CommandSender sender, String message) {
		if (sender == null)
			return;

		// Players get the coloured prefix, other senders such as the console get a plain "[name] "
		// prefix.
		if (sender instanceof Player) {
			sendMessage((Player) sender, message);
		} else {
			sender.sendMessage(new StringBuilder("[").append(SplitXP.getSxpDescription().getName()).append("] ")
					.append(message).toString());
		}
	}

	/**
	 * Send a custom (SplitXP) formatted chat message to all players
	 * 
	 * @param message
	 *            String message
	 */
	public static void broadcastMessage(String message) {
		Server sxpServer = SplitXP.getSxpServer();
		if (sxpServer == null || !isValidMessage(message))
			return;

		sxpServer.broadcastMessage(ChatColor.BLUE + "[" + ChatColor.GREEN + SplitXP.getSxpDescription().getName()
				+ ChatColor.BLUE + "] " + ChatColor.RESET + message);
	}

	/**
	 * Send a custom (SplitXP) formatted chat message to all players
	 * 
	 * @param message
	 *            String message
	 * @param excludePlayer
	 *            Ignored player
	 */
	public static void broadcastMessage(String message, String excludePlayer) {
		Server sxpServer = SplitXP.getSxpServer();
		if (sxpServer == null || !isValidMessage(message))
			return;

		Player[] onlinePlayers = sxpServer.getOnlinePlayers();
		if (onlinePlayers.length <= 0)
			return;

		String tmpMessage = ChatColor.BLUE + "[" + ChatColor.GREEN + SplitXP.getSxpDescription().getName()
				+ ChatColor.BLUE + "] " + ChatColor.RESET + message;

		for (Player player : onlinePlayers) {
			// Exclusion compares names with equals, so case matters. A null or empty name excludes
			// no one.
			if (excludePlayer != null && !excludePlayer.isEmpty() && player.getName().equals(excludePlayer))
				continue;

			player.sendMessage(tmpMessage);
		}
	}

	/**
	 * Send a custom (SplitXP) formatted chat message to all opped players
	 * 
	 * @param message
	 *            String message
	 * @param excludeOP
	 *            String op name to ignore (or null for all)
	 */
	public static void sendToOPs(String message, String excludeOP) {
		Server sxpServer = SplitXP.getSxpServer();
		if (sxpServer == null || !isValidMessage(message))
			return;

		Player[] onlinePlayers = sxpServer.getOnlinePlayers();
		if (onlinePlayers.length <= 0)
			return;

		// Op notices use green and light purple instead of blue and green so they can be told
		// apart from normal plugin chat.
		String tmpMessage = ChatColor.GREEN + "[" + ChatColor.LIGHT_PURPLE + SplitXP.getSxpDescription().getName()
				+ ChatColor.GREEN + "] " + ChatColor.RESET + message;

		// Only online ops receive the notice; the excluded op is skipped only when it is an op.
		for (Player player : onlinePlayers) {
			if (player.isOp()) {
				if (excludeOP != null && !excludeOP.isEmpty() && player.getName().equals(excludeOP))
					continue;

				player.sendMessage(tmpMessage);
			}
		}
	}

	/**
	 * Replaces all Placeholder in a string with the given values
	 * 
	 * @param originalMessage
	 *            Message pattern with placeholders
	 * @param placeHolders
	 *            Values for all placeholders
	 * @return Message with replaced placeholders
	 */
	private static String replacePlaceHolders(String originalMessage, HashMap<String, String> placeHolders) {
		// Returns null for a blank template or a null map. An empty map returns the template
		// unchanged, braces included.
		if (!isValidMessage(originalMessage) || placeHolders == null)
			return null;

		if (placeHolders.isEmpty()) {
			return originalMessage;
		} else {
			StringBuffer tmpMessage = new StringBuffer();
			StringBuffer actualPlaceHolder = new StringBuffer();
			String placeHolderValue;
			char actualMessageChar;
			int i, cnt = originalMessage.length();
			boolean isProcessingPlaceHolder = false;

			// This is a single left-to-right pass. Substituted values are inserted verbatim and
			// never re-scanned, so a value holding "{X}" is not expanded.
			for (i = 0; i < cnt; i++) {
				actualMessageChar = originalMessage.charAt(i);

				// Characters after '{' are collected as the key until the next '}' and are not
				// copied to the output in the meantime.
				if (actualMessageChar == placeholderBeginChar) {
					isProcessingPlaceHolder = true;
				} else if (actualMessageChar == placeholderEndChar) {
					if (isProcessingPlaceHolder) {
						// Keys match exactly and are case-sensitive. With PlayerName=Steve and
						// Experience=5, "{PlayerName} got {Experience} XP" becomes "Steve got 5
						// XP".
						placeHolderValue = placeHolders.get(actualPlaceHolder.toString());

						// A key with no value, or with a null value, is written back unchanged, so
						// "{Foo}" stays "{Foo}" in the output.
						if (placeHolderValue != null) {
							tmpMessage.append(placeHolderValue);
						} else {
							tmpMessage.append(placeholderBeginChar);
							tmpMessage.append(actualPlaceHolder);
							tmpMessage.append(placeholderEndChar);
						}
					}

					// Clearing here means the next placeholder starts with an empty key.
					actualPlaceHolder.setLength(0);
					isProcessingPlaceHolder = false;
				} else if (isProcessingPlaceHolder) {
					actualPlaceHolder.append(actualMessageChar);
				} else {
					tmpMessage.append(actualMessageChar);
				}
			}

			return tmpMessage.toString();
		}
	}

	/**
	 * Internal method for creating a message including information about a
	 * player
	 * 
	 * @param originalMessage
	 *            Message pattern with placeholders
	 * @param player
	 *            Player object
	 * @param placeHolders
	 *            Values for all placeholders
	 * @return Message with replaced placeholders
	 */
	public static String msgWithPlayer(String originalMessage, Player player, HashMap<String, String> placeHolders) {
		if (!isValidMessage(originalMessage) || player == null || placeHolders == null)
			return null;

		// This writes into the caller's map and overwrites any existing values for these four
		// keys.
		placeHolders.put("PlayerName", player.getName());
		placeHolders.put("DisplayName", player.getDisplayName());
		// Health values come from String.valueOf on the API's health type, so the format follows
		// that type.
		placeHolders.put("PlayerHealth", String.valueOf(player.getHealth()));
		placeHolders.put("PlayerMaxHealth", String.valueOf(player.getMaxHealth()));

		return replacePlaceHolders(originalMessage, placeHolders);
	}

	/**
	 * Internal method for creating a message including information about a
	 * living entity
	 * 
	 * @param originalMessage
	 *            Message pattern with placeholders
	 * @param livingEntity
	 *            LivingEntity object
	 * @param placeHolders
	 *            Values for all placeholders
	 * @return Message with replaced placeholders
	 */
	public static String msgWithLivingEntity(String originalMessage, LivingEntity livingEntity,
			HashMap<String, String> placeHolders) {
		if (!isValidMessage(originalMessage) || livingEntity == null || placeHolders == null)
			return null;

		// The entity keys go into the map before the {Entity} sub-template is resolved, so that
		// sub-template can use them.
		placeHolders.put("EntityType", livingEntity.getType().toString());
		placeHolders.put("EntityID", String.valueOf(livingEntity.getEntityId()));
		placeHolders.put("EntityHealth", String.valueOf(livingEntity.getHealth()));
		placeHolders.put("EntityMaxHealth", String.valueOf(livingEntity.getMaxHealth()));

		// The {Entity} text is built from its own template before the outer one. The outer pass
		// inserts it verbatim, so it must be fully resolved here. For a player, msgWithPlayer
		// writes the player keys into a copy of the map, so the outer keys stay as they are.
		if (livingEntity instanceof Player)
			placeHolders
					.put("Entity",
							msgWithPlayer(SplitXPConfig.getOriginalMessage("player"), (Player) livingEntity,
									new HashMap<String, String>(placeHolders)));
		else
			placeHolders.put("Entity", replacePlaceHolders(SplitXPConfig.getOriginalMessage("thisEntity"), placeHolders));

		return replacePlaceHolders(originalMessage, placeHolders);
	}

	/**
	 * Get message for a plugin state toggle (enabled / disabled)
	 * 
	 * @param newState
	 *            New plugin state
	 * @return Message with replaced placeholders
	 */
	public static String msgPluginStateToggled(Boolean newState) {
		HashMap<String, String> placeHolders = new HashMap<String, String>();

		// newState must not be null; unboxing it for the if throws a NullPointerException.
		if (newState)
			placeHolders.put("NewState", SplitXPConfig.getOriginalMessage("enabled"));
		else
			placeHolders.put("NewState", SplitXPConfig.getOriginalMessage("disabled"));

		return replacePlaceHolders(SplitXPConfig.getOriginalMessage("pluginStateToggled"), placeHolders);
	}

	/**
	 * Get message for a plugin state toggle (enabled / disabled) by a player
	 * 
	 * @param player
	 *            Player object
	 * @param newState
	 *            New plugin state
	 * @return Message with replaced placeholders
	 */
	public static String msgPluginStateToggledBy(Player player, Boolean newState) {
		HashMap<String, String> placeHolders = new HashMap<String, String>();

		if (newState)
			placeHolders.put("NewState", SplitXPConfig.getOriginalMessage("enabled"));
		else
			placeHolders.put("NewState", SplitXPConfig.getOriginalMessage("disabled"));

		return msgWithPlayer(SplitXPConfig.getOriginalMessage("pluginStateToggledBy"), player, placeHolders);
	}

	/**
	 * Get message for plugin permission issue
	 * 
	 * @return Message
	 */
	public static String msgNoPermission() {
		return SplitXPConfig.getOriginalMessage("pluginNoPermission");
	}

	/**
	 * Get message if a player got experience points from a living entity
	 * 
	 * @param experiencePoints
	 *            Amount of experience points
	 * @param livingEntity
	 *            LivingEntity object
	 * @return Message with replaced placeholders
	 */
	public static String msgSelfGotExperienceFromEntity(Integer experiencePoints, LivingEntity livingEntity) {
		// experiencePoints must not be null, because the comparison unboxes it. Zero or negative
		// amounts give null so no "got 0 XP" message is built.
		if (experiencePoints <= 0 || livingEntity == null)
			return null;

		HashMap<String, String> placeHolders = new HashMap<String, String>();
		placeHolders.put("Experience", String.valueOf(experiencePoints));

		return msgWithLivingEntity(SplitXPConfig.getOriginalMessage("selfGotExperienceFromEntity"), livingEntity,
				placeHolders);
	}

	/**
	 * Get message if a player got experience points from a living entity killed
	 * by another player
	 * 
	 * @param player
	 *            Player object
	 * @param experiencePoints
	 *            Amount of experience points
	 * @param livingEntity
	 *            LivingEntity object
	 * @return Message with replaced placeholders
	 */
	public static String msgOtherGotExperienceFromEntity(Player player, Integer experiencePoints,
			LivingEntity livingEntity) {
		if (player == null || experiencePoints <= 0 || livingEntity == null)
			return null;

		HashMap<String, String> placeHolders = new HashMap<String, String>();
		// These keys are set before msgWithLivingEntity adds the entity keys to the same map.
		placeHolders.put("PlayerName", player.getName());
		placeHolders.put("DisplayName", player.getDisplayName());
		placeHolders.put("Experience", String.valueOf(experiencePoints));

		return msgWithLivingEntity(SplitXPConfig.getOriginalMessage("otherGotExperienceFromEntity"), livingEntity,
				placeHolders);
	}

	/**
	 * Get message if a player got experience points from a block (mined)
	 * 
	 * @param experiencePoints
	 *            Amount of experience points
	 * @param block
	 *            Block object
	 * @return Message with replaced placeholders
	 */
	public static String msgSelfGotExperienceFromBlock(Integer experiencePoints, Block block) {
		if (experiencePoints <= 0 || block == null)
			return null;

		HashMap<String, String> placeHolders = new HashMap<String, String>();
		placeHolders.put("Experience", String.valueOf(experiencePoints));
		// Block messages have no entity, so only {Experience} and {BlockType} are available to
		// this template.
		placeHolders.put("BlockType", block.getType().toString());

		return replacePlaceHolders(SplitXPConfig.getOriginalMessage("selfGotExperienceFromBlock"), placeHolders);
	}

	/**
	 * Internal method to build a message about a player caused damage
	 * 
	 * @param originalMessage
	 *            Player caused damage message (self or other)
	 * @param damageDealt
	 *            Damage dealt
	 * @param livingEntity
	 *            LivingEntity object
	 * @param placeHolders
	 *            Values for other placeholders
	 * @return Message with replaced placeholders
	 */
	public static String msgDamageDealtSelf(String originalMessage, double damageDealt, LivingEntity livingEntity,
			HashMap<String, String> placeHolders) {

		// Zero or negative damage gives null, so only real hits produce a message.
		if (!isValidMessage(originalMessage) || damageDealt <= 0.0D || livingEntity == null || placeHolders == null)
			return null;

		// String.valueOf on a double always shows a decimal part: 4 damage reads "4.0" and 2.5
		// reads "2.5".
		placeHolders.put("DamageDealt", String.valueOf(damageDealt));
		placeHolders.put("EntityMaxHealth", String.valueOf(livingEntity.getMaxHealth()));
		placeHolders.put("EntityHealth", String.valueOf(livingEntity.getHealth()));

		return msgWithLivingEntity(originalMessage, livingEntity, placeHolders);
	}

	/**
	 * Internal method to build a message about a player other caused damage
	 * 
	 * @param originalMessage
	 *            Player caused damage message (self or other)
	 * @param player
	 *            Player object
	 * @param damageDealt
	 *            Damage dealt
	 * @param livingEntity
	 *            LivingEntity object
	 * @param placeHolders
	 *            Values for other placeholders
	 * @return Message with replaced placeholders
	 */
	public static String msgDamageDealtOther(String originalMessage, Player player, double damageDealt,
			LivingEntity livingEntity, HashMap<String, String> placeHolders) {

		if (!isValidMessage(originalMessage) || player == null || damageDealt <= 0.0D || livingEntity == null
				|| placeHolders == null)
			return null;

		placeHolders.put("PlayerName", player.getName());
		placeHolders.put("DisplayName", player.getDisplayName());
		placeHolders.put("DamageDealt", String.valueOf(damageDealt));
		placeHolders.put("EntityMaxHealth", String.valueOf(livingEntity.getMaxHealth()));
		placeHolders.put("EntityHealth", String.valueOf(livingEntity.getHealth()));

		return msgWithLivingEntity(originalMessage, livingEntity, placeHolders);
	}

	/**
	 * Build a message about a player caused damage
	 * 
	 * @param damageDealt
	 *            Damage dealt
	 * @param livingEntity
	 *            LivingEntity object
	 * @return Message with replaced placeholders
	 */
	public static String msgSelfDamageDealt(double damageDealt, LivingEntity livingEntity) {
		if (livingEntity == null || damageDealt <= 0.0D)
			return null;

		return msgDamageDealtSelf(SplitXPConfig.getOriginalMessage("damageSelf"), damageDealt, livingEntity,
				(new HashMap<String, String>()));
	}

	/**
	 * Build a message about a player caused damage
	 * 
	 * @param player
	 *            Player object
	 * @param damageDealt
	 *            Damage dealt
	 * @param livingEntity
	 *            LivingEntity object
	 * @return Message with replaced placeholders
	 */
	public static String msgOtherDamageDealt(Player player, double damageDealt, LivingEntity livingEntity) {
		if (player == null || damageDealt <= 0.0D || livingEntity == null)
			return null;

		return msgDamageDealtOther(SplitXPConfig.getOriginalMessage("damageOther"), player, damageDealt, livingEntity,
				(new HashMap<String, String>()));
	}

	/**
	 * Build a message about a player own arrow caused damage
	 * 
	 * @param damageDealt
	 *            Damage dealt
	 * @param livingEntity
	 *            LivingEntity object
	 * @return Message with replaced placeholders
	 */
	public static String msgOwnArrowDamageDealt(double damageDealt, LivingEntity livingEntity) {
		if (livingEntity == null || damageDealt <= 0.0D)
			return null;

		return msgDamageDealtSelf(SplitXPConfig.getOriginalMessage("damageOwnArrow"), damageDealt, livingEntity,
				(new HashMap<String, String>()));
	}

	/**
	 * Build a message about another players arrow caused damage
	 * 
	 * @param player
	 *            Player object
	 * @param damageDealt
	 *            Damage dealt
	 * @param livingEntity
	 *            LivingEntity object
	 * @return Message with replaced placeholders
	 */
	public static String msgOtherArrowDamageDealt(Player player, double damageDealt, LivingEntity livingEntity) {
		if (player == null || damageDealt <= 0.0D || livingEntity == null)
			return null;

		return msgDamageDealtOther(SplitXPConfig.getOriginalMessage("damageOtherArrow"), player, damageDealt,
				livingEntity, (new HashMap<String, String>()));
	}

	/**
	 * Build a message about a player own thrown potion caused damage
	 * 
	 * @param damageDealt
	 *            Damage dealt
	 * @param potion
	 *            ThrownPotion object
	 * @param livingEntity
	 *            LivingEntity object
	 * @return Message with replaced placeholders
	 */
	public static String msgOwnThrownPotionDamageDealt(double damageDealt, ThrownPotion potion,
			LivingEntity livingEntity) {
		if (damageDealt <= 0.0D || potion == null || livingEntity == null)
			return null;

		HashMap<String, String> placeHolders = new HashMap<String, String>();
		// Extra keys such as PotionType are put in first and survive, because the later helpers
		// only add damage, player and entity keys.
		placeHolders.put("PotionType", potion.getType().toString());

		return msgDamageDealtSelf(SplitXPConfig.getOriginalMessage("damageOwnThrownPotion"), damageDealt, livingEntity,
				placeHolders);
	}

	/**
	 * Build a message about another players thrown potion caused damage
	 * 
	 * @param player
	 *            Player object
	 * @param damageDealt
	 *            Damage dealt
	 * @param potion
	 *            ThrownPotion object
	 * @param livingEntity
	 *            LivingEntity object
	 * @return Message with replaced placeholders
	 */
	public static String msgOtherThrownPotionDamageDealt(Player player, double damageDealt, ThrownPotion potion,
			LivingEntity livingEntity) {
		if (player == null || potion == null || damageDealt <= 0.0D || livingEntity == null)
			return null;

		HashMap<String, String> placeHolders = new HashMap<String, String>();
		placeHolders.put("PotionType", potion.getType().toString());

		return msgDamageDealtOther(SplitXPConfig.getOriginalMessage("damageOtherThrownPotion"), player, damageDealt,
				livingEntity, placeHolders);
	}

	/**
	 * Build a message about a player own projectile (bullet) caused damage
	 * 
	 * @param projectile
	 *            Projectile object
	 * @param damageDealt
	 *            Damage dealt
	 * @param livingEntity
	 *            LivingEntity object
	 * @return Message with replaced placeholders
	 */
	public static String msgOwnProjectileDamageDealt(Projectile projectile, double damageDealt,
			LivingEntity livingEntity) {
		if (projectile == null || damageDealt <= 0.0D || livingEntity == null)
			return null;

		HashMap<String, String> placeHolders = new HashMap<String, String>();
		placeHolders.put("ProjectileType", projectile.getType().toString());

		return msgDamageDealtSelf(SplitXPConfig.getOriginalMessage("damageOwnProjectile"), damageDealt, livingEntity,
				placeHolders);
	}

	/**
	 * Build a message about another players projectile (bullet) caused damage
	 * 
	 * @param player
	 *            Player object
	 * @param projectile
	 *            Projectile object
	 * @param damageDealt
	 *            Damage dealt
	 * @param livingEntity
	 *            LivingEntity object
	 * @return Message with replaced placeholders
	 */
	public static String msgOtherProjectileDamageDealt(Player player, Projectile projectile, double damageDealt,
			LivingEntity livingEntity) {
		if (player == null || projectile == null || damageDealt <= 0.0D || livingEntity == null)
			return null;

		HashMap<String, String> placeHolders = new HashMap<String, String>();
		placeHolders.put("ProjectileType", projectile.getType().toString());

		return msgDamageDealtOther(SplitXPConfig.getOriginalMessage("damageOtherProjectile"), player, damageDealt,
				livingEntity, placeHolders);
	}

	/**
	 * Build a message about a player own tameable (mob) caused damage
	 * 
	 * @param tameableEntity
	 *            Tameable entity object
	 * @param damageDealt
	 *            Damage dealt
	 * @param livingEntity
	 *            LivingEntity object
	 * @return Message with replaced placeholders
	 */
	public static String msgOwnTameableDamageDealt(LivingEntity tameableEntity, double damageDealt,
			LivingEntity livingEntity) {
		if (tameableEntity == null || damageDealt <= 0.0D || livingEntity == null)
			return null;

		HashMap<String, String> placeHolders = new HashMap<String, String>();
		placeHolders.put("TameableType", tameableEntity.getType().toString());

		return msgDamageDealtSelf(SplitXPConfig.getOriginalMessage("damageOwnTameable"), damageDealt, livingEntity,
				placeHolders);
	}

	/**
	 * Build a message about another players tameable (mob) caused damage
	 * 
	 * @param tameableEntity
	 *            Tameable entity object
	 * @param player
	 *            Player object
	 * @param damageDealt
	 *            Damage dealt
	 * @param livingEntity
	 *            LivingEntity object
	 * @return Message with replaced placeholders
	 */
	public static String msgOtherTameableDamageDealt(LivingEntity tameableEntity, Player player, double damageDealt,
			LivingEntity livingEntity) {
		if (tameableEntity == null || player == null || damageDealt <= 0.0D || livingEntity == null)
			return null;

		HashMap<String, String> placeHolders = new HashMap<String, String>();
		placeHolders.put("TameableType", tameableEntity.getType().toString());

		return msgDamageDealtOther(SplitXPConfig.getOriginalMessage("damageOtherTameable"), player, damageDealt,
				livingEntity, placeHolders);
	}

	/**
	 * Build the middle part for a penalty message
	 * 
	 * @param experiencePoints
	 *            Amount of experience points
	 * @param items
	 *            Items lost (true) or not (false)
	 * @param placeHolders
	 *            HashMap for all placeholders
	 */
	public static void msgPenaltyMiddle(Integer experiencePoints, Boolean items, HashMap<String, String> placeHolders) {
		// This fills the {Middle} entry of the given map and returns nothing. A null map makes it
		// do nothing.
		if (placeHolders == null)
			return;

		// Starts empty so the result is "" when there is neither experience nor items. Callers
		// return null before reaching that case.
		String middleMsg = "";

		// experiencePoints and items must both be non-null because they are unboxed here.
		if (experiencePoints > 0) {
			placeHolders.put("Experience", String.valueOf(experiencePoints));

			// Resolved on its own because the outer template inserts {Middle} verbatim. For
			// example, 5 XP with items gives the experience text with {Experience}=5, then " ",
			// the "penaltyAnd" text, " ", and the "penaltyItems" text.
			middleMsg = replacePlaceHolders(SplitXPConfig.getOriginalMessage("penaltyExperience"), placeHolders);

			// The joining word goes in only when both parts are present. With 0 XP and items the
			// result is just the items text.
			if (items)
				middleMsg += " " + SplitXPConfig.getOriginalMessage("penaltyAnd") + " ";
		}

		if (items)
			middleMsg += SplitXPConfig.getOriginalMessage("penaltyItems");

		placeHolders.put("Middle", middleMsg);
	}

	/**
	 * Build a message about that a player lost experience points and/or items
	 * 
	 * @param experiencePoints
	 *            Amount of experience points
	 * @param items
	 *            Items lost (true) or not (false)
	 * @return Message with replaced placeholders
	 */
	public static String msgPenaltySelf(Integer experiencePoints, Boolean items) {
		if (experiencePoints <= 0 && !items)
			return null;

		HashMap<String, String> placeHolders = new HashMap<String, String>();

		msgPenaltyMiddle(experiencePoints, items, placeHolders);
		// Ending must be in the map before the final pass, which inserts it verbatim; placeholders
		// inside the ending text stay unexpanded.
		placeHolders.put("Ending", SplitXPConfig.getOriginalMessage("penaltySelfEnding"));

		return replacePlaceHolders(SplitXPConfig.getOriginalMessage("penaltySelf"), placeHolders);
	}

	/**
	 * Build a message about that a player lost experience points and/or items
	 * (broadcast)
	 * 
	 * @param player
	 *            Player object
	 * @param experiencePoints
	 *            Amount of experience points
	 * @param items
	 *            Items lost (true) or not (false)
	 * @return Message with replaced placeholders
	 */
	public static String msgPenaltyBroadcast(Player player, Integer experiencePoints, Boolean items) {
		if (player == null || (experiencePoints <= 0 && !items))
			return null;

		HashMap<String, String> placeHolders = new HashMap<String, String>();

		msgPenaltyMiddle(experiencePoints, items, placeHolders);
		placeHolders.put("Ending", SplitXPConfig.getOriginalMessage("penaltyBroadcastEnding"));

		// msgWithPlayer adds the player keys to the same map that already holds Middle and Ending.
		return msgWithPlayer(SplitXPConfig.getOriginalMessage("penaltyBroadcast"), player, placeHolders);
	}

	/**
	 * Build a message about the hint for battle damage messages toggle
	 * 
	 * @return Message with replaced placeholders
	 */
	public static String msgBattleDamageMessagesToggleHint() {
		return SplitXPConfig.getOriginalMessage("battleDamageMessagesToggleHint");
	}

	/**
	 * Build a message about the state of battle damage messages
	 * 
	 * @param newState
	 *            New state (true = enabled, false = disabled)
	 * @return Message with replace placeholders
	 */
	public static String msgBattleDamageMessagesToggled(Boolean newState) {
		// Unlike the other toggle messages, a null state returns null here instead of throwing on
		// unboxing.
		if (newState == null)
			return null;

		HashMap<String, String> placeHolders = new HashMap<String, String>();

		if (newState)
			placeHolders.put("NewState", SplitXPConfig.getOriginalMessage("enabled"));
		else
			placeHolders.put("NewState", SplitXPConfig.getOriginalMessage("disabled"));

		return replacePlaceHolders(SplitXPConfig.getOriginalMessage("battleDamageMessagesState"), placeHolders);
	}

	/**
	 * Build a message about when a player teleport was aborted in battle
	 * 
	 * @return Message with replaced placeholders
	 */
	public static String msgBattleSelfTeleportAborted() {
		return SplitXPConfig.getOriginalMessage("battleSelfTeleportAborted");
	}

	/**
	 * Build a message about when another player teleported in combat mode
	 * 
	 * @param player
	 *            Player object
	 * @return Message with replaced placeholders
	 */
	public static String msgBattleBroadcastTeleported(Player player) {
		if (player == null)
			return null;

		return msgWithPlayer(SplitXPConfig.getOriginalMessage("battleBroadcastTeleported"), player,
				(new HashMap<String, String>()));
	}

	/**
	 * Build a message about when another player teleport was aborted in combat
	 * mode
	 * 
	 * @param player
	 *            Player object
	 * @return Message with replaced placeholders
	 */
	public static String msgBattleBroadcastTeleportAborted(Player player) {
		if (player == null)
			return null;

		return msgWithPlayer(SplitXPConfig.getOriginalMessage("battleBroadcastTeleportAborted"), player,
				(new HashMap<String, String>()));
	}

	/**
	 * Build a message about when another player used a portal in combat mode
	 * 
	 * @param player
	 *            Player object
	 * @return Message with replaced placeholders
	 */
	public static String msgBattleBroadcastPortal(Player player) {
		if (player == null)
			return null;

		return msgWithPlayer(SplitXPConfig.getOriginalMessage("battleBroadcastPortal"), player,
				(new HashMap<String, String>()));
	}

	/**
	 * Build a message about when a player portal use was aborted in combat mode
	 * 
	 * @return Message with replaced placeholders
	 */
	public static String msgBattleSelfPortalAborted() {
		return SplitXPConfig.getOriginalMessage("battleSelfPortalAborted");
	}

	/**
	 * Build a message about when another player portal use was aborted in
	 * combat mode
	 * 
	 * @param player
	 *            Player object
	 * @return Message with replaced placeholders
	 */
	public static String msgBattleBroadcastPortalAborted(Player player) {
		if (player == null)
			return null;

		return msgWithPlayer(SplitXPConfig.getOriginalMessage("battleBroadcastPortalAborted"), player,
				(new HashMap<String, String>()));
	}

	/**
	 * Build a message about when another player changed world in combat mode
	 * 
	 * @param player
	 *            Player object
	 * @return Message with replaced placeholders
	 */
	public static String msgBattleBroadcastChangedWorld(Player player) {
		if (player == null)
			return null;

		return msgWithPlayer(SplitXPConfig.getOriginalMessage("battleBroadcastChangedWorld"), player,
				(new HashMap<String, String>()));
	}

	/**
	 * Build a message about when a player toggles creative mode in combat mode
	 * 
	 * @return Message with replaced placeholders
	 */
	public static String msgBattleSelfCreativeAborted() {
		return SplitXPConfig.getOriginalMessage("battleSelfCreativeAborted");
	}

	/**
	 * Build a message about when another player toggles creative mode in combat
	 * mode
	 * 
	 * @param player
	 *            Player object
	 * @return Message with replaced placeholders
	 */
	public static String msgBattleBroadcastCreativeAborted(Player player) {
		if (player == null)
			return null;

		return msgWithPlayer(SplitXPConfig.getOriginalMessage("battleBroadcastCreativeAborted"), player,
				(new HashMap<String, String>()));
	}

	/**
	 * Build a message about when another player left the game in combat mode
	 * 
	 * @param player
	 *            Player object
	 * @return Message with replaced placeholders
	 */
	public static String msgBattleBroadcastLeftGame(Player player) {
		if (player == null)
			return null;

		return msgWithPlayer(SplitXPConfig.getOriginalMessage("battleBroadcastLeftGame"), player,
				(new HashMap<String, String>()));
	}

	/**
	 * Build a message about when another player respawned
	 * 
	 * @param player
	 *            Player object
	 * @return Message with replaced placeholders
	 */
	public static String msgBroadcastRespawned(Player player) {
		if (player == null)
			return null;

		return msgWithPlayer(SplitXPConfig.getOriginalMessage("broadcastRespawned"), player,
				(new HashMap<String, String>()));
	}

}
