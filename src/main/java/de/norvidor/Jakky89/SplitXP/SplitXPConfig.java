/*
 * Holds the plugin's settings as static fields, filled first from hard-coded defaults and then
 * from the Bukkit FileConfiguration returned by SplitXP.getSxpConfiguration. Other classes call it
 * to check worlds, players, mobs, killers and command senders. The constructor fixes the start-up
 * order: loadOwnDefaults creates the lists, refreshConfigVars clears and refills them from the
 * file, then saveToConfigFile writes the file back. Some getters return cached fields while others
 * read config on each call, so setConfigOption alone reaches only the latter. Per-player
 * damage-message choices live in a separate map that is loaded and saved through SplitXPStorage.
 */
package de.norvidor.Jakky89.SplitXP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

public class SplitXPConfig {
    // Define main config objects etc to not load things too often.
    private static FileConfiguration config;
    /**
     * Master switch read by the isEnabled and isValid checks. It is never read from the file:
     * loadOwnDefaults sets it to true, setSxpState changes it, and a failed refreshConfigVars
     * turns it off.
     */
    private static boolean sxpEnabled;
    private static boolean debugEnabled;
    private static String language;
     /**
      * Holds lowercased world names. The entry "all" here, or in the environments list, enables
      * every world.
      */
     private static List<String> enabledInWorldNames;
    private static List<String> enabledInWorldEnvironments;
    private static boolean splitPlayerExp;
     /**
      * When true, isValidKiller accepts only a player killer that also passes isValidDamager.
      */
     private static boolean onlySplitExpWhenKillerWasPlayer;
    private static boolean excludeCreativePlayers;
    private static Integer maxExpPerPlayer;
    private static boolean battleEnabled;
    private static boolean battleDamageMessagesDefaultState;
    /**
     * refreshConfigVars reads both values with no fallback argument, unlike the other numbers
     * here; loadOwnDefaults starts both at 0.
     */
    private static int maxDamagePerHit;
    private static int maxDamagePerPlayer;
    /**
     * Per-player override of battleDamageMessagesDefaultState, keyed by the exact, case-sensitive
     * player name.
     */
    private static HashMap<String, Boolean> playerDamageMessageStates;
    /**
     * Lowercased player names that hasRight accepts, plus the token "op", which admits any
     * operator.
     */
    private static List<String> playersWithRights;
    private static boolean battleRestrictionsExcludePermitted;
    private static boolean splitMobExp;
    /**
     * Lowercased entity type names such as "zombie", or "all" for every type.
     */
    private static List<String> enabledForMobTypes;

    /**
     * Must run before refreshConfigVars, which calls clear() on the lists created here.
     * copyDefaults(true) makes missing keys get filled from the configuration's defaults when it
     * is saved.
     */
    public static void loadOwnDefaults() {
            sxpEnabled = true;

        config = SplitXP.getSxpConfiguration();
        config.options().copyDefaults(true);

            debugEnabled = false;
            language = "en";

            enabledInWorldNames = new ArrayList<String>();
            enabledInWorldNames.add("all");

            enabledInWorldEnvironments = new ArrayList<String>();
            enabledInWorldEnvironments.add("all");

            splitPlayerExp = true;

            excludeCreativePlayers = true;
            maxExpPerPlayer = 20000;

            splitMobExp = true;

            onlySplitExpWhenKillerWasPlayer = true;

            enabledForMobTypes = new ArrayList<String>();
            enabledForMobTypes.add("all");

            battleEnabled = true;

            maxDamagePerHit = 0;
            maxDamagePerPlayer = 0;

            battleDamageMessagesDefaultState = true;
            playerDamageMessageStates = new HashMap<String, Boolean>();

            playersWithRights = new ArrayList<String>();
            playersWithRights.add("op");

            battleRestrictionsExcludePermitted = false;
    }

