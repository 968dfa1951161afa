/*
 * Turns Bukkit events into the plugin's shared-experience bookkeeping. Damage to enabled living
 * entities is credited to a player, either directly, through a projectile's shooter or through a
 * tameable's owner, recorded by SplitXP.addEntityDamage, and announced to the damagers involved.
 * On death, SplitXP.splitExperience hands out the dropped experience and the vanilla drop is
 * replaced by its leftover or by zero. Quits, world changes, teleports, portals and creative
 * switches by players for whom SplitXP.inBattle is true are cancelled, broadcast or penalized, and
 * respawning removes the player from tracking.
 */
package de.norvidor.Jakky89.SplitXP;

import java.util.Iterator;
import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public class SplitXPListener implements Listener {
	/**
	 * Registration happens in the constructor, so handlers are live as soon as an instance exists;
	 * constructing a second instance would register every handler again and process each event
	 * twice.
	 */
	public SplitXPListener() {
		SplitXP.getSxpServer().getPluginManager().registerEvents(this, SplitXP.getSxpJavaPlugin());
	}

	/**
	 * Runs at HIGH so handlers at lower priorities have already set the dropped amount that is
	 * read here.
	 */
	@EventHandler(priority=EventPriority.HIGH)
	public void onEntityDeath(EntityDeathEvent event) {
		LivingEntity livingEntity = event.getEntity();
		if (livingEntity == null) return;
		Integer experience = event.getDroppedExp();
		// Nothing to split, so the vanilla drop is left as it is; the same applies when the entity
		// type is disabled or the killer is not valid.
		if (experience <= 0) return;
		if (!SplitXPConfig.isEnabled(livingEntity)) return;
		Entity killer = livingEntity.getKiller();
		if (!SplitXPConfig.isValidKiller(killer)) return;
		if (SplitXPConfig.debugEnabled()) SplitXPMessages.doDebug("Entity " + livingEntity.getType().toString() + " with UUID " + livingEntity.getUniqueId().toString() + " has been killed by " + killer.getType().toString() + ". It would drop  " + String.valueOf(experience) + " experience points. Splitting...");
		// The amount returned is what splitExperience did not hand out. For example, 10 dropped
		// and 3 returned gives a drop of 3 when dropRemainingExperience is on and 0 when it is
		// off. A return of 0 always clears the drop, so the shares already given are not paid out
		// a second time as orbs.
		Integer remainingExp = SplitXP.splitExperience(livingEntity, experience);
		if (remainingExp > 0 && SplitXPConfig.dropRemainingExperience()) {
			event.setDroppedExp(remainingExp);
		} else {
			event.setDroppedExp(0);
		}
		return;
	}
	
	/**
	 * ignoreCancelled keeps hits that another plugin has already cancelled from being recorded as
	 * damage.
	 */
	@EventHandler(priority=EventPriority.HIGH, ignoreCancelled=true)
	public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
		if (SplitXPConfig.debugEnabled()) SplitXPMessages.doDebug("Event: onEntityDamageByEntity");
		Entity entity = event.getEntity();
		// Only living targets collect damage for a later split.
		if (!(entity instanceof LivingEntity)) {
			if (SplitXPConfig.debugEnabled()) SplitXPMessages.doDebug("Entity " + entity.getType().toString() + " is not a living entity! Not continuing processing.");
			return;
		}
		double damageDealt = event.getDamage();
		if (damageDealt <= 0) {
			if (SplitXPConfig.debugEnabled()) SplitXPMessages.doDebug("No damage dealt! Not continuing processing.");
			return;
		}
		Entity damagerEntity = event.getDamager();
		if (damagerEntity == null) {
			if (SplitXPConfig.debugEnabled()) SplitXPMessages.doDebug("Damager is null! Not continuing processing.");
			return;
		}
		// The instanceof check above guarantees this cast.
		LivingEntity livingEntity = (LivingEntity)entity;
		if (!SplitXPConfig.isEnabled(livingEntity)) return;
		Object damageSource = damagerEntity;
		// Arrows and other projectiles are credited to their shooter, and tamed mobs to their
		// owner, who is a Player only while he is online. Only a Player source is recorded.
		if (damagerEntity instanceof Projectile) {
			damageSource = ((Projectile)damagerEntity).getShooter();
		} else if (damagerEntity instanceof Tameable) {
			damageSource = ((Tameable)damagerEntity).getOwner();
		}
		// A non-player source is skipped: no damage is recorded and the hit goes ahead unchanged.
		// This covers a mob damager, a projectile with a non-player shooter, and a tame mob whose
		// owner is not an online Player.
		if (damageSource instanceof Player) {
			Player playerDamager = (Player)damageSource;
			// A player that fails isValidDamager has the whole hit cancelled, not just left out of
			// the record.
			if (!SplitXPConfig.isValidDamager(playerDamager)) {
				event.setCancelled(true);
				return;
			}
			// The value returned by addEntityDamage replaces the raw event damage, so messages
			// appear only when it is positive, and they report the returned amount.
			damageDealt = SplitXP.addEntityDamage(livingEntity, playerDamager, damageDealt);
			if (damageDealt > 0) {
                // Damage Messages
                Set<String> otherDamagerNames = SplitXP.getDamagerNamesOfEntity(livingEntity.getUniqueId());
                String playerDamagerName = playerDamager.getName();
                String tmpMessageToOthers = null;
                // Order matters because Arrow and ThrownPotion are both Projectiles. With the
                // generic Projectile branch first, the arrow and potion messages could never be
                // chosen. A direct Player hit gets the "self" wording, and any other
                // shooter-credited projectile gets the generic one.
                if (damagerEntity instanceof Player) {
                    if (SplitXPConfig.hasPlayerDamageMessagesEnabled(playerDamagerName)) 
                        SplitXPMessages.sendMessage(playerDamager, SplitXPMessages.msgSelfDamageDealt(damageDealt, livingEntity));
                    // A message to others is built only when the damager set holds more than one
                    // name; with a single name there is nobody else to tell.
                    if (otherDamagerNames != null && otherDamagerNames.size() > 1) tmpMessageToOthers = SplitXPMessages.msgOtherDamageDealt(playerDamager, damageDealt, livingEntity);
                } else if (damagerEntity instanceof Arrow) {
                    if (SplitXPConfig.hasPlayerDamageMessagesEnabled(playerDamagerName)) 
                        SplitXPMessages.sendMessage(playerDamager, SplitXPMessages.msgOwnArrowDamageDealt(damageDealt, livingEntity));
                    if (otherDamagerNames != null && otherDamagerNames.size() > 1) tmpMessageToOthers = SplitXPMessages.msgOtherArrowDamageDealt(playerDamager, damageDealt, livingEntity);
                } else if (damagerEntity instanceof ThrownPotion) {
                    if (SplitXPConfig.hasPlayerDamageMessagesEnabled(playerDamagerName)) 
                        SplitXPMessages.sendMessage(playerDamager, SplitXPMessages.msgOwnThrownPotionDamageDealt(damageDealt, (ThrownPotion)damagerEntity, livingEntity));
                    if (otherDamagerNames != null && otherDamagerNames.size() > 1) tmpMessageToOthers = SplitXPMessages.msgOtherThrownPotionDamageDealt(playerDamager, damageDealt, (ThrownPotion)damagerEntity, livingEntity);
                } else if (damagerEntity instanceof Projectile) {
                    if (SplitXPConfig.hasPlayerDamageMessagesEnabled(playerDamagerName)) 
                        SplitXPMessages.sendMessage(playerDamager, SplitXPMessages.msgOwnProjectileDamageDealt((Projectile)damagerEntity, damageDealt, livingEntity));
                    if (otherDamagerNames != null && otherDamagerNames.size() > 1) tmpMessageToOthers = SplitXPMessages.msgOtherProjectileDamageDealt(playerDamager, (Projectile)damagerEntity, damageDealt, livingEntity);
                } else if (damagerEntity instanceof Tameable) {
                    if (SplitXPConfig.hasPlayerDamageMessagesEnabled(playerDamagerName)) 
                        SplitXPMessages.sendMessage(playerDamager, SplitXPMessages.msgOwnTameableDamageDealt((LivingEntity)damagerEntity, damageDealt, livingEntity));
                    if (otherDamagerNames != null && otherDamagerNames.size() > 1) tmpMessageToOthers = SplitXPMessages.msgOtherTameableDamageDealt((LivingEntity)damagerEntity, playerDamager, damageDealt, livingEntity);
                }
                if (tmpMessageToOthers != null && otherDamagerNames != null) {
                    Iterator<String> otherDamagerNamesIterator = otherDamagerNames.iterator();
                    while (otherDamagerNamesIterator.hasNext()) {
                        String otherDamagerName = otherDamagerNamesIterator.next();
                        // Recipients are addressed by name. The current damager is skipped, and
                        // each other damager is checked against their own damage-message setting.
                        if ((!otherDamagerName.equals(playerDamagerName)) && SplitXPConfig.hasPlayerDamageMessagesEnabled(otherDamagerName)) SplitXPMessages.sendMessage(otherDamagerName, tmpMessageToOthers);
                   }
                }
			}
		}
	}
	
	@EventHandler(priority=EventPriority.LOW)
	public void onPlayerLogin(PlayerLoginEvent event) {
		if (SplitXPConfig.debugEnabled()) SplitXPMessages.doDebug("Event: onPlayerLogin");
		Player player = event.getPlayer();
		if (player == null) return;
		String playerName = player.getName();
		// A null or empty name is not added to the hint countdowns.
		if (playerName == null || playerName.isEmpty()) return;
		SplitXP.addPlayerToHintCountdowns(playerName);
		return;
	}

	@EventHandler(priority=EventPriority.LOW)
	public void onPlayerQuit(PlayerQuitEvent event) {
		if (SplitXPConfig.debugEnabled()) SplitXPMessages.doDebug("Event: onPlayerQuit");
		Player player = event.getPlayer();
		// A quit cannot be cancelled, so leaving mid-battle can only be broadcast and, if
		// canBePenalized allows, penalized at once.
		if (SplitXP.inBattle(player)) {
			if (SplitXPConfig.broadcastMessages()) SplitXPMessages.broadcastMessage(SplitXPMessages.msgBattleBroadcastLeftGame(player), player.getName());
			if (SplitXP.canBePenalized(player)) SplitXP.penalizePlayer(player);
		}
		return;
	}

	@EventHandler(priority=EventPriority.LOW)
	public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
		if (SplitXPConfig.debugEnabled()) SplitXPMessages.doDebug("Event: PlayerChangedWorld");
		Player player = event.getPlayer();
		// Changing worlds while in battle is never blocked; it is only broadcast and possibly
		// penalized.
		if (SplitXP.inBattle(player)) {
			if (SplitXPConfig.broadcastMessages()) SplitXPMessages.broadcastMessage(SplitXPMessages.msgBattleBroadcastChangedWorld(player));
			if (SplitXP.canBePenalized(player)) SplitXP.penalizePlayer(player);
		}
		return;
	}

	@EventHandler(priority=EventPriority.HIGH, ignoreCancelled=true)
	public void onPlayerTeleport(PlayerTeleportEvent event) {
		if (SplitXPConfig.debugEnabled()) SplitXPMessages.doDebug("Event: onPlayerTeleport");
		Player player = event.getPlayer();
		if (SplitXP.inBattle(player)) {
			Location locFrom = event.getFrom();
			Location locTo = event.getTo();
			// Short same-world teleports are treated as knockback
			if (locFrom.getWorld().getUID().equals(locTo.getWorld().getUID()) && locFrom.distance(locTo) < 10) {
				if (SplitXPConfig.debugEnabled()) SplitXPMessages.doDebug("PlayerTeleportEvent was possibly knockback because distance smaller 10 blocks.");
				return;
			}
			// With the abort setting on, the teleport is cancelled and the player is not
			// penalized. With it off, the teleport happens and the penalty check applies.
			if (SplitXPConfig.battleAbortTeleportation()) {
				event.setCancelled(true);
				SplitXPMessages.sendMessage(player, SplitXPMessages.msgBattleSelfTeleportAborted());
				if (SplitXPConfig.broadcastMessages()) SplitXPMessages.broadcastMessage(SplitXPMessages.msgBattleBroadcastTeleportAborted(player), player.getName());
			} else {
				if (SplitXPConfig.broadcastMessages()) SplitXPMessages.broadcastMessage(SplitXPMessages.msgBattleBroadcastTeleported(player));
				if (SplitXP.canBePenalized(player)) SplitXP.penalizePlayer(player);
			}
		}
		return;
	}

	@EventHandler(priority=EventPriority.HIGH, ignoreCancelled=true)
	public void onPlayerPortal(PlayerPortalEvent event) {
		if (SplitXPConfig.debugEnabled()) SplitXPMessages.doDebug("Event: onPlayerPortal");
		Player player = event.getPlayer();
		// Unlike onPlayerTeleport, there is no short-distance exemption: any portal use during
		// battle is either aborted or penalized.
		if (SplitXP.inBattle(player)) {
			if (SplitXPConfig.battleAbortTeleportation()) {
				event.setCancelled(true);
				SplitXPMessages.sendMessage(player, SplitXPMessages.msgBattleSelfPortalAborted());
				if (SplitXPConfig.broadcastMessages()) SplitXPMessages.broadcastMessage(SplitXPMessages.msgBattleBroadcastPortalAborted(player), player.getName());
			} else {
				if (SplitXPConfig.broadcastMessages()) SplitXPMessages.broadcastMessage(SplitXPMessages.msgBattleBroadcastPortal(player));
				if (SplitXP.canBePenalized(player)) SplitXP.penalizePlayer(player);
			}
		}
		return;
	}
	
	@EventHandler(priority=EventPriority.HIGH, ignoreCancelled=true)
	public void onPlayerGameModeChange(PlayerGameModeChangeEvent event) {
		if (SplitXPConfig.debugEnabled()) SplitXPMessages.doDebug("Event: onPlayerGameModeChange");
		Player player = event.getPlayer();
		if (SplitXP.inBattle(player)) {
			// Only a switch into CREATIVE is blocked. Other mode changes pass, and no penalty is
			// applied in either case.
			if (event.getNewGameMode().equals(GameMode.CREATIVE)) {
				event.setCancelled(true);
				SplitXPMessages.sendMessage(player, SplitXPMessages.msgBattleSelfCreativeAborted());
	            if (SplitXPConfig.broadcastMessages()) SplitXPMessages.broadcastMessage(SplitXPMessages.msgBattleBroadcastCreativeAborted(player), player.getName());
			}
		}
		return;
	}

	@EventHandler(priority=EventPriority.LOW)
	public void onPlayerRespawn(PlayerRespawnEvent event) {
		if (SplitXPConfig.debugEnabled()) SplitXPMessages.doDebug("Event: onPlayerRespawn");
		Player player = event.getPlayer();
		// Runs for every respawning player, in battle or not, so each respawn clears the player
		// from SplitXP's tracking and, if enabled, is broadcast.
		if (player != null) {
			SplitXP.removePlayer(player);
			if (SplitXPConfig.broadcastMessages()) SplitXPMessages.broadcastMessage(SplitXPMessages.msgBroadcastRespawned(player), player.getName());
		}
		return;
	}
	
	@EventHandler(priority=EventPriority.HIGHEST, ignoreCancelled=true)
	public void onPenalizePlayer(SplitXPPenalizeEvent event) {
		if (SplitXPConfig.debugEnabled()) SplitXPMessages.doDebug("Event: onPenalizePlayer");
		SplitXP.penalizePlayer(event.getPlayer());
		return;
	}
	
    @EventHandler(priority=EventPriority.HIGH, ignoreCancelled=true)
    public void onBlockBreak(BlockBreakEvent event) {
    	// With the setting off, block experience drops as usual.
    	if (SplitXPConfig.giveBlockExpDirectly()) {
	    	Integer blockExp = event.getExpToDrop();
	    	if (blockExp > 0) {
	    		// The drop is cleared before the player check; the same amount is then passed to
	    		// giveExperienceForMiningBlock when a miner is present.
	    		event.setExpToDrop(0);
	    		Player playerMiner = event.getPlayer();
	    		if (playerMiner != null) {
	    			SplitXP.giveExperienceForMiningBlock(playerMiner, event.getBlock(), blockExp);
	    		}
	    	}
    	}
    }
}
