// Stand-in for Minecraft's ClickAction: left (PRIMARY) or right (SECONDARY) click in an inventory.
package net.minecraft.world.inventory;

public enum ClickAction { PRIMARY, SECONDARY }
