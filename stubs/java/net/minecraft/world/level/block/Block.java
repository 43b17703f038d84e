// Stand-in for Minecraft's Block; the mod registers none, so it carries nothing.
package net.minecraft.world.level.block;

public class Block {
}
