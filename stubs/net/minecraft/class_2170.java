// Stand-in for the game's command manager: builders for command literals and arguments.
package net.minecraft;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

public final class class_2170 {
	public static LiteralArgumentBuilder<class_2168> method_9247(String name) {
		return new LiteralArgumentBuilder<>(name);
	}

	public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
		return new RequiredArgumentBuilder<>(name, type);
	}
}
