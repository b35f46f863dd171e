// Stand-in for Brigadier's CommandDispatcher: holds the registered command trees and runs a command
// line by walking them word by word.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
	private final LiteralArgumentBuilder<S> root = new LiteralArgumentBuilder<>("");

	public void register(LiteralArgumentBuilder<S> command) {
		root.then(command);
	}

	public int execute(String input, S source) throws CommandSyntaxException {
		ArgumentBuilder<S, ?> node = root;
		Map<String, Object> arguments = new HashMap<>();
		for (String word : input.trim().split("\\s+")) {
			node = child(node, word, source, arguments);
		}
		if (node.command == null) throw new CommandSyntaxException("Incomplete command: " + input);
		return node.command.run(new CommandContext<>(source, arguments));
	}

	private ArgumentBuilder<S, ?> child(ArgumentBuilder<S, ?> node, String word, S source, Map<String, Object> arguments) throws CommandSyntaxException {
		CommandSyntaxException error = new CommandSyntaxException("Unknown command: " + word);
		for (ArgumentBuilder<S, ?> child : node.children) {
			// A node whose requirement fails for the source is treated as absent.
			if (!child.requirement.test(source)) continue;
			if (child.type == null) {
				if (child.name.equals(word)) return child;
				continue;
			}
			try {
				arguments.put(child.name, child.type.parse(word));
				return child;
			} catch (CommandSyntaxException e) {
				error = e;
			}
		}
		throw error;
	}
}
