/*
 * Checks the rules the jobs rest on, using the same console server: how experience is split,
 * capped and left over, and which worlds and mob types take part. It also covers how recorded
 * damage is capped, who is exempt from battle, message placeholders and penalties, and the
 * command's refusals. Settings change mid-test with /sxp set, or by rewriting config.yml through
 * reloadWith, so later steps in a test build on what earlier ones changed.
 */
package de.norvidor.Jakky89.SplitXP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.junit.Test;

/**
 * The rules the jobs rest on: the split, the damage caps, battle, placeholders and the command's
 * error paths.
 */
public class RulesTest extends ServerTest {

	// Steve deals 15 of a 20 health zombie's damage and kills it; a mob deals the rest
	private String killWithMobHelp(String id, int experience) {
		// Steve's 10, the spider m1's 5 and Steve's last 5 add up to the zombie's 20, so Steve has
		// dealt 15 and the spider 5; m1 must already be spawned.
		return run("spawn " + id + " ZOMBIE 20 " + experience, "hit Steve " + id + " 10", "hit m1 " + id + " 5", "hit Steve " + id + " 5");
	}

	@Test
	public void splitFollowsShareOptionsCapsAndRemainder() {
		run("join Steve", "join Alex", "spawn m1 SPIDER 100 0");
		// Shares count against max health and are floored; the rest drops only when configured
		assertTrue(killWithMobHelp("z1", 8).contains("z1 died, 0 experience orbs dropped"));
		assertEquals(6, exp("Steve"));
		run("/sxp set split.dropRemainingExperience true");
		// With dropRemainingExperience on, the spider's 5/20 * 8 = 2 drops as orbs and Steve again
		// gets 6, reaching 12.
		assertTrue(killWithMobHelp("z2", 8).contains("z2 died, 2 experience orbs dropped"));
		assertEquals(12, exp("Steve"));
		// Counted against the players' damage alone, the players get it all
		run("/sxp set split.experienceAmountOnlyDependsOnDamageDealtByPlayers false");
		// Counted against the players' 15 damage alone, Steve's 15 earns all 8, reaching 20, and
		// nothing is left to drop.
		assertTrue(killWithMobHelp("z3", 8).contains("z3 died, 0 experience orbs dropped"));
		assertEquals(20, exp("Steve"));
		// maxDamagePerPlayer 5 records only 5 of Steve's 15 beside Alex's 5, so with the players'
		// damage as the base each earns 5/10 * 4 = 2.
		run("/sxp set battle.maxDamagePerPlayer 5", "spawn z4 ZOMBIE 20 4", "hit Steve z4 15", "hit Alex z4 5");
		assertEquals(22, exp("Steve"));
		assertEquals(2, exp("Alex"));
	}

	@Test
	public void worldsMobTypesAndMobSwitchGateTheSplit() throws Exception {
		run("join Steve");
		// Neither the world's name nor its normal environment is listed, so the zombie isn't split
		// and drops all 5 as orbs.
		reloadWith("names:\n    - all\n    environments:\n    - all", "names:\n    - world_nether\n    environments:\n    - the_end");
		assertTrue(run("spawn z1 ZOMBIE 20 5", "hit Steve z1 20").contains("z1 died, 5 experience orbs dropped"));
		// Listing normal environments brings the world back, and the types list then limits
		// splitting to skeletons, so z2 drops its 5 while s1's 5 goes to Steve.
		reloadWith("names:\n    - world_nether\n    environments:\n    - the_end", "names:\n    - world_nether\n    environments:\n    - normal");
		reloadWith("types:\n    - all", "types:\n    - skeleton");
		assertTrue(run("spawn z2 ZOMBIE 20 5", "hit Steve z2 20").contains("z2 died, 5 experience orbs dropped"));
		assertTrue(run("spawn s1 SKELETON 20 5", "hit Steve s1 20").contains("s1 died, 0 experience orbs dropped"));
		// With split.mobs.enabled off, s2's experience drops as orbs, so Steve stays at s1's 5.
		run("/sxp set split.mobs.enabled false");
		assertTrue(run("spawn s2 SKELETON 20 5", "hit Steve s2 20").contains("s2 died, 5 experience orbs dropped"));
		assertEquals(5, exp("Steve"));
	}

