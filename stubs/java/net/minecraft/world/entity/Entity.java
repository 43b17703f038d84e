// Stand-in for Minecraft's Entity: id, name, position, sneaking and the server it is on.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final UUID uuid;
    private final String name;
    private Vec3 position = new Vec3(0, 64, 0);
    private boolean shiftKeyDown;

    public Entity(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID m_20148_() { return uuid; }
    public Vec3 m_20182_() { return position; }
    public void m_146884_(Vec3 pos) { this.position = pos; }
    public Component m_7755_() { return Component.m_237113_(name); }
    public Component m_5446_() { return m_7755_(); }
    public boolean m_6144_() { return shiftKeyDown; }
    public void m_20260_(boolean down) { this.shiftKeyDown = down; }

    /**
     * Always null here, unlike Minecraft, which gives the level's server.
     */
    public MinecraftServer m_20194_() { return null; }

    public void m_213846_(Component message) {
    }
}
