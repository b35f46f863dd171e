// Stand-in for the game's server player, a living entity.
package net.minecraft;

import java.util.UUID;

public class class_3222 extends class_1309 {
	public class_3222(String name, UUID uuid) {
		super(name, uuid);
	}
}