	@Test
	public void recordedDamageIsCappedPerHitAtMaxHealthAndNeverForSelf() {
		run("join Steve", "spawn z1 ZOMBIE 20 5", "/sxp set battle.maxDamagePerHit 4");
		// maxDamagePerHit 4 cuts the 10 to 4 in both the record and the message.
		assertTrue(run("hit Steve z1 10").contains("Steve <- [SplitXP] You dealt 4.0 damage to the ZOMBIE."));
		assertFalse(run("hit Steve Steve 5").contains("Steve <-"));
		// An entity left at full health takes only what max health leaves of the recorded sum
		LivingEntity cow = new LivingEntity(EntityType.COW, UUID.randomUUID(), 10, player("Steve").getLocation());
		// The cow keeps its 10 health, so each call adds at most 4 and the sum at most 10: 4, 4,
		// then 10 - 8 = 2, then 0.
		assertEquals(4, SplitXP.addEntityDamage(cow, player("Steve"), 8), 0);
		assertEquals(4, SplitXP.addEntityDamage(cow, player("Steve"), 8), 0);
		assertEquals(2, SplitXP.addEntityDamage(cow, player("Steve"), 8), 0);
		assertEquals(0, SplitXP.addEntityDamage(cow, player("Steve"), 8), 0);
	}

	@Test
	public void permittedPlayersAreNeverInBattle() {
		// Only the op Steve counts as permitted, so Alex's teleport alone is cancelled.
		run("join Steve", "join Alex", "op Steve", "spawn z1 ZOMBIE 20 5", "/sxp set battle.restrictionsExcludePermitted true", "hit Steve z1 1", "hit Alex z1 1");
		assertFalse(run("tp Steve world 100 64 0").contains("cancelled"));
		assertTrue(run("tp Alex world 100 64 0").contains("The teleport was cancelled"));
	}

	@Test
	public void placeholdersAndPenaltyParts() {
		run("join Steve", "join Alex", "spawn z1 ZOMBIE 20 5", "/sxp set messages.damageSelf.en {Nope}");
		// An unknown placeholder is kept as it is
		assertTrue(run("hit Steve z1 1").contains("Steve <- [SplitXP] {nope}"));
		run("/sxp set battle.penalty.splitExperience true", "/sxp set battle.abortTeleportation false", "hit Alex Steve 16");
		player("Steve").giveExp(10);
		// With splitExperience on but clearInventory off, the penalty message leaves out the
		// items.
		assertTrue(run("tp Steve world 100 64 0").contains("Steve <- [SplitXP] You lost 10 experience because you fled from battle."));
	}

	@Test
	public void commandRefusesConsoleBadNumbersAndSameValue() {
		run("join Alex", "op Alex");
		// Player-only commands refuse the console, maxexp must be a positive integer, and setting
		// an option to the value it already has is refused.
		assertTrue(run("/sxp msg off").contains("CONSOLE <- [SplitXP] This command only can be executed by players!"));
		assertTrue(run("/sxp set maxexp 0").contains("CONSOLE <- Maximum experience has to be greater than zero!"));
		assertTrue(run("/sxp set maxexp lots").contains("CONSOLE <- Configuration value has to be a valid integer number!"));
		assertTrue(run("/sxp set battle.penalty.maxHealth lots").contains("CONSOLE <- Configuration value has to be a valid integer number!"));
		assertTrue(run("Alex /sxp set battle.abortTeleportation true").contains("Alex <- [SplitXP] Configuration option battle.abortTeleportation already has this value!"));
	}
}
