// Stand-in for Minecraft's Registry, as the type a registry key names; the entries live in IForgeRegistry.
package net.minecraft.core;

public interface Registry<T> {
}