    /**
     * Rereads every cached value except sxpEnabled, lowercasing list entries so later contains()
     * checks match lowercased names. Each list is emptied before refilling, so a missing or empty
     * key leaves it empty. For example, names [] with environments ["all"] still enables every
     * world. An exception disables splitting and reports the message to the log and to cs.
     */
    public static void refreshConfigVars(CommandSender cs) {
        try {
        long startTime = System.currentTimeMillis();
        config = SplitXP.getSxpConfiguration();

        // Show info message that we're reloading the config cache etc
        SplitXPMessages.doLog(Level.INFO, "Refreshing configuration cache...");

        // Get main config values
            debugEnabled = config.getBoolean("main.debug", false);
            language = config.getString("main.language", "en");
            onlySplitExpWhenKillerWasPlayer = config.getBoolean("split.killerMustBePlayer", true);

            // Get list of enabled world names
            enabledInWorldNames.clear();
            for( String wn : config.getStringList("split.worlds.names") ) {
                enabledInWorldNames.add(wn.toLowerCase());
            }

            // Get list of enabled world environments
            enabledInWorldEnvironments.clear();
            for( String we : config.getStringList("split.worlds.environments") ) {
                enabledInWorldEnvironments.add(we.toLowerCase());
            }

            splitMobExp = config.getBoolean("split.mobs.enabled", true);

            // Get list of enabled mob types
            enabledForMobTypes.clear();
            for( String mt : config.getStringList("split.mobs.types") ) {
                enabledForMobTypes.add(mt.toLowerCase());
            }

            splitPlayerExp = config.getBoolean("split.players.enabled", true);
            excludeCreativePlayers = config.getBoolean("split.players.excludeCreative", true);
            maxExpPerPlayer = config.getInt("split.players.maxExp", 20000);

            battleEnabled = config.getBoolean("battle.enabled", true);
            maxDamagePerHit = config.getInt("battle.maxDamagePerHit");
            maxDamagePerPlayer = config.getInt("battle.maxDamagePerPlayer");
            battleDamageMessagesDefaultState = config.getBoolean("battle.damageMessagesDefaultState", true);

            // Get list of player with rights
            playersWithRights.clear();
            for( String pr : config.getStringList("rights") ) {
                playersWithRights.add(pr.toLowerCase());
            }

            battleRestrictionsExcludePermitted = config.getBoolean("battle.restrictionsExcludePermitted", false);

            // Show info message and send message to command sender and ops
            String message = "Configuration cache successfully refreshed (took " + String.valueOf(System.currentTimeMillis() - startTime) + "ms).";
            SplitXPMessages.doLog(Level.INFO, message);

            // The result goes to the sender, then to operators with the sender's name passed
            // along. With no sender, it goes only to operators.
            if( cs != null ) {
                SplitXPMessages.sendMessage(cs, message);
                SplitXPMessages.sendToOPs(message, cs.getName());
            } else {
                SplitXPMessages.sendToOPs(message, null);
            }

        } catch( Exception e ) {
            // Fields read before the exception keep their new values and later ones keep the old
            // values; splitting is switched off here.
            setSxpState(null, false);

            String message = "Error while caching configuration options: " + e.getMessage() + " - Plugin disabled.";
            SplitXPMessages.doLog(Level.WARNING, message);

            if( cs != null ) {
                SplitXPMessages.sendMessage(cs, message);
            }
        }
    }

    /**
     * Writes the in-memory configuration through SplitXP.saveSxpConfiguration and returns whether
     * that succeeded. Only a Player sender also gets the result as a chat message.
     */
    public static Boolean saveToConfigFile(CommandSender cs) {
        SplitXPMessages.doLog(Level.INFO, "Updating configuration file...");

        try {
            SplitXP.saveSxpConfiguration();
            SplitXPMessages.doLog(Level.INFO, "Configuration file updated.");

            if( cs != null && cs instanceof Player) {
                SplitXPMessages.sendMessage((Player) cs, "Configuration file updated.");
            }

            return true;
        } catch( Exception exception ) {
            String message = "Could not update configuration file: " + String.valueOf(exception.getMessage());
            SplitXPMessages.doLog(Level.WARNING, message);

            if( cs != null && cs instanceof Player ) {
                SplitXPMessages.sendMessage((Player) cs, message);
            }

            return false;
        }
    }

