/*
 * Tests drive the mod through the MinecraftServer class. Constructing that class loads the mods
 * named in fabric.mod.json and registers their commands. start() and stop() fire the lifecycle
 * events, and console() stands for joins, deaths and commands. Each test checks one or more of
 * three outputs: the config and world JSON files on disk, the console text that run() captures, or
 * HTTP replies from the widget on a loopback port. clean() wipes both folders before every test,
 * so no state carries over from one test to the next.
 */
package com.example.deathcounter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the mod through the stand-in server as its start does (manifest, onInitialize, events), in
 * the scratch working directory that surefire runs in.
 */
class DeathCounterModTest {
	/**
	 * Both paths are relative, so they resolve against the working directory the tests run in.
	 */
	private static final Path CONFIG = Path.of("config", "deathcounter.json");
	private static final Path DATA = Path.of("world", "deathcounter.json");

	private MinecraftServer server;
	private int port;
	/** What the last run() printed on the console. */
	private String out;

	/**
	 * Files.walk lists each folder before its contents, so reversing the order deletes files
	 * before their folders; the folders themselves are removed too.
	 */
	@BeforeEach
	void clean() throws IOException {
		for (Path dir : List.of(CONFIG.getParent(), DATA.getParent())) {
			if (!Files.exists(dir)) continue;
			try (Stream<Path> files = Files.walk(dir)) {
				files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
			}
		}
	}

	@AfterEach
	void stop() {
		// server stays null when a test fails before boot(); stop() fires SERVER_STOPPING, which
		// the restart test shows also closes the widget port.
		if (server != null) server.stop();
	}

	private void writeConfig(int port) throws IOException {
		Files.createDirectories(CONFIG.getParent());
		Files.writeString(CONFIG, "{\"bindAddress\":\"127.0.0.1\",\"port\":" + port + "}");
	}

	private void boot() throws Exception {
		// The constructor registers commands but fires no start event;
		// commandsBeforeTheServerStartsDoNothing relies on that gap.
		server = new MinecraftServer(DATA.getParent());
		server.start();
	}

	/** Starts on a free loopback port. */
	private void start() throws Exception {
		// Binding port 0 makes the system pick a free port; the socket is closed so the mod can
		// bind that number.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		writeConfig(port);
		boot();
	}

	private void writeData(String players) throws IOException {
		Files.createDirectories(DATA.getParent());
		// The entries go in as raw JSON text, so a test can write broken or odd entries on
		// purpose.
		Files.writeString(DATA, "{\"players\":[" + players + "]}");
	}

	private int run(String line) {
		// The command source prints feedback with System.out.println, so the stream is swapped
		// here and restored in finally, even when console() throws; trim() drops the trailing
		// newline.
		PrintStream console = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
		try {
			return server.console(line);
		} finally {
			System.setOut(console);
			out = buffer.toString(StandardCharsets.UTF_8).trim();
		}
	}

	private JsonObject stored(String name) throws IOException {
		// The file is read fresh on each call, and names must match exactly; an absent name gives
		// null.
		for (JsonElement player : JsonParser.parseString(Files.readString(DATA)).getAsJsonObject().getAsJsonArray("players")) {
			if (player.getAsJsonObject().get("name").getAsString().equals(name)) return player.getAsJsonObject();
		}
		return null;
	}

	private int deaths(String name) throws IOException {
		// Throws NullPointerException when the name is not stored.
		return stored(name).get("deaths").getAsInt();
	}

