// Stand-in for Minecraft's LocalPlayer: the client's own player, twin of its ServerPlayer (same inventory and messages).
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(Player twin) {
        super(twin.m_20148_(), twin.m_7755_().getString(), twin);
    }
}
