// Stand-in for Fabric API's ServerPlayConnectionEvents: a player has joined.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayConnectionEvents {
	public static final Event<Join> JOIN = new Event<>();

	@FunctionalInterface
	public interface Join {
		/** The mod does not use the packet sender, so it stands as a plain object. */
		void onJoin(class_3244 handler, Object sender, MinecraftServer server);
	}
}
