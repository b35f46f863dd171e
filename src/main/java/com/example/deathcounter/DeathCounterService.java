/*
 * Keeps death counts per UUID in memory, saves them to a JSON file and serves them, along with a
 * small bundled web page, over a minimal HTTP server. start must run first: it reads the port and
 * bind address, loads saved counts, builds the cached JSON and opens the listening socket. stop
 * saves the data and closes the socket. Every change to a count or flag follows the same steps:
 * change the PlayerStats entry, rebuild cachedJson with refreshJson, then rewrite the data file
 * with saveData. The HTTP threads read only the cachedJson string, never the map.
 */
package com.example.deathcounter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

public final class DeathCounterService {
	/**
	 * The same instance writes the data file and the config file and produces the /api/data
	 * payload, so all three are pretty-printed.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final int DEFAULT_PORT = 8765;

	private final MinecraftServer server;
	/**
	 * Insertion order means the data file lists players in the order they were loaded or first
	 * seen; the served list is sorted separately.
	 */
	private final Map<UUID, PlayerStats> stats = new LinkedHashMap<>();
	private final Path dataFile;
	private final Path configFile;

	/**
	 * Starts as a valid empty payload, so /api/data returns parseable JSON before the first
	 * rebuild. Because it is volatile, HTTP threads see each new string.
	 */
	private volatile String cachedJson = "{\"players\":[]}";
	/**
	 * Cleared by stop before the socket closes, so the accept failure that closing causes ends
	 * acceptLoop without a warning.
	 */
	private volatile boolean running;
	private ServerSocket socket;
	private ExecutorService executor;
	/**
	 * These defaults are used when the config is missing, unreadable or lacks a key, and they are
	 * written out when the config file is created.
	 */
	private String bindAddress = "127.0.0.1";
	private int port = DEFAULT_PORT;

	public DeathCounterService(MinecraftServer server) {
		this.server = server;
		// The data file sits under the server-provided directory for field_24188, while the config
		// path is relative to the working directory.
		this.dataFile = server.method_27050(class_5218.field_24188).resolve("deathcounter.json");
		this.configFile = Path.of("config", "deathcounter.json");
	}

