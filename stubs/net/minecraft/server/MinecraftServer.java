// Stand-in for the game's dedicated server, with the host part that loads mods as the Fabric loader
// does: it creates each class named in fabric.mod.json's main entrypoints and calls onInitialize(),
// fires the events the mods listen to, and reads console lines from standard input.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_2168;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_5218;

public class MinecraftServer {
	private final Path worldDir;
	private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
	private final Map<String, class_3222> players = new HashMap<>();

	/** Loads the mods and registers their commands. The server starts with start(). */
	public MinecraftServer(Path worldDir) throws Exception {
		this.worldDir = worldDir;
		for (Event<?> event : List.of(CommandRegistrationCallback.EVENT, ServerLifecycleEvents.SERVER_STARTED,
				ServerLifecycleEvents.SERVER_STOPPING, ServerLivingEntityEvents.AFTER_DEATH, ServerPlayConnectionEvents.JOIN)) {
			event.clear();
		}
		JsonObject manifest;
		try (Reader in = new InputStreamReader(MinecraftServer.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
			manifest = JsonParser.parseReader(in).getAsJsonObject();
		}
		for (JsonElement entrypoint : manifest.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
			((ModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
		}
		CommandRegistrationCallback.EVENT.invoke(listener -> listener.register(dispatcher, null, null));
	}

	public static void main(String[] args) throws Exception {
		MinecraftServer server = new MinecraftServer(Path.of("world"));
		server.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
			if (!line.isBlank()) server.console(line);
		}
		server.stop();
	}

	public Path method_27050(class_5218 path) {
		return worldDir.resolve(path.path()).normalize();
	}

	public void start() {
		ServerLifecycleEvents.SERVER_STARTED.invoke(listener -> listener.accept(this));
	}

	public void stop() {
		ServerLifecycleEvents.SERVER_STOPPING.invoke(listener -> listener.accept(this));
	}

	/**
	 * One console line: "join <name> [uuid]", "die <name>", "as <name> <command>", or else a command run
	 * at permission level 4. Returns the command's result.
	 */
	public int console(String line) {
		String[] words = line.trim().split("\\s+", 3);
		switch (words.length > 1 ? words[0] : "") {
			case "join" -> {
				// Without a uuid, one derived from the name, the same on every run.
				UUID uuid = words.length > 2 ? UUID.fromString(words[2]) : UUID.nameUUIDFromBytes(words[1].getBytes(StandardCharsets.UTF_8));
				class_3222 player = new class_3222(words[1], uuid);
				players.put(words[1], player);
				ServerPlayConnectionEvents.JOIN.invoke(listener -> listener.onJoin(new class_3244(player), null, this));
				return 1;
			}
			case "die" -> {
				// A name with no online player is a mob's.
				class_1309 entity = players.containsKey(words[1]) ? players.get(words[1]) : new class_1309(words[1], UUID.randomUUID());
				ServerLivingEntityEvents.AFTER_DEATH.invoke(listener -> listener.accept(entity, new class_1282()));
				return 1;
			}
			case "as" -> {
				return command(words.length > 2 ? words[2] : "", 0);
			}
			default -> {
				return command(line, 4);
			}
		}
	}

	private int command(String command, int level) {
		command = command.trim();
		try {
			return dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, new class_2168(level));
		} catch (CommandSyntaxException e) {
			System.out.println(e.getMessage());
			return 0;
		}
	}
}