	private HttpResponse<String> get(String path) throws Exception {
		// A fresh client per call; a refused connection surfaces as IOException, which the restart
		// test expects.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/** The widget's players as "name:deaths", in the served order. */
	private String shown(String path) throws Exception {
		// For example, {"players":[{"name":"C","deaths":2}]} becomes "[C:2]".
		List<String> players = new ArrayList<>();
		for (JsonElement player : JsonParser.parseString(get(path).body()).getAsJsonObject().getAsJsonArray("players")) {
			players.add(player.getAsJsonObject().get("name").getAsString() + ":" + player.getAsJsonObject().get("deaths").getAsInt());
		}
		return players.toString();
	}

	// Job 1: load the mod and start the service.

	@Test
	void firstStartWritesTheDefaultConfigAndLoadsTheWorldData() throws Exception {
		// The data is written before boot and no config exists, so the mod must create the default
		// config itself.
		writeData("{\"uuid\":\"" + UUID.randomUUID() + "\",\"name\":\"Alex\",\"deaths\":4}");
		boot();
		JsonObject config = JsonParser.parseString(Files.readString(CONFIG)).getAsJsonObject();
		assertEquals("127.0.0.1", config.get("bindAddress").getAsString());
		assertEquals(8765, config.get("port").getAsInt());
		assertEquals(1, run("deaths add Alex 1"));
		// Alex is loaded with 4 deaths, and adding 1 gives 5.
		assertEquals("§eAlex ahora tiene 5 muertes.", out);
	}

	@Test
	void theConfiguredPortIsClampedAndTheWidgetServerBindsIt() throws Exception {
		// 70000 is above the highest TCP port, 65535, so the test expects the mod to bind 65535
		// and points get() there.
		writeConfig(70000);
		boot();
		port = 65535;
		assertEquals("OK", get("/health").body());
	}

	@Test
	void loadingSkipsAnEntryWithABadUuidAndReadsANegativeCountAsZero() throws Exception {
		// "bad" is not a UUID, so that entry is dropped; -4 becomes 0, which leaves only Neg:0.
		writeData("{\"uuid\":\"bad\",\"name\":\"Bad\",\"deaths\":3},{\"uuid\":\"" + UUID.randomUUID() + "\",\"name\":\"Neg\",\"deaths\":-4}");
		start();
		assertEquals("[Neg:0]", shown("/api/data"));
	}

	@Test
	void anUnreadableDataFileIsMovedAsideAndNotOverwritten() throws Exception {
		// writeData closes only the array and the outer object, so Alex's entry lacks its closing
		// brace and the file cannot be parsed.
		writeData("{\"uuid\":\"" + UUID.randomUUID() + "\",\"name\":\"Alex\",\"deaths\":7");
		String unreadable = Files.readString(DATA);
		start();
		// The join gives the mod a reason to save; the original text must still turn up in a file
		// ending in .bad.
		run("join Steve");
		try (Stream<Path> files = Files.list(DATA.getParent())) {
			assertEquals(unreadable, Files.readString(files.filter(file -> file.toString().endsWith(".bad")).findFirst().orElseThrow()));
		}
	}

	@Test
	void commandsBeforeTheServerStartsDoNothing() throws Exception {
		server = new MinecraftServer(DATA.getParent());
		// The dispatcher finds the command, so no syntax error is printed; the mod's handler
		// returns 0 and prints nothing.
		assertEquals(0, run("deaths set Alex 3"));
		assertEquals("", out);
	}

	// Jobs 2 and 3: deaths and joins.

	@Test
	void aPlayersDeathIsCountedAndSavedButAMobsIsNot() throws Exception {
		start();
		run("join Alex");
		run("die Alex");
		run("die Alex");
		// No player named Zombie has joined, so console() passes a plain living entity instead of
		// a player.
		run("die Zombie");
		assertEquals(2, deaths("Alex"));
		assertNull(stored("Zombie"));
	}

	@Test
	void joiningRegistersThePlayerAndShowsAHiddenOneAgainWithTheKeptCount() throws Exception {
		start();
		UUID id = UUID.randomUUID();
		// The second join reuses this UUID under a new name; "[Alexa:1]" shows the same entry,
		// renamed, shown again, and still holding its count.
		run("join Alex " + id);
		assertEquals(0, deaths("Alex"));
		run("die Alex");
		run("deaths hide Alex");
		run("join Alexa " + id);
		assertEquals("[Alexa:1]", shown("/api/data"));
	}

	// Jobs 4 to 9: the /deaths commands.

	@Test
	void removeplayerAndHideLeaveThePlayerOutAndKeepTheCount() throws Exception {
		start();
		run("join Alex");
		run("join Steve");
		run("die Alex");
		// Lower-case "alex" finds Alex, and the message repeats the name as typed.
		assertEquals(1, run("deaths removeplayer alex"));
		assertTrue(out.startsWith("§aalex ha sido eliminado de la tabla."), out);
		assertEquals(1, run("deaths hide Steve"));
		assertEquals("[]", shown("/api/data"));
		assertEquals(1, deaths("Alex"));
		assertTrue(stored("Alex").get("hidden").getAsBoolean());
		// An unknown name returns 0 and prints an error.
		assertEquals(0, run("deaths hide Nobody"));
		assertEquals("No se encontró al jugador Nobody.", out);
	}

	@Test
	void resetSetsTheCountToZero() throws Exception {
		start();
		run("join Alex");
		run("die Alex");
		assertEquals(1, run("deaths reset Alex"));
		assertEquals("§aMuertes de Alex reiniciadas a 0.", out);
		assertEquals(0, deaths("Alex"));
	}

	@Test
	void addRaisesTheCountAndRefusesZero() throws Exception {
		start();
		run("join Alex");
		assertEquals(1, run("deaths add ALEX 3"));
		assertEquals("§eALEX ahora tiene 3 muertes.", out);
		// Adding 0 returns 0 and leaves the count at 3.
		assertEquals(0, run("deaths add Alex 0"));
		assertEquals(3, deaths("Alex"));
	}

	@Test
	void removeLowersTheCountNeverBelowZero() throws Exception {
		start();
		run("join Alex");
		run("die Alex");
		run("die Alex");
		run("deaths remove Alex 1");
		assertEquals(1, deaths("Alex"));
		// 2 - 1 = 1, then 1 - 10 stops at 0 rather than going negative.
		assertEquals(1, run("deaths remove Alex 10"));
		assertEquals("§eAlex ahora tiene 0 muertes.", out);
	}

	@Test
	void setSetsTheCountAndAcceptsZero() throws Exception {
		start();
		run("join Alex");
		run("deaths set Alex 7");
		assertEquals(7, deaths("Alex"));
		// Unlike add, set takes 0 and returns 1.
		assertEquals(1, run("deaths set Alex 0"));
		assertEquals(0, deaths("Alex"));
	}

	@Test
	void commandsBelowPermissionLevelTwoAreRefused() throws Exception {
		start();
		run("join Alex");
		// "as" runs at permission level 0, so the node whose requirement fails is treated as
		// absent; the command returns 0.
		assertEquals(0, run("as Alex deaths set Alex 5"));
		assertEquals(0, deaths("Alex"));
	}

	// Job 13: keep counts across restarts.

	@Test
	void countsAndHiddenFlagsSurviveARestart() throws Exception {
		start();
		run("join Alex");
		run("join Steve");
		run("die Alex");
		run("deaths hide Steve");
		// The config is kept, so boot() binds the same port again and reloads the saved data.
		server.stop();
		assertThrows(IOException.class, () -> get("/health"));
		boot();
		assertEquals("[Alex:1]", shown("/api/data"));
		// Steve's count still changes, but he stays hidden.
		assertEquals(1, run("deaths add Steve 2"));
		assertEquals("[Alex:1]", shown("/api/data"));
	}

	// Jobs 10 to 12: the widget over HTTP.

	@Test
	void theWidgetPageAndItsFilesAreServedWithTheirTypes() throws Exception {
		start();
		// Each pair is a path and the expected Content-Type prefix; startsWith allows a charset
		// suffix.
		String[][] files = {{"/", "text/html"}, {"/index.html", "text/html"}, {"/style.css", "text/css"}, {"/app.js", "application/javascript"}};
		for (String[] file : files) {
			HttpResponse<String> response = get(file[0]);
			assertEquals(200, response.statusCode(), file[0]);
			assertTrue(response.headers().firstValue("Content-Type").orElseThrow().startsWith(file[1]), file[0]);
		}
		assertTrue(get("/").body().contains("/app.js"));
		assertTrue(get("/app.js").body().contains("/api/data"));
	}

	@Test
	void theDataFeedSortsByDeathsThenNameAndLeavesHiddenPlayersOut() throws Exception {
		start();
		// The counts come to C 2, A 1, b 1 and Hidden 3, with Hidden's entry hidden.
		for (String line : List.of("join b", "join A", "join C", "join Hidden", "die b", "die A", "die C", "die C", "die Hidden", "die Hidden", "die Hidden", "deaths hide Hidden")) {
			run(line);
		}
		assertEquals("[C:2, A:1, b:1]", shown("/api/data"));
		// The query string does not change the answer.
		assertEquals("[C:2, A:1, b:1]", shown("/api/data?t=1"));
		JsonObject feed = JsonParser.parseString(get("/api/data").body()).getAsJsonObject();
		assertTrue(feed.has("updatedAt"));
		// C joined without a UUID, so console() derived one from the name, and the feed reports
		// it.
		assertEquals(UUID.nameUUIDFromBytes("C".getBytes(StandardCharsets.UTF_8)).toString(),
				feed.getAsJsonArray("players").get(0).getAsJsonObject().get("uuid").getAsString());
	}

	@Test
	void healthAnswersOkAndOtherPathsNotFound() throws Exception {
		start();
		assertEquals("OK", get("/health").body());
		HttpResponse<String> missing = get("/missing");
		assertEquals(404, missing.statusCode());
		assertEquals("Not Found", missing.body());
	}
}
