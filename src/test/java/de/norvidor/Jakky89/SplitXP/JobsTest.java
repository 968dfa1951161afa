/*
 * Runs each job of the SplitXP plugin end to end on the console server that ServerTest starts
 * fresh for every test. Each test feeds console lines through run(), which returns only what was
 * printed since its previous call. It then checks that text, players' totals through exp(), the
 * saved config.yml or the logged lines. The periodic task runs only when runTask() is called, so
 * saving and cleaning happen exactly when a test asks. restart() stops the server and enables the
 * plugin again on the same data folder, which is how persistence is checked.
 */
package de.norvidor.Jakky89.SplitXP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.Test;

/**
 * One test for each job the plugin offers, run through the stand-in server.
 */
public class JobsTest extends ServerTest {

	/**
	 * Enabling writes config.yml with its defaults and schedules exactly one task; the zombie
	 * record made before restart() must still be counted afterwards, so records outlive a stop.
	 */
	@Test
	public void startWritesConfigAndStopKeepsDamageRecords() throws Exception {
		assertTrue(config().contains("giveBlockExpDirectlyToMiner: false") && config().contains("broadcastRespawned"));
		assertEquals(1, server.getScheduler().getPendingTasks().size());
		run("join Steve", "spawn z1 ZOMBIE 20 5", "hit Steve z1 5");
		// Clearing the log first makes sure the loading line checked next comes from the restart,
		// not from the first start.
		logged.clear();
		restart();
		assertTrue(logged.contains("INFO: [SplitXP] Loading SplitXP v1.0 by ExampleDev (http://plugins.example) ..."));
		assertTrue(run("/sxp di").contains("mappings count: 1."));
	}

	@Test
	public void hitsAreRecordedCappedAndToldToAllDamagers() {
		// Alex's arrow asks for 30, but Steve's 6 already stands against the zombie's 20 health,
		// so only 20 - 6 = 14 is recorded and reported to both damagers.
		String printed = run("join Steve", "join Alex", "spawn z1 ZOMBIE 20 5", "hit Steve z1 6", "hit Alex z1 30 arrow");
		assertTrue(printed.contains("Steve <- [SplitXP] You dealt 6.0 damage to the ZOMBIE."));
		assertTrue(printed.contains("Alex <- [SplitXP] Your arrow dealt 14.0 damage to the ZOMBIE."));
		assertTrue(printed.contains("Steve <- [SplitXP] The arrow of Alex dealt 14.0 damage to the ZOMBIE."));
		// The wolf is spawned with Alex as its owner, so its 3 damage is credited to him; the
		// potion and snowball are named by their entity types in the messages.
		printed = run("spawn z2 ZOMBIE 20 5", "spawn w1 WOLF 8 0 Alex", "hit w1 z2 3", "hit Alex z2 2 potion", "hit Steve z2 1 snowball");
		assertTrue(printed.contains("Alex <- [SplitXP] Your WOLF dealt 3.0 damage to the ZOMBIE."));
		assertTrue(printed.contains("Alex <- [SplitXP] Your SPLASH_POTION dealt 2.0 damage to the ZOMBIE."));
		assertTrue(printed.contains("Alex <- [SplitXP] The SNOWBALL of Steve dealt 1.0 damage to the ZOMBIE."));
		// A creative player can't hurt anything
		printed = run("join Carl", "gamemode Carl creative", "hit Carl z2 5", "show z2");
		// The zombie has taken 3 + 2 + 1 = 6 so far, leaving 14 of 20, so the creative hit changed
		// nothing.
		assertTrue(printed.contains("The hit was cancelled") && printed.contains("health 14.0/20.0"));
		// The pet of an offline owner still hurts, and is no one's damage
		assertTrue(run("quit Alex", "hit w1 z2 4", "show z2").contains("health 10.0/20.0"));
		assertFalse(logged.toString().contains("SEVERE"));
	}