	public void start() {
		// The config has to load before the socket is built, because it sets port and bindAddress.
		loadConfig();
		loadData();
		refreshJson();
		try {
			// The backlog is 32 pending connections. If binding fails, counts are still loaded and
			// tracked; only the web page is unavailable.
			socket = new ServerSocket(port, 32, InetAddress.getByName(bindAddress));
			running = true;
			// Daemon threads do not keep the JVM alive. The cached pool runs the accept loop plus
			// one task per open connection.
			executor = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "DeathCounter-HTTP");
				t.setDaemon(true);
				return t;
			});
			executor.submit(this::acceptLoop);
			DeathCounterMod.LOGGER.info("Death Counter OBS widget available at http://{}:{}/", bindAddress, port);
		} catch (IOException e) {
			DeathCounterMod.LOGGER.error("Could not start Death Counter HTTP server on {}:{}", bindAddress, port, e);
		}
	}

	public void stop() {
		running = false;
		saveData();
		if (socket != null) {
			try { socket.close(); } catch (IOException ignored) {}
		}
		if (executor != null) executor.shutdownNow();
	}

	public void playerSeen(class_3222 player) {
		// The first sighting creates an entry with zero deaths. The name is overwritten
		// afterwards, so a renamed account keeps its UUID key and shows its current name.
		PlayerStats s = stats.computeIfAbsent(player.method_5667(), id -> new PlayerStats(player.method_5477().getString(), 0));
		s.name = player.method_5477().getString();
		s.hidden = false;
		refreshJson();
		saveData();
	}

	public void recordDeath(class_3222 player) {
		PlayerStats s = stats.computeIfAbsent(player.method_5667(), id -> new PlayerStats(player.method_5477().getString(), 0));
		s.name = player.method_5477().getString();
		s.deaths++;
		refreshJson();
		saveData();
		DeathCounterMod.LOGGER.info("{} died. Total deaths: {}", s.name, s.deaths);
	}

	/**
	 * Lookup is by name, ignoring case, and takes the first match in map order; a name never seen
	 * gives false.
	 */
	public synchronized boolean removePlayer(String name) {
		PlayerStats s = findByName(name);
		if (s == null) return false;
		s.hidden = true;
		refreshJson();
		saveData();
		return true;
	}

	public synchronized boolean resetPlayer(String name) {
		PlayerStats s = findByName(name);
		if (s == null) return false;
		s.deaths = 0;
		refreshJson();
		saveData();
		return true;
	}

	public synchronized int addDeaths(String name, int amount) {
		PlayerStats s = findByName(name);
		if (s == null) return -1;
		// Clamping only matters on overflow: at Integer.MAX_VALUE, adding 1 wraps negative and
		// becomes 0.
		s.deaths = Math.max(0, s.deaths + amount);
		refreshJson();
		saveData();
		return s.deaths;
	}

	public synchronized int removeDeaths(String name, int amount) {
		PlayerStats s = findByName(name);
		if (s == null) return -1;
		// With 3 deaths, removing 5 gives max(0, -2) = 0 rather than a negative count.
		s.deaths = Math.max(0, s.deaths - amount);
		refreshJson();
		saveData();
		return s.deaths;
	}

	public synchronized int setDeaths(String name, int amount) {
		PlayerStats s = findByName(name);
		if (s == null) return -1;
		s.deaths = Math.max(0, amount);
		refreshJson();
		saveData();
		return s.deaths;
	}

	private PlayerStats findByName(String name) {
		for (PlayerStats s : stats.values()) {
			// Entries whose name is null, which a stored record without a name can produce, never
			// match.
			if (s.name != null && s.name.equalsIgnoreCase(name)) return s;
		}
		return null;
	}

	private void refreshJson() {
		List<PlayerStatsView> players = new ArrayList<>();
		for (Map.Entry<UUID, PlayerStats> e : stats.entrySet()) {
			// Hidden entries are left out of the served list but remain in the map and the data
			// file.
			if (!e.getValue().hidden) players.add(new PlayerStatsView(e.getKey().toString(), e.getValue().name, e.getValue().deaths));
		}
		// Sorted by most deaths first, with ties broken by name ignoring case; for example Ana 4,
		// bob 2, Carl 2 is served in that order.
		players.sort(Comparator.comparingInt(PlayerStatsView::deaths).reversed()
				.thenComparing(PlayerStatsView::name, String.CASE_INSENSITIVE_ORDER));

		JsonObject root = new JsonObject();
		root.addProperty("updatedAt", System.currentTimeMillis());
		JsonArray array = new JsonArray();
		for (PlayerStatsView p : players) {
			JsonObject obj = new JsonObject();
			obj.addProperty("uuid", p.uuid());
			obj.addProperty("name", p.name());
			obj.addProperty("deaths", p.deaths());
			array.add(obj);
		}
		root.add("players", array);
		cachedJson = GSON.toJson(root);
	}

	private void loadData() {
		// Without a file the map stays empty, and the first saveData creates the file.
		if (!Files.exists(dataFile)) return;
		try (BufferedReader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
			StoredData data = GSON.fromJson(reader, StoredData.class);
			stats.clear();
			if (data != null && data.players != null) {
				for (StoredPlayer p : data.players) {
					try {
						// Negative stored counts are raised to 0. A record with a missing or
						// malformed uuid makes UUID.fromString throw, and only that record is
						// skipped.
						PlayerStats statsEntry = new PlayerStats(p.name, Math.max(0, p.deaths));
						statsEntry.hidden = p.hidden;
						stats.put(UUID.fromString(p.uuid), statsEntry);
					} catch (Exception ignored) {}
				}
			}
		} catch (Exception e) {
			// The unreadable file is moved aside, so the next save does not overwrite its counts.
			Path bad = dataFile.resolveSibling(dataFile.getFileName() + "." + System.currentTimeMillis() + ".bad");
			DeathCounterMod.LOGGER.error("Could not load {}, moving it to {}", dataFile, bad, e);
			try { Files.move(dataFile, bad); } catch (IOException ignored) {}
		}
	}

	private void saveData() {
		try {
			Files.createDirectories(dataFile.getParent());
			StoredData data = new StoredData();
			data.players = new ArrayList<>();
			for (Map.Entry<UUID, PlayerStats> e : stats.entrySet()) {
				StoredPlayer p = new StoredPlayer();
				p.uuid = e.getKey().toString();
				p.name = e.getValue().name;
				p.deaths = e.getValue().deaths;
				p.hidden = e.getValue().hidden;
				data.players.add(p);
			}
			// Writing to a sibling .tmp file and then moving it over the data file keeps a crash
			// during the write from leaving a truncated data file.
			Path tmp = dataFile.resolveSibling(dataFile.getFileName() + ".tmp");
			Files.writeString(tmp, GSON.toJson(data), StandardCharsets.UTF_8);
			Files.move(tmp, dataFile, StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			// Failures are only logged; the in-memory counts stay, and the next change tries the
			// full write again.
			DeathCounterMod.LOGGER.error("Could not save {}", dataFile, e);
		}
	}

	private void loadConfig() {
		try {
			Files.createDirectories(configFile.getParent());
			// A missing config is created from the current defaults, and those defaults are then
			// used unchanged.
			if (!Files.exists(configFile)) {
				JsonObject obj = new JsonObject();
				obj.addProperty("bindAddress", bindAddress);
				obj.addProperty("port", port);
				Files.writeString(configFile, GSON.toJson(obj), StandardCharsets.UTF_8);
				return;
			}
			JsonObject obj = GSON.fromJson(Files.readString(configFile), JsonObject.class);
			if (obj != null) {
				if (obj.has("bindAddress")) bindAddress = obj.get("bindAddress").getAsString();
				// The port is clamped into 1..65535, so 70000 becomes 65535 and 0 becomes 1. A
				// non-numeric value throws, is caught below, and keeps any bindAddress already
				// read.
				if (obj.has("port")) port = Math.max(1, Math.min(65535, obj.get("port").getAsInt()));
			}
		} catch (Exception e) {
			DeathCounterMod.LOGGER.warn("Could not read {}, using defaults", configFile, e);
		}
	}

	private void acceptLoop() {
		while (running) {
			try {
				Socket client = socket.accept();
				// Each accepted connection gets its own pool task, so one slow client does not
				// block the accept loop.
				executor.submit(() -> handle(client));
			} catch (IOException e) {
				if (running) DeathCounterMod.LOGGER.warn("HTTP accept error", e);
			}
		}
	}

	private void handle(Socket client) {
		try (client; BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
			 OutputStream out = client.getOutputStream()) {
			// Only the request line is used; header lines are read and discarded up to the blank
			// line, and any body is ignored.
			String requestLine = reader.readLine();
			if (requestLine == null) return;
			String line;
			while ((line = reader.readLine()) != null && !line.isEmpty()) {
				// discard headers
			}
			String[] parts = requestLine.split(" ");
			// The query string is cut off, so /api/data?t=1 serves /api/data; a request line with
			// no space is served as /.
			String path = parts.length > 1 ? parts[1].split("\\?")[0] : "/";
			int status = 200;
			byte[] body;
			String contentType;
			if (path.equals("/") || path.equals("/index.html")) {
				body = resource("/web/index.html");
				contentType = "text/html; charset=utf-8";
			} else if (path.equals("/style.css")) {
				body = resource("/web/style.css");
				contentType = "text/css; charset=utf-8";
			} else if (path.equals("/app.js")) {
				body = resource("/web/app.js");
				contentType = "application/javascript; charset=utf-8";
			} else if (path.equals("/api/data")) {
				// Sends whatever string refreshJson last published, without taking the lock.
				body = cachedJson.getBytes(StandardCharsets.UTF_8);
				contentType = "application/json; charset=utf-8";
			} else if (path.equals("/health")) {
				body = "OK".getBytes(StandardCharsets.UTF_8);
				contentType = "text/plain; charset=utf-8";
			} else {
				status = 404;
				body = "Not Found".getBytes(StandardCharsets.UTF_8);
				contentType = "text/plain; charset=utf-8";
			}
			// Only two statuses are produced, so any status other than 200 is labelled Not Found.
			String statusText = status == 200 ? "OK" : "Not Found";
			// Content-Length is taken from the byte array, so multibyte UTF-8 text is counted
			// correctly. The wildcard origin header lets pages from other origins fetch the data.
			String headers = "HTTP/1.1 " + status + " " + statusText + "\r\n"
					+ "Content-Type: " + contentType + "\r\n"
					+ "Content-Length: " + body.length + "\r\n"
					+ "Cache-Control: no-store\r\n"
					+ "Access-Control-Allow-Origin: *\r\n"
					+ "Connection: close\r\n\r\n";
			out.write(headers.getBytes(StandardCharsets.UTF_8));
			out.write(body);
		} catch (Exception ignored) {}
	}

	private byte[] resource(String name) throws IOException {
		try (InputStream in = DeathCounterService.class.getResourceAsStream(name)) {
			// A missing resource throws here, the catch in handle swallows it, and the client sees
			// the connection close with no response.
			if (in == null) throw new IOException("Missing resource: " + name);
			return in.readAllBytes();
		}
	}

	/**
	 * A mutable entry held in the map; hidden affects only the served list.
	 */
	private static final class PlayerStats {
		String name;
		int deaths;
		boolean hidden;
		PlayerStats(String name, int deaths) { this.name = name; this.deaths = deaths; this.hidden = false; }
	}
	private record PlayerStatsView(String uuid, String name, int deaths) {}
	/**
	 * Gson reads and writes these shapes for the data file, and their field names become the JSON
	 * keys.
	 */
	private static final class StoredData { List<StoredPlayer> players; }
	private static final class StoredPlayer { String uuid; String name; int deaths; boolean hidden; }
}
