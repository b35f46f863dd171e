// Stand-in for Fabric API's CommandRegistrationCallback: fired once with the server's dispatcher.
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2168;

@FunctionalInterface
public interface CommandRegistrationCallback {
	Event<CommandRegistrationCallback> EVENT = new Event<>();

	/** The mod uses neither registryAccess nor environment, so they stand as plain objects. */
	void register(CommandDispatcher<class_2168> dispatcher, Object registryAccess, Object environment);
}
