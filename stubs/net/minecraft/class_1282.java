// Stand-in for the game's damage source; the mod never reads it.
package net.minecraft;

public class class_1282 {
}
