// Stand-in for Minecraft's LivingEntity: what it holds in each hand.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public abstract class LivingEntity extends Entity {
    public LivingEntity(UUID uuid, String name) {
        super(uuid, name);
    }

    public abstract ItemStack m_21120_(InteractionHand hand);
}
