// Stand-in for the game's living entity: a name and a UUID.
package net.minecraft;

import java.util.UUID;

public class class_1309 {
	private final String name;
	private final UUID uuid;

	public class_1309(String name, UUID uuid) {
		this.name = name;
		this.uuid = uuid;
	}

	public UUID method_5667() {
		return uuid;
	}

	public class_2561 method_5477() {
		return class_2561.method_43470(name);
	}
}
