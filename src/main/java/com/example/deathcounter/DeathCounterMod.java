/*
 * Connects a DeathCounterService to server events and to a /deaths command tree. The service is
 * created and started when the server starts, is given player deaths and joins while it exists,
 * and is stopped and set to null when the server stops. Every handler checks for null, so events
 * and commands before start or after stop do nothing, and commands return 0. Each subcommand reads
 * the player name as a single word, calls one service method, and reports either the resulting
 * count or a not-found message.
 */
package com.example.deathcounter;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeathCounterMod implements ModInitializer {
	public static final String MOD_ID = "deathcounter";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	/**
	 * Holds a value only between server start and server stop; every handler below reads it and
	 * returns early when it is null.
	 */
	private DeathCounterService service;

	@Override
	public void onInitialize() {
		// A new service is built on each server start, so a later start in the same process reads
		// the config and data files again.
		ServerLifecycleEvents.SERVER_STARTED.register(server -> {
			service = new DeathCounterService(server);
			service.start();
		});

		// All subcommands hang under the requires predicate, which is tested with 2 before any of
		// them can run.
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(
				class_2170.method_9247("deaths")
						.requires(source -> source.method_9259(2))
						.then(class_2170.method_9247("removeplayer")
								.then(class_2170.method_9244("player", StringArgumentType.word())
										.executes(ctx -> {
											String name = StringArgumentType.getString(ctx, "player");
											// The return value goes to the dispatcher: 0 means
											// nothing was done, 1 means success.
											if (service == null) return 0;
											// removePlayer only sets a hidden flag, so the count
											// survives; the next join clears the flag through
											// playerSeen, which is what the message promises.
											if (service.removePlayer(name)) {
												ctx.getSource().method_9226(() -> class_2561.method_43470("§a" + name + " ha sido eliminado de la tabla. Volverá a aparecer cuando entre al servidor."), true);
												return 1;
											}
											ctx.getSource().method_9213(class_2561.method_43470("No se encontró al jugador " + name + "."));
											return 0;
										})))
						.then(class_2170.method_9247("hide")
								.then(class_2170.method_9244("player", StringArgumentType.word())
										.executes(ctx -> {
											String name = StringArgumentType.getString(ctx, "player");
											if (service == null) return 0;
											if (service.removePlayer(name)) {
												ctx.getSource().method_9226(() -> class_2561.method_43470("§a" + name + " ha sido eliminado de la tabla. Volverá a aparecer cuando entre al servidor."), true);
												return 1;
											}
											ctx.getSource().method_9213(class_2561.method_43470("No se encontró al jugador " + name + "."));
											return 0;
										})))
						.then(class_2170.method_9247("reset")
								.then(class_2170.method_9244("player", StringArgumentType.word())
										.executes(ctx -> {
											String name = StringArgumentType.getString(ctx, "player");
											if (service == null) return 0;
											if (service.resetPlayer(name)) {
												ctx.getSource().method_9226(() -> class_2561.method_43470("§aMuertes de " + name + " reiniciadas a 0."), true);
												return 1;
											}
											ctx.getSource().method_9213(class_2561.method_43470("No se encontró al jugador " + name + "."));
											return 0;
										})))
						.then(class_2170.method_9247("add")
								.then(class_2170.method_9244("player", StringArgumentType.word())
										.then(class_2170.method_9244("amount", IntegerArgumentType.integer(1))
												.executes(ctx -> {
													String name = StringArgumentType.getString(ctx, "player");
													int amount = IntegerArgumentType.getInteger(ctx, "amount");
													if (service == null) return 0;
													int value = service.addDeaths(name, amount);
													// The service returns -1 only when no stored name
													// matches, and real counts are clamped to 0 or more,
													// so value >= 0 means the player was found.
													if (value >= 0) {
														ctx.getSource().method_9226(() -> class_2561.method_43470("§e" + name + " ahora tiene " + value + " muertes."), true);
														return 1;
													}
													ctx.getSource().method_9213(class_2561.method_43470("No se encontró al jugador " + name + "."));
													return 0;
												}))))
						.then(class_2170.method_9247("remove")
								.then(class_2170.method_9244("player", StringArgumentType.word())
										.then(class_2170.method_9244("amount", IntegerArgumentType.integer(1))
												.executes(ctx -> {
													String name = StringArgumentType.getString(ctx, "player");
													int amount = IntegerArgumentType.getInteger(ctx, "amount");
													if (service == null) return 0;
													int value = service.removeDeaths(name, amount);
													if (value >= 0) {
														ctx.getSource().method_9226(() -> class_2561.method_43470("§e" + name + " ahora tiene " + value + " muertes."), true);
														return 1;
													}
													ctx.getSource().method_9213(class_2561.method_43470("No se encontró al jugador " + name + "."));
													return 0;
												}))))
						.then(class_2170.method_9247("set")
								.then(class_2170.method_9244("player", StringArgumentType.word())
										.then(class_2170.method_9244("amount", IntegerArgumentType.integer(0))
												.executes(ctx -> {
													String name = StringArgumentType.getString(ctx, "player");
													int amount = IntegerArgumentType.getInteger(ctx, "amount");
													if (service == null) return 0;
													int value = service.setDeaths(name, amount);
													if (value >= 0) {
														ctx.getSource().method_9226(() -> class_2561.method_43470("§e" + name + " ahora tiene " + value + " muertes."), true);
														return 1;
													}
													ctx.getSource().method_9213(class_2561.method_43470("No se encontró al jugador " + name + "."));
													return 0;
												}))))
		));

		ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
			// Only entities that match class_3222 are counted; the pattern variable passes that
			// typed object to the service.
			if (entity instanceof class_3222 player && service != null) {
				service.recordDeath(player);
			}
		});

		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
			// A join creates the entry if needed, updates its name and unhides it.
			if (service != null) service.playerSeen(handler.field_14140);
		});

		ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
			if (service != null) {
				// stop saves the data before closing the socket; setting the field to null
				// afterwards turns later events and commands into no-ops.
				service.stop();
				service = null;
			}
		});
	}
}