	@Test
	public void mobExperienceIsSplitByDamage() {
		String printed = run("join Steve", "join Alex", "spawn z1 ZOMBIE 20 5", "hit Steve z1 12", "hit Alex z1 8");
		// Steve's 12 and Alex's 8 of the zombie's 20 health earn 12/20 * 5 = 3 and 8/20 * 5 = 2 of
		// its 5 experience; all 5 is handed out, so no orbs drop.
		assertEquals(3, exp("Steve"));
		assertEquals(2, exp("Alex"));
		assertTrue(printed.contains("Steve <- [SplitXP] You got 3 experience for your damage to the ZOMBIE."));
		assertTrue(printed.contains("Steve <- [SplitXP] Alex got 2 experience for his damage to the ZOMBIE."));
		assertTrue(printed.contains("z1 died, 0 experience orbs dropped"));
	}

	@Test
	public void playerExperienceIsSplitAmongThoseWhoHurtHim() {
		run("join Steve", "join Alex", "join Bob");
		player("Bob").giveExp(10);
		String printed = run("hit Steve Bob 15", "hit Alex Bob 5");
		// Bob holds 10 experience; Steve's 15 and Alex's 5 damage earn 15/20 * 10 = 7.5 and 5/20 *
		// 10 = 2.5, floored to 7 and 2, and Bob keeps none.
		assertEquals(7, exp("Steve"));
		assertEquals(2, exp("Alex"));
		assertEquals(0, exp("Bob"));
		// The other damagers are told who hit and who got experience, not the victim's name
		assertTrue(printed.contains("Steve <- [SplitXP] Alex dealt 5.0 damage to player Bob."));
		assertTrue(printed.contains("Alex <- [SplitXP] Steve got 7 experience for his damage to player Bob."));
	}

	@Test
	public void blockExperienceGoesToTheMiner() {
		// By default the ore's 5 experience drops as orbs; once giveBlockExpDirectlyToMiner is on,
		// the same amount goes straight into the miner's total and nothing drops.
		assertTrue(run("join Steve", "mine Steve COAL_ORE 5").contains("COAL_ORE broken, 5 experience orbs dropped"));
		String printed = run("/sxp set main.giveBlockExpDirectlyToMiner true", "mine Steve DIAMOND_ORE 5");
		assertTrue(printed.contains("Steve <- [SplitXP] You got 5 experience from mining DIAMOND_ORE."));
		assertTrue(printed.contains("DIAMOND_ORE broken, 0 experience orbs dropped"));
		assertEquals(5, exp("Steve"));
	}

	@Test
	public void battleStopsTeleportPortalAndCreativeUntilTimeOut() throws Exception {
		// One hit on the zombie puts Steve in battle; Alex, who isn't fighting, is still told of
		// each of Steve's attempts below.
		run("join Steve", "join Alex", "spawn z1 ZOMBIE 20 5", "hit Steve z1 1");
		// A short teleport is knockback
		assertFalse(run("tp Steve world 5 64 0").contains("cancelled"));
		// A 100-block jump counts as a real teleport and is refused, as are the nether portal and
		// the switch to creative.
		String printed = run("tp Steve world 100 64 0", "portal Steve world_nether", "gamemode Steve creative");
		assertTrue(printed.contains("Steve <- [SplitXP] You can't teleport away while in battle!"));
		assertTrue(printed.contains("Alex <- [SplitXP] Steve tried to teleport away from battle!"));
		assertTrue(printed.contains("The portal was cancelled") && printed.contains("Alex <- [SplitXP] Steve tried to flee from battle through a portal!"));
		assertTrue(printed.contains("The game mode change was cancelled") && printed.contains("Steve <- [SplitXP] You can't switch to creative mode while in battle!"));
		assertTrue(run("quit Steve").contains("Alex <- [SplitXP] Steve left the game while in battle!"));
		// After rejoining, battletimeout is set to 1 before a fresh hit starts a new battle; the
		// 2100 ms sleep outlasts it, so the later teleport goes through.
		run("join Steve", "/sxp set battletimeout 1", "hit Steve z1 1");
		Thread.sleep(2100);
		assertFalse(run("tp Steve world 100 64 0").contains("cancelled"));
	}

