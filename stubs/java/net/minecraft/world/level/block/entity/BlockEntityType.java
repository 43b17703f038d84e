// Stand-in for Minecraft's BlockEntityType; the mod registers none, so it carries nothing.
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T> {
}