    /**
     * Order matters: the defaults create the lists that refreshConfigVars clears, and the final
     * save writes the loaded configuration, with copied defaults, back to the file.
     */
    public SplitXPConfig() {
        // Load default values
        loadOwnDefaults();

        // Refresh runtime config variables
        refreshConfigVars(null);

        // Create or update configuration file
        saveToConfigFile(null);

        if( debugEnabled ) {
            SplitXPMessages.doDebug("SplitXPConfig object created and initialized.");
        }
    }

    /**
     * Sets a value in the in-memory configuration and, when permanent is true, saves the file; if
     * the save fails, the value stays in memory and is reported as temporary. Nothing happens when
     * the path is blank or the value or permanent is null, and a value equal to the stored one is
     * only reported. The typed setters below pass false for refreshConfigVars and assign their own
     * cached field instead.
     */
    public static void setConfigOption(CommandSender cs, String configOptionPath, Object configOptionValue, Boolean permanent, Boolean refreshConfigVars) {
        if( configOptionPath != null && !configOptionPath.trim().isEmpty() && configOptionValue != null && permanent != null ) {

            // Dont change values that already have the same value
            if(config.get(configOptionPath).equals(configOptionValue)) {

                String message = "Configuration option " +String.valueOf(configOptionPath) + " already has this value!";
                SplitXPMessages.doLog(Level.INFO, message);

                if( cs != null && cs instanceof Player ) {
                    SplitXPMessages.sendMessage((Player) cs, message);
                }

                return;
            }

            config.set(configOptionPath, configOptionValue);

            String message = "Configuration option " +String.valueOf(configOptionPath) + " has been ";

            if( permanent && saveToConfigFile(cs) ) {
                message += "permanently";
            } else {
                message += "temporarily";
            }

            message += " set to " + configOptionValue.toString() + ".";
            SplitXPMessages.doLog(Level.INFO, message);

            if( cs != null && cs instanceof Player ) {
                SplitXPMessages.sendMessage((Player) cs, message);
            }

            if( refreshConfigVars ) {
                refreshConfigVars(cs);
            }
        }
    }

    /**
     * Replaces the whole map only when SplitXPStorage returns a non-null result; a null result or
     * an exception keeps the previous map.
     */
    public static void loadPlayersDamageMessageStates() {
        try {
            final long startTime = System.currentTimeMillis();
            HashMap<String, Boolean> tmpDamageMessageStates = (HashMap<String, Boolean>) SplitXPStorage.loadPlayerDamageMessageStates();

            if( tmpDamageMessageStates != null ) {
                playerDamageMessageStates = tmpDamageMessageStates;
                SplitXPMessages.doLog(Level.INFO, String.valueOf(playerDamageMessageStates.size()) + " players damage messages states have been loaded in " + String.valueOf(System.currentTimeMillis() - startTime) + "ms.");
            }
        } catch( Exception e ) {
            SplitXPMessages.doLog(Level.WARNING, "Could not load players damage messages states from file: " + String.valueOf(e.getMessage()));
        }
    }

    /**
     * The exact name is looked up first. A missing entry, an empty map, or a null or empty name
     * all fall back to the configured default state.
     */
    public static Boolean hasPlayerDamageMessagesEnabled(String exactPlayerName) {
        if( exactPlayerName != null && !exactPlayerName.isEmpty() && playerDamageMessageStates != null && !playerDamageMessageStates.isEmpty() ) {
            final Boolean msgState = playerDamageMessageStates.get(exactPlayerName);

            if( msgState != null ) {
                return msgState;
            }
        }

        return battleDamageMessagesDefaultState;
    }

    public static void togglePlayerDamageMessages(Player player, Boolean newState) {
        if( player == null || newState == null ) return;

        final String playerName = player.getName();
        if( !playerName.isEmpty() ) {
            // put returns the previous state, which is null on a player's first toggle. The save
            // and the confirmation happen only when that previous value is not the same Boolean
            // object as newState.
            if( playerDamageMessageStates.put(playerName, newState) != newState ) {
                long startTime = System.currentTimeMillis();

                try {
                    if( SplitXPStorage.savePlayerDamageMessageStates(SplitXPConfig.playerDamageMessageStates) ) {
                        SplitXPMessages.doLog(Level.INFO, "Damage message states successfully saved in " + String.valueOf(System.currentTimeMillis() - startTime) + " milliseconds.");
                    }
                } catch ( Exception e ) {
                    // A failed save is only logged; the new state stays in memory and the player
                    // is still told about it.
                    SplitXPMessages.doLog(Level.INFO, "Could not save player damage message states!");
                }

                SplitXPMessages.sendMessage(player, SplitXPMessages.msgBattleDamageMessagesToggled(newState));
            }
        }
    }

