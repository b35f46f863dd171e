// Stand-in for the game's world save path: a path inside the world folder.
package net.minecraft;

public record class_5218(String path) {
	/** The world folder itself. */
	public static final class_5218 field_24188 = new class_5218(".");
}
