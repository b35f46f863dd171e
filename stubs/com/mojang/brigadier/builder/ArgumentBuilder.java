// Stand-in for Brigadier's ArgumentBuilder: one node of a command tree, built by chained calls that
// return the builder's own type.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

@SuppressWarnings("unchecked")
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
	public final String name;
	/** Null for a literal. */
	public final ArgumentType<?> type;
	public final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
	public Predicate<S> requirement = source -> true;
	public Command<S> command;

	ArgumentBuilder(String name, ArgumentType<?> type) {
		this.name = name;
		this.type = type;
	}

	public T then(ArgumentBuilder<S, ?> child) {
		children.add(child);
		return (T) this;
	}

	public T requires(Predicate<S> requirement) {
		this.requirement = requirement;
		return (T) this;
	}

	public T executes(Command<S> command) {
		this.command = command;
		return (T) this;
	}
}
