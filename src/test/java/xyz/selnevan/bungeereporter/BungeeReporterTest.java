package xyz.selnevan.bungeereporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the plug-in jar in the stand-in proxy under stubs/, in a JVM of its own with the servers
 * lobby and game, types lines into it and reads what it prints. The database tests use the MariaDB
 * server that .ci/run starts; MYSQL_HOST (host:port) points them at another one.
 */
class BungeeReporterTest {

	/**
	 * Used verbatim, port included, both in the generated config text and in this class's own JDBC
	 * URL.
	 */
	static final String HOST = System.getenv().getOrDefault("MYSQL_HOST", "localhost:3306");
	/**
	 * With Bob as %reported% and fly hack as %reason%, this gives the "You have reported Bob for
	 * reason: fly hack" line that reportIsStoredAndSentToStaff expects.
	 */
	static final String USER_FORMAT = "You have reported %reported% for reason: %reason%";

	/**
	 * JUnit gives each test a new folder, so no plugins/ folder or config.yml carries over between
	 * tests.
	 */
	@TempDir
	Path folder;
	Process proxy;
	Thread reader;
	/**
	 * StringBuffer's methods are synchronized, so the reader thread can append while the test
	 * thread calls toString.
	 */
	StringBuffer output = new StringBuffer();

	// Puts the plug-in jar into plugins/, and config.yml into its data folder when one is given.
	void start(String config) throws IOException {
		Files.createDirectories(folder.resolve("plugins"));
		// Needs the plug-in to be packaged at target/ beforehand, resolved against the test's
		// working directory.
		Files.copy(Path.of("target/BungeeReporter.jar"), folder.resolve("plugins/BungeeReporter.jar"));
		if(config != null) {
			Files.createDirectories(folder.resolve("plugins/BungeeReporter"));
			Files.writeString(folder.resolve("plugins/BungeeReporter/config.yml"), config);
		}
		// Made absolute because the child JVM resolves relative paths against the temporary
		// folder, which is also where the proxy looks for plugins/.
		proxy = new ProcessBuilder("java", "-jar", Path.of("stubs/target/bungeecord.jar").toAbsolutePath().toString(), "lobby", "game")
				.directory(folder.toFile()).redirectErrorStream(true).start();
		// lines() only ends when the process closes its output, so reader.join in stop returns
		// only after the proxy has exited.
		reader = new Thread(() -> new BufferedReader(new InputStreamReader(proxy.getInputStream())).lines().forEach(line -> output.append(line).append('\n')));
		reader.start();
	}

	// Starts with usemysql 'true' and no reportstats table.
	void startWithDatabase() throws Exception {
		try (Connection database = database()) {
			// Dropping the table lets databaseStartCreatesTable show that the plug-in creates it,
			// and lets reportIsStoredAndSentToStaff expect exactly one row.
			database.createStatement().executeUpdate("DROP TABLE IF EXISTS reportstats");
		}
		start(config("bungeereporter", USER_FORMAT));
	}

	static String config(String password, String userFormat) {
		// The 2-second cooldown keeps cooldownRefusesUntilItHasPassed short.
		return "usemysql: 'true'\nmysql:\n  host: " + HOST + "\n  database: bungeereporter\n  user: bungeereporter\n  password: " + password
				+ "\ncooldown: 2\nformat:\n  admin: '%reporter% reported %reported% for reason: %reason%'\n  user: '" + userFormat + "'\n";
	}

	static Connection database() throws SQLException {
		return DriverManager.getConnection("jdbc:mysql://" + HOST + "/bungeereporter", "bungeereporter", "bungeereporter");
	}

	void type(String... lines) throws IOException {
		for(String line : lines) {
			// The lines are only written into the stream here; the flush after the loop sends
			// them.
			proxy.getOutputStream().write((line + "\n").getBytes());
		}
		proxy.getOutputStream().flush();
	}

	void await(String text) throws InterruptedException {
		// Polls at most 300 times, 100 ms apart, about 30 s. If the text is still absent,
		// assertPrinted fails with the whole output as its message.
		for(int i = 0; i < 300 && !output.toString().contains(text); i++) {
			Thread.sleep(100);
		}
		assertPrinted(text);
	}

	// Types the lines and "end", and waits until the proxy has stopped.
	void stop(String... lines) throws Exception {
		type(lines);
		// "end" makes the proxy leave its input loop, disable the plug-ins and exit.
		type("end");
		// waitFor returns false after 30 s. The message supplier builds the output text only if
		// the assertion fails.
		assertTrue(proxy.waitFor(30, TimeUnit.SECONDS), output::toString);
		reader.join();
	}

	void assertPrinted(String... texts) {
		for(String text : texts) {
			assertTrue(output.toString().contains(text), output::toString);
		}
	}

	@AfterEach
	void kill() {
		// Also runs when a test failed before stop, so no proxy process is left running.
		proxy.destroyForcibly();
	}

