/*
 * Builds, on a low-priority background thread, the set of living entities that are still alive,
 * valid and covered by the plugin's settings, then hands every damage-cache key not in that set to
 * SplitXP.removeEntitiesFromCache. The constructor stores the worlds and keys in static fields and
 * starts the thread itself, so a caller only has to construct it. run walks the worlds without a
 * lock, then compares the keys against the collected set while holding the SplitXP class lock.
 * Each loop checks the interrupt flag and stops early when it is set.
 */
package de.norvidor.Jakky89.SplitXP;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;

/**
 * This class is used to summarize all entity keys that can be safely removed from the entityDamages cache.
 */
public class SplitXPCleanUpEntityDamagesThread extends Thread {
    /**
     * These are static, so every instance shares them; the constructor overwrites all five right
     * before start().
     */
    private static List<World> cleanUpWorlds;
    /**
     * Indexes of the next world and the next entity to check. The entity index goes back to 0
     * whenever the world index moves on.
     */
    private static Integer currentWorldNum;
    private static Integer currentEntityNum;
    private static Set<UUID> validEntities;
    private static Set<UUID> entityDamageKeys;

    public SplitXPCleanUpEntityDamagesThread(List<World> edWorlds, Set<UUID> edKeys) {
        this.setPriority(Thread.MIN_PRIORITY);
        cleanUpWorlds = edWorlds;
        entityDamageKeys = edKeys;
        validEntities = new HashSet<>();
        currentWorldNum = 0;
        currentEntityNum = 0;
        // The thread starts only after every field above is set, because run reads those fields on
        // the new thread.
        this.start();
    }

    /**
     * Fills validEntities with the UUIDs of qualifying living entities, world by world. An
     * interrupt leaves both indexes where the walk stopped.
     */
    private static void refreshValidEntities() {
        if( cleanUpWorlds != null && !cleanUpWorlds.isEmpty() && validEntities != null && !currentThread().isInterrupted() ) {

            if( SplitXPConfig.debugEnabled() ) {
                SplitXPMessages.doDebug("Summarizing valid entities ...");
            }

            List<World> worlds = cleanUpWorlds;
            List<Entity> worldEntities;

            if( worlds.isEmpty() ) {
                if( SplitXPConfig.debugEnabled() ) {
                    SplitXPMessages.doDebug("No worlds! Aborted.");
                }
                SplitXP.clearEntityDamages();
                return;
            }

            if( SplitXPConfig.debugEnabled() ) {
                SplitXPMessages.doDebug("Need to check all entities of " + String.valueOf(worlds.size()) + " worlds ...");
            }

            while( currentWorldNum < worlds.size() && !currentThread().isInterrupted() ) {
                final World world = worlds.get(currentWorldNum);
                if( world == null ) {
                    if( SplitXPConfig.debugEnabled() ) {
                        SplitXPMessages.doDebug("World object #" + String.valueOf(currentWorldNum) + " was null! Skipping.");
                    }
                    currentEntityNum = 0;
                    currentWorldNum++;
                    continue;
                }

                worldEntities = world.getEntities();

                if( worldEntities != null && !worldEntities.isEmpty() ) {

                    if( SplitXPConfig.debugEnabled() ) {
                        SplitXPMessages.doDebug("Checking " + String.valueOf(worldEntities.size()) + " entities of world " + world.getName() + " if they are valid ...");
                    }

                    while( currentEntityNum < worldEntities.size() && !currentThread().isInterrupted() ) {
                        final Entity worldEntity = worldEntities.get(currentEntityNum);

                        if( worldEntity instanceof LivingEntity ) {
                            LivingEntity livingEntity = (LivingEntity) worldEntity;

                            // A mob with 0 health or one flagged dead is left out, as is any
                            // entity whose world or type SplitXPConfig.isEnabled rejects. Entities
                            // that are not LivingEntity are never added.
                            if( !livingEntity.isDead() && livingEntity.getHealth() > 0d && livingEntity.getMaxHealth() > 0d && livingEntity.isValid() && SplitXPConfig.isEnabled(livingEntity) ) {
                                validEntities.add(livingEntity.getUniqueId());
                            }
                        }

                        currentEntityNum++;
                    }

                    currentEntityNum = 0;
                    currentWorldNum++;
                    continue;
                }

                if( SplitXPConfig.debugEnabled() ) {
                    SplitXPMessages.doDebug("No entities in world " + world.getName() + ". Skipping.");
                }

                currentEntityNum = 0;
                currentWorldNum++;
            }
        }
    }

    /**
     * Gathers every damage-cache key whose entity was not found valid into a separate list. It
     * passes that list to SplitXP.removeEntitiesFromCache in one call, so the key set is not
     * changed while it is being iterated. When no valid entity was found at all, nothing is
     * removed.
     */
    private static void cleanUpMain() {
        if( validEntities != null && validEntities.size() > 0 ) {
            if( SplitXPConfig.debugEnabled() ) {
                SplitXPMessages.doDebug("Summarizing entities that can be removed ( with " + String.valueOf(SplitXPCleanUpEntityDamagesThread.entityDamageKeys.size()) + " entity-player-damage-mappings and "  + String.valueOf(validEntities.size()) + " valid entity entries ) ...");
            }

            final Iterator<UUID> entityDamageKeysIterator = entityDamageKeys.iterator();

            List<UUID> removeEntities = new ArrayList<>();

            // If the thread is interrupted here, the keys gathered so far are still passed on for
            // removal.
            while( entityDamageKeysIterator.hasNext() && !currentThread().isInterrupted() ) {
                final UUID entityDamageKey = entityDamageKeysIterator.next();
                if( !validEntities.contains(entityDamageKey) ) {
                    removeEntities.add(entityDamageKey);
                }
            }

            if( SplitXPConfig.debugEnabled() ) {
                SplitXPMessages.doDebug(String.valueOf(removeEntities.size()) + " living entities to remove.");
            }

            SplitXP.removeEntitiesFromCache(removeEntities);
        }
    }

    @Override
    public void run() {
        try {
            // With no keys there is nothing to prune, so the world walk is skipped as well.
            if( entityDamageKeys != null && entityDamageKeys.size() > 0 ) {
                // Update list of valid entities
                refreshValidEntities();

                // Do the main cleanup, under the lock of the damage records it walks
                synchronized( SplitXP.class ) {
                    // Runs while holding the SplitXP.class monitor, so other code synchronizing on
                    // that class cannot run while the keys are read and pruned.
                    cleanUpMain();
                }
            }

            // Show message if task didn't finish successfully
            if( currentThread().isInterrupted() && SplitXPConfig.debugEnabled() ) {
                // This warning is logged only when debug output is on.
                SplitXPMessages.doLog(Level.WARNING, "CleanUp collector thread interrupted.");
            }

        } catch( Exception e ) {
            // Any exception is printed and the thread then ends.
            e.printStackTrace();
        }
    }

}
