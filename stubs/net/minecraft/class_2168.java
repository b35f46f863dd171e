// Stand-in for the game's command source: a permission level, with feedback and errors printed on
// the console.
package net.minecraft;

import java.util.function.Supplier;

public class class_2168 {
	private final int level;

	public class_2168(int level) {
		this.level = level;
	}

	public boolean method_9259(int level) {
		return this.level >= level;
	}

	public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
		System.out.println(feedback.get().getString());
	}

	public void method_9213(class_2561 error) {
		System.out.println(error.getString());
	}
}