	@Test
	public void fleeingAtLowHealthCostsExperienceAndItems() {
		// With abortTeleportation off, fleeing is allowed but punished: both penalty options are
		// on, and Steve's three diamonds are what clearInventory removes.
		run("join Steve", "join Alex", "spawn z1 ZOMBIE 20 5", "/sxp set battle.penalty.splitExperience true", "/sxp set battle.penalty.clearInventory true", "/sxp set battle.abortTeleportation false", "give Steve DIAMOND 3");
		player("Steve").giveExp(10);
		// Alex's 16 damage leaves Steve at low health before he teleports; his 10 experience is
		// then split by that damage, 16/20 * 10 = 8, all to Alex.
		String printed = run("hit Steve z1 1", "hit Alex Steve 16", "tp Steve world 100 64 0", "show Steve");
		assertTrue(printed.contains("Steve <- [SplitXP] You lost 10 experience and all items because you fled from battle."));
		assertTrue(printed.contains("Alex <- [SplitXP] Steve lost 10 experience and all items for fleeing from battle."));
		assertTrue(printed.contains("Alex <- [SplitXP] Steve teleported away from battle!"));
		assertTrue(printed.contains("experience 0, SURVIVAL, 0 items"));
		assertEquals(8, exp("Alex"));
		// Another plugin may penalize a player the same way
		server.getPluginManager().callEvent(new SplitXPPenalizeEvent(player("Alex")));
		// Firing the event directly takes Alex's 8 experience just as fleeing took Steve's.
		assertEquals(0, exp("Alex"));
	}

	@Test
	public void respawnEndsBattleAndRecords() {
		run("join Steve", "join Alex", "spawn z1 ZOMBIE 20 5", "hit Steve z1 5");
		assertTrue(run("respawn Steve").contains("Alex <- [SplitXP] Steve has respawned."));
		// After the respawn, both the zombie's damage record and Steve's last-hit entry are gone.
		assertTrue(run("/sxp di").contains("mappings count: 0. Player last hit entries: 0."));
	}

	@Test
	public void damageMessagesCanBeTurnedOffForGood() throws Exception {
		run("join Steve", "join Alex");
		assertTrue(run("Alex /sxp msg off").contains("Alex <- [SplitXP] Your damage messages are disabled."));
		// Alex's 8 of 20 still earns him 2 experience, and Steve is told of it, but Alex himself
		// sees nothing.
		String printed = run("spawn z1 ZOMBIE 20 5", "hit Alex z1 8", "hit Steve z1 12");
		assertFalse(printed.contains("Alex <-"));
		assertTrue(printed.contains("Steve <- [SplitXP] Alex got 2 experience"));
		// The choice must be persisted, since it still holds after the restart until Alex turns
		// messages back on.
		restart();
		assertFalse(run("join Alex", "spawn z2 ZOMBIE 20 5", "hit Alex z2 8").contains("Alex <-"));
		assertTrue(run("Alex /sxp msg on", "hit Alex z2 1").contains("Alex <- [SplitXP] You dealt 1.0 damage"));
	}

