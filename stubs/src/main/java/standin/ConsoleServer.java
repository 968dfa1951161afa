package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.Cancellable;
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
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the Minecraft server: loads plugin jars as a server would, fires the game's events
 * for the console lines it reads (see README) and prints what players and the console receive.
 */
public class ConsoleServer extends Server {

	private final File folder;
	private final PrintStream out;
	private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
	// Every player and mob by name or ID, online or not, alive or not
	private final Map<String, LivingEntity> entities = new HashMap<String, LivingEntity>();
	// Experience orbs each mob drops when it dies
	private final Map<LivingEntity, Integer> mobExp = new HashMap<LivingEntity, Integer>();
	private final CommandSender console = new CommandSender() {
		@Override
		public String getName() {
			return "CONSOLE";
		}

		@Override
		public boolean isOp() {
			return true;
		}

		@Override
		public void sendMessage(String message) {
			out.println("CONSOLE <- " + ChatColor.stripColor(message));
		}
	};

	public ConsoleServer(File folder, PrintStream out) {
		this.folder = folder;
		this.out = out;
		worlds.add(new World("world", World.Environment.NORMAL));
		worlds.add(new World("world_nether", World.Environment.NETHER));
		worlds.add(new World("world_the_end", World.Environment.THE_END));
	}

	public static void main(String[] args) throws Exception {
		// Log lines go to the console among the rest, one line a record
		System.setErr(System.out);
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
		ConsoleServer server = new ConsoleServer(new File("."), System.out);
		URL[] jars = new URL[args.length];
		for (int i = 0; i < args.length; i++) {
			jars[i] = new File(args[i]).toURI().toURL();
		}
		// All plugin jars share one class loader, so plugins see each other's events
		URLClassLoader loader = new URLClassLoader(jars, ConsoleServer.class.getClassLoader());
		for (URL jar : jars) {
			server.enable(loader, new URL("jar:" + jar + "!/plugin.yml"));
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
			server.line(line);
		}
		server.stop();
	}

	/**
	 * Creates the main class that a plugin.yml names, gives it its server, description, data folder
	 * plugins/NAME and the config.yml beside the plugin.yml as defaults, and enables it.
	 */
	public JavaPlugin enable(ClassLoader loader, URL pluginYml) throws Exception {
		PluginDescriptionFile description;
		try (InputStream in = pluginYml.openStream()) {
			description = new PluginDescriptionFile(in);
		}
		// Plugins start in the order their jars are given, with no onLoad call and no ordering by
		// depend entries as in Bukkit.
		JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
		plugin.init(this, description, new File(new File(folder, "plugins"), description.getName()), new URL(pluginYml, "config.yml"));
		plugins.add(plugin);
		plugin.onEnable();
		return plugin;
	}

	public void stop() {
		scheduler.cancelAllTasks();
		// Plugins are disabled in the order they were enabled; Bukkit disables them in reverse.
		for (JavaPlugin plugin : plugins) {
			plugin.onDisable();
		}
	}

