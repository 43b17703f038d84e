// Stand-in for Minecraft's Slot: one slot of a player's inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Inventory container;
    public final int index;

    public Slot(Inventory container, int index) {
        this.container = container;
        this.index = index;
    }

    public ItemStack m_7993_() { return container.m_8020_(index); }
    /**
     * No setChanged call here, unlike Minecraft's Slot.
     */
    public void m_5852_(ItemStack stack) { container.m_6836_(index, stack); }
}
