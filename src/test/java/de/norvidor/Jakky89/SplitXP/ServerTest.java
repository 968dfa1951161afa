package de.norvidor.Jakky89.SplitXP;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.After;
import org.junit.Before;

import standin.ConsoleServer;

/**
 * Enables the plugin from its plugin.yml on a fresh stand-in server for each test, and reads back
 * what the server printed.
 */
public abstract class ServerTest {

	// One folder for all tests, since SplitXPStorage fixes its file paths once
	protected static final File FOLDER = new File("target/standin");
	protected static final File DATA = new File(FOLDER, "plugins/SplitXP");
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private int read;
	protected ConsoleServer server;
	protected JavaPlugin plugin;
	// What the plugin and the server log, as "LEVEL: message", from any thread
	protected final List<String> logged = new CopyOnWriteArrayList<String>();
	private final Handler logHandler = new Handler() {
		@Override
		public void publish(LogRecord record) {
			logged.add(record.getLevel() + ": " + record.getMessage());
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	};

	@Before
	public void startServer() throws Exception {
		// The handler is added before the enable so its log lines are caught, and removed in
		// stopServer so handlers don't pile up across tests.
		Logger.getLogger("Minecraft").addHandler(logHandler);
		if (FOLDER.exists()) {
			// Deepest paths come first, so each folder is empty when it is deleted.
			Files.walk(FOLDER.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
		start();
	}

	@After
	public void stopServer() {
		server.stop();
		Logger.getLogger("Minecraft").removeHandler(logHandler);
	}

	private void start() throws Exception {
		server = new ConsoleServer(FOLDER, new PrintStream(output, true));
		plugin = server.enable(getClass().getClassLoader(), getClass().getClassLoader().getResource("plugin.yml"));
	}

	/**
	 * The plugin folder is kept, so saved files carry over.
	 */
	protected void restart() throws Exception {
		server.stop();
		start();
	}

	/**
	 * Carries out the console lines and returns what the server printed meanwhile.
	 */
	protected String run(String... lines) {
		for (String line : lines) {
			server.line(line);
		}
		String printed = output.toString();
		// Only text printed since the last call is returned.
		String fresh = printed.substring(read);
		read = printed.length();
		return fresh;
	}

	protected int exp(String name) {
		return player(name).getTotalExperience();
	}

	protected Player player(String name) {
		return server.getPlayerExact(name);
	}

	protected void runTask() {
		// Runs the first pending task on the calling thread.
		server.getScheduler().getPendingTasks().get(0).run();
	}

	protected String config() throws IOException {
		return new String(Files.readAllBytes(new File(DATA, "config.yml").toPath()), StandardCharsets.UTF_8);
	}

	// Edits the saved config.yml and reloads it
	protected String reloadWith(String from, String to) throws IOException {
		// If from isn't in the file, nothing changes and the reload still runs.
		Files.write(new File(DATA, "config.yml").toPath(), config().replace(from, to).getBytes(StandardCharsets.UTF_8));
		return run("/sxp reload");
	}

	// Waits for the cleanup thread to drop the records
	protected String awaitMappings(int count) throws InterruptedException {
		String di = run("/sxp di");
		// Up to 50 tries 100 ms apart, about 5 s; the last reading is returned even if it never
		// matches.
		for (int tries = 0; tries < 50 && !di.contains("mappings count: " + count + "."); tries++) {
			Thread.sleep(100);
			di = run("/sxp di");
		}
		return di;
	}
}