	@Test
	void startWritesDefaultsAndRegistersBothCommands() throws Exception {
		start(null);
		stop("/rtp lobby", "/report Bob hacking");
		assertPrinted("Has been enabled!\n[BungeeReporter] Please setup database and reload bungeecord.", "\nYou dont have a player.\nYou dont have permission.\n");
		String config = Files.readString(folder.resolve("plugins/BungeeReporter/config.yml"));
		assertTrue(config.contains("usemysql: 'false'") && config.contains("cooldown: 10"), config);
	}

	@Test
	void startWritesDefaultsIntoExistingDataFolder() throws Exception {
		// The data folder exists but holds no config.yml, which must still be written.
		Files.createDirectories(folder.resolve("plugins/BungeeReporter"));
		start(null);
		stop();
		assertPrinted("Please setup database and reload bungeecord.");
		assertTrue(Files.exists(folder.resolve("plugins/BungeeReporter/config.yml")));
	}

	@Test
	void stopDisablesPlugin() throws Exception {
		start(null);
		stop();
		assertPrinted("Has been disabled!");
	}

	@Test
	void rtpMovesAdminToServer() throws Exception {
		start(null);
		stop("join Admin lobby bungeereporter.admin", "Admin /rtp game");
		assertPrinted("Admin connected to game");
	}

	@Test
	void rtpRefusesWhatItCannotDo() throws Exception {
		start(null);
		stop("join Admin lobby bungeereporter.admin", "join Alice lobby", "Admin /rtp", "Admin /rtp Lobby", "Admin /rtp nowhere", "Alice /rtp game", "/rtp game");
		// The expected output pairs "/rtp Lobby" with the already-connected message, so the
		// current-server check is expected to ignore case.
		assertPrinted("[Admin] Use: /rtp <server>\n[Admin] You are already connected to the server.\n[Admin] This server does not exist.\n"
				+ "[Alice] You dont have permission.\nYou dont have a player.\n");
	}

	@Test
	void reportNeedsReasonAndDatabase() throws Exception {
		start(null);
		stop("join Alice lobby", "Alice /report Bob", "Alice /report Bob fly hack");
		assertPrinted("[Alice] Use: /report <player> <reason>");
		// Without a database, even a complete report is never confirmed to Alice.
		assertFalse(output.toString().contains("You have reported"), output::toString);
	}

	@Test
	void databaseStartCreatesTable() throws Exception {
		startWithDatabase();
		stop();
		assertPrinted("Testing database connection.\n[BungeeReporter] SUCCESS!");
		try (Connection database = database()) {
			database.createStatement().executeQuery("SELECT COUNT(*) FROM reportstats");
		}
	}

	@Test
	void databaseStartWithRefusedLoginKeepsCommands() throws Exception {
		start(config("wrong", USER_FORMAT));
		stop("/rtp game", "/report Bob hacking");
		// A refused login still prints the console replies of both commands, so they stay
		// registered.
		assertPrinted("[BungeeReporter] ERROR!", "\nYou dont have a player.\nYou dont have permission.\n");
	}

	@Test
	void reportIsStoredAndSentToStaff() throws Exception {
		startWithDatabase();
		stop("join Alice lobby", "join Staff game bungeereporter.notify", "Alice /report Bob fly hack");
		// Staff holds the notify permission on game and gets a line whose click runs /rtp lobby,
		// the reporter's server.
		assertPrinted("[Staff] [REPORT] lobby:  <click: /rtp lobby>Alice reported Bob for reason: fly hack\n", "[Alice] [REPORT] You have reported Bob for reason: fly hack\n");
		// Alice lacks the notify permission, so she must not receive the staff line.
		assertFalse(output.toString().contains("[Alice] [REPORT] lobby"), output::toString);
		try (Connection database = database(); ResultSet row = database.createStatement().executeQuery("SELECT reporter, reason, reported, server, state FROM reportstats")) {
			assertTrue(row.next());
			// A new report is stored with state "open".
			assertEquals("Alice|fly hack|Bob|lobby|open", String.join("|", row.getString(1), row.getString(2), row.getString(3), row.getString(4), row.getString(5)));
			assertFalse(row.next());
		}
	}

	@Test
	void cooldownRefusesUntilItHasPassed() throws Exception {
		startWithDatabase();
		type("join Alice lobby", "Alice /report Bob one", "Alice /report Bob two");
		// The second report comes within the 2-second cooldown and is refused.
		await("[Alice] You have 2 seconds left to reuse the command");
		// Waiting 3 s passes the 2-second cooldown, so the third report is accepted.
		Thread.sleep(3000);
		stop("Alice /report Bob three");
		assertFalse(output.toString().contains("reason: two"), output::toString);
		assertPrinted("[Alice] [REPORT] You have reported Bob for reason: three");
	}

	@Test
	void changedUserFormatAppliesWithoutRestart() throws Exception {
		startWithDatabase();
		type("join Alice lobby", "join Carol lobby", "Alice /report Bob one");
		await("[Alice] [REPORT] You have reported Bob");
		// The config is rewritten while the proxy runs, so Carol's report shows whether the new
		// user format is read without a restart.
		Files.writeString(folder.resolve("plugins/BungeeReporter/config.yml"), config("bungeereporter", "Thanks for reporting %reported%"));
		stop("Carol /report Bob two");
		assertPrinted("[Carol] [REPORT] Thanks for reporting Bob\n");
	}
}