	@Test
	public void loginHintComesOnThirdRunThenEveryIntervalPlusOne() {
		// With an interval of 1, the hint first shows on the third task run and then every second
		// run, so on runs 3 and 5; once Steve has quit, a run prints nothing.
		run("/sxp set main.toggleHintMessageInterval 1", "join Steve");
		StringBuilder printed = new StringBuilder();
		for (int i = 1; i <= 5; i++) {
			runTask();
			printed.append(i + ":" + run());
		}
		assertEquals("1:2:3:Steve <- [SplitXP] Type /sxp msg off to turn your damage messages off, or /sxp msg on to turn them on.\n4:5:Steve <- [SplitXP] Type /sxp msg off to turn your damage messages off, or /sxp msg on to turn them on.\n", printed.toString().replace("\r", ""));
		run("quit Steve");
		runTask();
		assertEquals("", run());
		// The task on its own thread and players joining and fighting on the server's don't clash
		run("/sxp set main.cleanUpTaskMinEntries 1", "spawn z1 ZOMBIE 1000 0");
		Thread task = new Thread(() -> {
			for (int i = 0; i < 200; i++) {
				runTask();
			}
		});
		task.start();
		// The main thread keeps joining new players P0, P1 and so on, each hitting the zombie,
		// until the 200 task runs on the other thread finish, so both work on the plugin's records
		// at once.
		for (int i = 0; task.isAlive(); i++) {
			run("join P" + i, "hit P" + i + " z1 1");
		}
		assertFalse(logged.toString().contains("WARNING") || logged.toString().contains("SEVERE"));
	}

	@Test
	public void infoAndLanguageCheck() {
		run("join Steve");
		assertTrue(run("Steve /sxp info").contains("running the Version 1.0 of SplitXP"));
		assertTrue(run("Steve /sxp lang en").contains("It is possible to change the language to en"));
		assertTrue(run("Steve /sxp lang de").contains("It isn't possible to change the language to de"));
	}

	@Test
	public void adminCommandsNeedRights() throws Exception {
		// Alex is op and Steve isn't; the refused command is reported to Alex as well.
		run("join Steve", "join Alex", "op Alex", "spawn z1 ZOMBIE 20 5");
		String printed = run("Steve /sxp off");
		assertTrue(printed.contains("Steve <- [SplitXP] You don't have permission to do this."));
		assertTrue(printed.contains("Alex <- [SplitXP] Steve tried to execute a command without having the permission to do so!"));
		assertTrue(run("Alex /sxp off").contains("Steve <- [SplitXP] Alex has disabled experience splitting."));
		assertFalse(run("hit Steve z1 1").contains("Steve <-"));
		assertTrue(run("/sxp on").contains("Steve <- [SplitXP] Experience splitting has been enabled."));
		// With maxExp cut to 1 in config.yml, Steve's 19 damage finishes z1 (1 was dealt while
		// splitting was off), yet he gets only 1 experience.
		reloadWith("maxExp: 20000", "maxExp: 1");
		run("hit Steve z1 19");
		assertEquals(1, exp("Steve"));
		// A mob's kill leaves the record of a dead mob, which clean drops
		run("spawn z2 ZOMBIE 20 5", "spawn z3 ZOMBIE 20 5", "hit Steve z2 5", "hit z3 z2 15", "hit Steve z3 5");
		// z2's record stays after z3 killed it, and z3 carries Steve's 5, so two records and
		// Steve's single last-hit entry remain.
		assertTrue(run("/sxp di").contains("mappings count: 2. Player last hit entries: 1."));
		assertTrue(run("/sxp clean").contains("CONSOLE <- [SplitXP] Caches are cleaner now."));
		// Cleaning runs on a thread of its own, so the count is polled until z2's record is gone.
		assertTrue(awaitMappings(1).contains("mappings count: 1."));
		assertTrue(run("/sxp clear").contains("All caches have been cleared."));
		assertTrue(run("/sxp di").contains("mappings count: 0. Player last hit entries: 0."));
	}

	@Test
	public void setMaxExpPermanentlyCapsTheNextSplit() throws Exception {
		run("join Steve", "op Steve", "spawn z1 ZOMBIE 20 5");
		// The permanent form writes the value into config.yml and applies at once, so Steve's 20
		// damage to a 5-experience zombie pays only 2.
		assertTrue(run("Steve /sxp set maxexp permanent 2").contains("Steve <- [SplitXP] Configuration option split.players.maxExp has been permanently set to 2."));
		assertTrue(config().contains("maxExp: 2"));
		run("hit Steve z1 20");
		assertEquals(2, exp("Steve"));
		// Each set takes effect straight away: debug is on, after lang de the no-permission
		// message is null, and a timeout of 0 keeps Steve out of battle.
		run("Steve /sxp set debug on", "Steve /sxp set lang de", "Steve /sxp set battletimeout 0");
		assertTrue(SplitXPConfig.debugEnabled());
		assertNull(SplitXPMessages.msgNoPermission());
		assertFalse(SplitXP.inBattle(player("Steve")));
	}