    public static Boolean isEnabledAtAll() {
        return sxpEnabled;
    }

    /**
     * Passes when any one of four tests holds: "all" is in either list, the lowercased world name
     * is in the names list, or the lowercased environment name is in the environments list. For
     * example, with names ["survival"] and environments ["nether"], a world named "Survival"
     * passes by name and any nether world passes by environment.
     */
    public static Boolean isEnabledInWorld(World world) {
        if( SplitXPConfig.sxpEnabled && world != null ) {
            if( enabledInWorldNames.contains("all") || enabledInWorldNames.contains(world.getName().toLowerCase()) || enabledInWorldEnvironments.contains("all") || enabledInWorldEnvironments.contains(world.getEnvironment().name().toLowerCase()) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passes only when player splitting is on and the world is enabled; while creative players are
     * excluded, the player must also not be in creative mode.
     */
    public static Boolean isEnabledForPlayer(Player player) {
        if( SplitXPConfig.sxpEnabled && SplitXPConfig.splitPlayerExp && player != null ) {
            if( isEnabledInWorld(player.getWorld()) && (!SplitXPConfig.excludeCreativePlayers || player.getGameMode() != GameMode.CREATIVE) ) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEnabledForLivingEntity(LivingEntity livingEntity ) {
        if( SplitXPConfig.sxpEnabled && SplitXPConfig.splitMobExp && livingEntity != null ) {
            // Mob types are matched by the lowercased entity type name; for example, ZOMBIE
            // becomes "zombie".
            if( isEnabledInWorld(livingEntity.getWorld()) && ( enabledForMobTypes.contains("all") || enabledForMobTypes.contains( livingEntity.getType().toString().toLowerCase() ) ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Players are checked by the player rules and every other living entity by the mob rules; null
     * is never enabled.
     */
    public static boolean isEnabled(LivingEntity livingEntity ) {
        if( livingEntity != null ) {
            if( livingEntity instanceof Player )
                return isEnabledForPlayer((Player) livingEntity);
            return isEnabledForLivingEntity(livingEntity);
        }
        return false;
    }

    /**
     * A damager counts only while online and, when creative players are excluded, not in creative
     * mode.
     */
    public static boolean isValidDamager(Player damager ) {
        if( SplitXPConfig.sxpEnabled && damager != null && damager.isOnline() && (damager.getGameMode() != GameMode.CREATIVE || !SplitXPConfig.excludeCreativePlayers) ) {
            return true;
        }
        return false;
    }

    public static boolean isValidKiller(Entity killer ) {
        // When the killer need not be a player, any non-null entity qualifies; otherwise it must
        // be a Player that passes isValidDamager.
        if( SplitXPConfig.sxpEnabled && killer != null && ( !onlySplitExpWhenKillerWasPlayer() || (killer instanceof Player && isValidDamager((Player) killer)) ) ) {
            return true;
        }
        return false;
    }

    public static boolean debugEnabled() {
        return debugEnabled;
    }
    /**
     * Unlike the cached getters, this reads config on each call, so a change through
     * setConfigOption applies at once.
     */
    public static boolean broadcastMessages() {
        return config.getBoolean("main.broadcastMessages", true);
    }
    public static int toggleHintMessageInterval() {
        return config.getInt("main.toggleHintMessageInterval", 30);
    }
    public static int cleanUpTaskMinEntries() {
        return config.getInt("main.cleanUpTaskMinEntries", 20);
    }
    public static int maxExpPerPlayer() {
        return maxExpPerPlayer;
    }
    public static boolean giveBlockExpDirectly() {
        return config.getBoolean("main.giveBlockExpDirectlyToMiner", false);
    }
    public static boolean splitOnMobDeath() {
        return splitMobExp;
    }
    public static boolean splitOnPlayerDeath() {
        return splitPlayerExp;
    }
    public static boolean onlySplitExpWhenKillerWasPlayer() {
        return onlySplitExpWhenKillerWasPlayer;
    }
    public static boolean experienceAmountOnlyDependsOnDamageDealtByPlayers() {
        return config.getBoolean("split.experienceAmountOnlyDependsOnDamageDealtByPlayers", true);
    }
    public static boolean dropRemainingExperience() {
        return config.getBoolean("split.dropRemainingExperience", false);
    }
    public static int maxDamagePerHit() {
        return maxDamagePerHit;
    }
    public static int maxDamagePerPlayer() {
        return maxDamagePerPlayer;
    }
    public static boolean excludeCreativePlayers() {
        return excludeCreativePlayers;
    }
    public static boolean onlySplitPlayerExpWhenKillerWasPlayer() {
        return onlySplitExpWhenKillerWasPlayer;
    }
    public static boolean battleEnabled() {
        return battleEnabled;
    }
    public static boolean battleRestrictionsExcludePermitted() {
        return battleRestrictionsExcludePermitted;
    }
    /**
     * This and the other battle getters below read config live, so setBattleTimeOut and
     * setBattlePenaltyMaxHealth need no cached field.
     */
    public static int battleTimeOut() {
        return config.getInt("battle.timeOut", 10);
    }
    public static boolean battleAbortTeleportation() {
        return config.getBoolean("battle.abortTeleportation", true);
    }
    public static boolean battlePenaltyEnabled() {
        return config.getBoolean("battle.penalty.enabled", false);
    }
    public static boolean battlePenaltySplitExp() {
        return config.getBoolean("battle.penalty.splitExperience", false);
    }
    public static int battlePenaltyMaxHealth() {
        return config.getInt("battle.penalty.maxHealth", 5);
    }
    public static boolean battlePenaltyClearInventory() {
        return config.getBoolean("battle.penalty.clearInventory", false);
    }

    public static String getOriginalMessage(String msgKey) {
        // Looks up the path messages.<key>.<language> in the configuration.
        return config.getString("messages." + msgKey + "." + language);
    }

    public static String getColorizedMessage(String msgKey) {
        // Turns color codes written with & into the section sign that Minecraft uses, so "&cHi"
        // becomes "§cHi". Only hex digits are converted, so "&l" stays as typed.
        return getOriginalMessage(msgKey).replaceAll("&([0-9a-fA-F])", "\u00a7$1");
    }

    /**
     * Rereads the file from disk, takes the new configuration object, then refreshes the cached
     * values; sxpEnabled keeps its current value.
     */
    public static void reload(CommandSender cs) {
        // Reload configuration file
        SplitXP.reloadSxpConfiguration();

        config = SplitXP.getSxpConfiguration();

        // Refresh runtime config variables
        refreshConfigVars(cs);

        // Send messages
        if( cs != null ) {
            SplitXPMessages.sendMessage(cs, "Configuration file has been reloaded by you.");
        } else {
            SplitXPMessages.sendToOPs("Configuration file has been reloaded.", null);
        }
    }

    /**
     * An empty list grants no one, operators included. The "op" entry admits any operator, and
     * named players are matched by lowercased name.
     */
    public static boolean hasRight(CommandSender cs) {
        if( cs != null && playersWithRights != null && !playersWithRights.isEmpty() ) {
            if( ( playersWithRights.contains("op") && cs.isOp() ) || ( cs instanceof Player && playersWithRights.contains(( (Player) cs ).getName().toLowerCase()) ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only on a real change, so enabling an already enabled plugin sends no messages. A
     * player sender is told directly, and any broadcast also passes the player's name. Any other
     * or null sender, as on a failed config refresh, only triggers the general broadcast.
     */
    public static void setSxpState(CommandSender cs, Boolean sxpEnable) {
        if( !sxpEnable && SplitXPConfig.sxpEnabled ) {
            SplitXPConfig.sxpEnabled = false;
            SplitXPMessages.doLog(Level.INFO, "Experience splitting disabled.");

            // Send targeted messages
            if( cs != null && cs instanceof Player ) {
                Player player = (Player) cs;
                SplitXPMessages.sendMessage(player, "You have disabled experience splitting.");

                // Broadcast message to players if configuration option "broadcastMessages" is enabled
                if( broadcastMessages() ) {
                    SplitXPMessages.broadcastMessage( SplitXPMessages.msgPluginStateToggledBy(player, false), player.getName() );
                }
            } else if( broadcastMessages() ) { // Let's say console has enabled/disabled sxp, lets broadcast this too .--.
                SplitXPMessages.broadcastMessage( SplitXPMessages.msgPluginStateToggled(false) );
            }
        } else if ( sxpEnable && !SplitXPConfig.sxpEnabled ) {
            SplitXPConfig.sxpEnabled = true;
            SplitXPMessages.doLog(Level.INFO, "Experience splitting enabled!");

            // Send targeted messages
            if( cs != null && cs instanceof Player ) {
                Player player = (Player) cs;
                SplitXPMessages.sendMessage(player, "You have enabled experience splitting!");

                // Broadcast message to players if configuration option "broadcastMessages" is enabled
                if( broadcastMessages() ) {
                    SplitXPMessages.broadcastMessage( SplitXPMessages.msgPluginStateToggledBy(player, true), player.getName() );
                }

            } else if( broadcastMessages() ) { // Let's say console has enabled/disabled sxp, lets broadcast this too .--.
                SplitXPMessages.broadcastMessage( SplitXPMessages.msgPluginStateToggled(true) );
            }
        }
    }

    /**
     * Each typed setter assigns its cached field before calling setConfigOption. The field
     * therefore changes even when setConfigOption stops early for an equal value or a null
     * permanent flag.
     */
    public static void setDebug(CommandSender cs, Boolean enabled, Boolean permanent) {
        debugEnabled = enabled;
        setConfigOption(cs, "main.debug", enabled, permanent, false);
    }

    public static void setSplitMobExp(CommandSender cs, Boolean enabled, Boolean permanent) {
        splitMobExp = enabled;
        setConfigOption(cs, "split.mobs.enabled", enabled, permanent, false);
    }

    public static void setPlayersMaxExperience(CommandSender cs, Integer maxExp, Boolean permanent) {
        maxExpPerPlayer = maxExp;
        setConfigOption(cs, "split.players.maxExp", maxExp, permanent, false);
    }

    public static void setSplitPlayerExp(CommandSender cs, Boolean enabled, Boolean permanent) {
        splitPlayerExp = enabled;
        setConfigOption(cs, "split.players.enabled", enabled, permanent, false);
    }

    public static void setBattleTimeOut(CommandSender cs, Integer seconds, Boolean permanent) {
        setConfigOption(cs, "battle.timeOut", seconds, permanent, false);
    }

    public static void setBattlePenaltyMaxHealth(CommandSender cs, Integer health, Boolean permanent) {
        setConfigOption(cs, "battle.penalty.maxHealth", health, permanent, false);
    }

    /**
     * Checks that every direct child of the messages section has an entry for the given language,
     * stopping at the first one without it. An empty messages section yields true.
     */
    public static boolean hasLanguageAllMessageKeys( String otherLanguage ) {
        Boolean tmpAvail = true;
        final ConfigurationSection messagesSection = config.getConfigurationSection("messages");
        final Set<String> messageKeys = messagesSection.getKeys(false);

        for( String msgKey : messageKeys ) {
            // Paths are relative to the "messages" section
            if( !messagesSection.getConfigurationSection(msgKey).contains(otherLanguage) ) {
                tmpAvail = false;
                break;
            }
        }

        return tmpAvail;
    }

    /**
     * The new language is applied even when keys are missing; the check only logs a warning, and
     * getOriginalMessage returns null for those keys.
     */
    public static void setLanguage(CommandSender cs, String newLanguage, Boolean permanent) {
        language = newLanguage;
        setConfigOption(cs, "main.language", newLanguage, permanent, false);

        if( !hasLanguageAllMessageKeys(newLanguage) ) {
            SplitXPMessages.doLog(Level.WARNING, "Message keys for language " + newLanguage + " missing!");
        }
    }

}