	/**
	 * Carries out one console line.
	 */
	public void line(String line) {
		String[] words = line.trim().split("\\s+");
		try {
			switch (words[0]) {
			case "":
				break;
			case "join":
				Player joined = new Player(this, words[1], new Location(worlds.get(0), 0, 64, 0), out);
				entities.put(words[1], joined);
				// Only the login event is fired; a real server follows an allowed login with a
				// PlayerJoinEvent, which never comes here.
				pluginManager.callEvent(new PlayerLoginEvent(joined));
				players.put(words[1], joined);
				joined.getWorld().addEntity(joined);
				break;
			case "op":
				player(words[1]).setOp(true);
				break;
			case "spawn":
				Location spawn = new Location(worlds.get(0), 0, 64, 0);
				LivingEntity mob = words.length > 5 ? new Tameable(EntityType.valueOf(words[2]), Double.parseDouble(words[3]), spawn, player(words[5])) : new LivingEntity(EntityType.valueOf(words[2]), UUID.randomUUID(), Double.parseDouble(words[3]), spawn);
				entities.put(words[1], mob);
				mobExp.put(mob, Integer.parseInt(words[4]));
				spawn.getWorld().addEntity(mob);
				break;
			case "hit":
				hit(entity(words[1]), words[2], Double.parseDouble(words[3]), words.length > 4 ? words[4] : "");
				break;
			case "mine":
				BlockBreakEvent breakEvent = new BlockBreakEvent(new Block(Material.valueOf(words[2])), player(words[1]), Integer.parseInt(words[3]));
				// The block is always reported broken: Bukkit's BlockBreakEvent can be cancelled,
				// and this stub event cannot.
				pluginManager.callEvent(breakEvent);
				out.println(words[2] + " broken, " + breakEvent.getExpToDrop() + " experience orbs dropped");
				break;
			case "give":
				player(words[1]).getInventory().addItem(words[2], words.length > 3 ? Integer.parseInt(words[3]) : 1);
				break;
			case "tp":
				teleport(new PlayerTeleportEvent(player(words[1]), player(words[1]).getLocation(), new Location(world(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5]))));
				break;
			case "portal":
				teleport(new PlayerPortalEvent(player(words[1]), player(words[1]).getLocation(), new Location(world(words[2]), 0, 64, 0)));
				break;
			case "gamemode":
				PlayerGameModeChangeEvent modeEvent = new PlayerGameModeChangeEvent(player(words[1]), GameMode.valueOf(words[2].toUpperCase()));
				pluginManager.callEvent(modeEvent);
				if (!cancelled(modeEvent, "game mode change")) {
					modeEvent.getPlayer().setGameMode(modeEvent.getNewGameMode());
				}
				break;
			case "respawn":
				Player respawned = player(words[1]);
				pluginManager.callEvent(new PlayerRespawnEvent(respawned));
				respawned.setHealth(respawned.getMaxHealth());
				respawned.getWorld().removeEntity(respawned);
				respawned.getWorld().addEntity(respawned);
				break;
			case "quit":
				Player quitting = player(words[1]);
				pluginManager.callEvent(new PlayerQuitEvent(quitting));
				players.remove(words[1]);
				quitting.getWorld().removeEntity(quitting);
				break;
			case "show":
				show(words[1]);
				break;
			default:
				if (words[0].startsWith("/")) {
					command(console, line.trim());
				} else if (words.length > 1 && words[1].startsWith("/")) {
					command(player(words[0]), line.trim().substring(words[0].length()).trim());
				} else {
					out.println("Unknown line: " + line);
				}
			}
		} catch (RuntimeException e) {
			out.println("Bad line: " + line + " (" + e + ")");
		}
	}

	private LivingEntity entity(String name) {
		LivingEntity entity = entities.get(name);
		if (entity == null) {
			throw new IllegalArgumentException("no player or mob " + name);
		}
		return entity;
	}

	private Player player(String name) {
		return (Player) entity(name);
	}

	private World world(String name) {
		for (World world : worlds) {
			if (world.getName().equals(name)) {
				return world;
			}
		}
		throw new IllegalArgumentException("no world " + name);
	}

	private boolean cancelled(Cancellable event, String what) {
		if (event.isCancelled()) {
			out.println("The " + what + " was cancelled");
		}
		return event.isCancelled();
	}

	/**
	 * The attacker hits the target directly, with a projectile he shoots or, being a pet, for its
	 * owner; an uncancelled hit that leaves no health kills the target.
	 */
	private void hit(LivingEntity attacker, String targetName, double damage, String projectile) {
		LivingEntity target = entity(targetName);
		if (target.isDead()) {
			throw new IllegalStateException(targetName + " is dead");
		}
		Entity damager = attacker;
		if (projectile.equals("arrow")) {
			damager = new Arrow(attacker);
		} else if (projectile.equals("potion")) {
			damager = new ThrownPotion(attacker);
		} else if (projectile.equals("snowball")) {
			damager = new Projectile(EntityType.SNOWBALL, attacker);
		}
		EntityDamageByEntityEvent damageEvent = new EntityDamageByEntityEvent(damager, target, damage);
		pluginManager.callEvent(damageEvent);
		if (cancelled(damageEvent, "hit")) {
			return;
		}
		// The player behind the blow is the killer
		Object source = attacker instanceof Tameable ? ((Tameable) attacker).getOwner() : attacker;
		target.damage(damage, source instanceof Player ? (Player) source : null);
		if (target.isDead()) {
			int droppedExp;
			// A dead player drops all his experience
			if (target instanceof Player) {
				// The whole total is dropped, unlike vanilla Minecraft, which drops 7 points per
				// level up to 100.
				droppedExp = ((Player) target).getTotalExperience();
				((Player) target).setLevel(0);
				((Player) target).setTotalExperience(0);
			} else {
				droppedExp = mobExp.get(target);
			}
			EntityDeathEvent deathEvent = new EntityDeathEvent(target, droppedExp);
			pluginManager.callEvent(deathEvent);
			target.getWorld().removeEntity(target);
			out.println(targetName + " died, " + deathEvent.getDroppedExp() + " experience orbs dropped");
		}
	}

	private void teleport(PlayerTeleportEvent event) {
		pluginManager.callEvent(event);
		if (cancelled(event, event instanceof PlayerPortalEvent ? "portal" : "teleport")) {
			return;
		}
		Player player = event.getPlayer();
		World from = player.getWorld();
		from.removeEntity(player);
		player.teleport(event.getTo());
		player.getWorld().addEntity(player);
		if (from != player.getWorld()) {
			pluginManager.callEvent(new PlayerChangedWorldEvent(player));
		}
	}

	private void show(String name) {
		LivingEntity entity = entity(name);
		StringBuilder shown = new StringBuilder(name + ": " + entity.getType() + ", health " + entity.getHealth() + "/" + entity.getMaxHealth() + ", " + entity.getWorld().getName());
		if (entity instanceof Player) {
			Player player = (Player) entity;
			shown.append(", level " + player.getLevel() + ", experience " + player.getTotalExperience() + ", " + player.getGameMode() + ", " + player.getInventory().getItemCount() + " items, " + (player.isOnline() ? "online" : "offline"));
		}
		out.println(shown + (entity.isDead() ? ", dead" : ""));
	}

	/**
	 * Runs "/NAME ARGS" for the sender through the plugin whose plugin.yml declares NAME; a false
	 * result sends him the command's usage.
	 */
	public void command(CommandSender sender, String typed) {
		String[] words = typed.substring(1).split("\\s+");
		String label = words[0].toLowerCase();
		for (JavaPlugin plugin : plugins) {
			// Only declared names match: plugin.yml aliases, which Bukkit honours, are not looked
			// up, and declared names are compared with the lowercased label.
			Map<String, Object> declared = plugin.getDescription().getCommands().get(label);
			if (declared != null) {
				try {
					if (!plugin.onCommand(sender, new Command(label), label, Arrays.copyOfRange(words, 1, words.length))) {
						// Bukkit replaces <command> in the usage with the label; here it is sent
						// as written, or as "null" when plugin.yml gives no usage.
						sender.sendMessage(String.valueOf(declared.get("usage")));
					}
				} catch (Exception e) {
					sender.sendMessage("An internal error occurred while attempting to perform this command");
					Logger.getLogger("Minecraft").log(Level.SEVERE, "Exception executing command " + typed, e);
				}
				return;
			}
		}
		sender.sendMessage("Unknown command " + label);
	}
}