	@Test
	public void missingOrUnknownSubCommandShowsUsage() {
		// Both a missing and an unknown sub-command print the same usage line to the console.
		String usage = "CONSOLE <- /sxp info | msg on|off | lang CODE | reload | on | off | di | clean | clear | set OPTION [permanent] VALUE";
		assertTrue(run("/sxp").contains(usage));
		assertTrue(run("/sxp fly").contains(usage));
	}

	@Test
	public void periodicTaskSavesRecordsAndCleansPastMinimum() throws Exception {
		// z2 finishes z1 with 15 after Steve's 5, so z1's record belongs to a dead mob, while z2
		// lives on with Steve's 5.
		run("join Steve", "spawn z1 ZOMBIE 20 5", "spawn z2 ZOMBIE 20 5", "hit Steve z1 5", "hit Steve z2 5", "hit z2 z1 15");
		File saved = new File(DATA, "edvalues.map");
		// Records are written to edvalues.map only when the task runs, not on each hit.
		assertFalse(saved.exists());
		runTask();
		assertTrue(saved.exists());
		// Once the minimum is 1, the next task run cleans, dropping z1's record and keeping z2's.
		run("/sxp set main.cleanUpTaskMinEntries 1");
		runTask();
		assertTrue(awaitMappings(1).contains("mappings count: 1."));
		// A scan interrupted in one world keeps the records of the mobs it didn't reach
		World pasture = new World("pasture", World.Environment.NORMAL) {
			@Override
			public List<Entity> getEntities() {
				Thread.currentThread().interrupt();
				return super.getEntities();
			}
		};
		LivingEntity cow = new LivingEntity(EntityType.COW, UUID.randomUUID(), 10, new Location(pasture, 0, 64, 0));
		pasture.addEntity(cow);
		// The world is put first in the list, ahead of the one holding z2.
		server.getWorlds().add(0, pasture);
		SplitXP.addEntityDamage(cow, player("Steve"), 4);
		runTask();
		// The task starts the scan on a thread of its own, so every cleanup thread is joined
		// before counting.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof SplitXPCleanUpEntityDamagesThread) {
				thread.join();
			}
		}
		// Both z2's record and the cow's survive the interrupted scan.
		assertTrue(run("/sxp di").contains("mappings count: 2."));
	}

	/**
	 * onSplit cancels every split while cancelSplit is set, and onGive refuses each gift meant for
	 * Alex.
	 */
	public static class Canceller implements Listener {

		private boolean cancelSplit;

		@EventHandler
		public void onSplit(SplitXPSplitEvent event) {
			event.setCancelled(cancelSplit);
		}

		@EventHandler
		public void onGive(SplitXPGiveExperienceEvent event) {
			event.setCancelled(event.getPlayer().getName().equals("Alex"));
		}
	}

	@Test
	public void otherPluginsCanCancelSplitOrGift() {
		Canceller canceller = new Canceller();
		server.getPluginManager().registerEvents(canceller, plugin);
		// Steve's 3 of the 5 is paid, but Alex's 2 is cancelled at the gift step and doesn't go to
		// Steve.
		run("join Steve", "join Alex", "spawn z1 ZOMBIE 20 5", "spawn z2 ZOMBIE 20 5", "hit Steve z1 12", "hit Alex z1 8");
		assertEquals(3, exp("Steve"));
		assertEquals(0, exp("Alex"));
		// With the whole split cancelled, killing z2 alone leaves Steve at 3.
		canceller.cancelSplit = true;
		run("hit Steve z2 20");
		assertEquals(3, exp("Steve"));
	}
}
