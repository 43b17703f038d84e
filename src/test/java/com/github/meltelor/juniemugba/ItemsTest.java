/*
 * Puts a GBA System in the main hand and takes it through its cartridge steps: using it empty,
 * inserting a cartridge by a secondary click on slot 0, swapping in a second cartridge, and
 * shift-use to eject. After each step the system's tooltip shows which ROM name it now holds. The
 * action-bar messages are read by index, in the order they were sent.
 */
package com.github.meltelor.juniemugba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.meltelor.juniemugba.items.GBACartridgeItem;
import com.github.meltelor.juniemugba.items.ModItems;

import host.GameHost;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Job 4: cartridges go into a GBA System in the inventory, come out on shift-use, and show in tooltips. */
class ItemsTest {
    @Test
    void insertSwapEjectAndTooltips() throws Exception {
        GameHost host = TestGame.start(false);
        host.give(new ItemStack(ModItems.GBA_SYSTEM.get()));
        ItemStack system = host.current().player.m_21120_(InteractionHand.MAIN_HAND);

        // Use with no cartridge says so
        host.useItem(InteractionHand.MAIN_HAND);
        assertEquals("No cartridge inserted", host.current().player.actionBar.get(0).getString());
        assertNull(host.current().screen());

        UUID first = UUID.randomUUID();
        ItemStack firstCart = GBACartridgeItem.create(first, "first.gba");
        // §7 is the Minecraft formatting code for grey text, so the tooltip is the ROM name in
        // grey.
        assertEquals(List.of("§7first.gba"), host.tooltip(firstCart));
        // An empty returned stack shows that the whole cartridge went into the system.
        assertTrue(host.clickSlot(0, firstCart, ClickAction.SECONDARY).m_41619_());
        // The clicked stack itself is emptied too, not just the returned one.
        assertTrue(firstCart.m_41619_());
        assertEquals(List.of("§7first.gba"), host.tooltip(system));

        // A second cartridge swaps the first back into the inventory
        host.clickSlot(0, GBACartridgeItem.create(UUID.randomUUID(), "second.gba"), ClickAction.SECONDARY);
        assertEquals(List.of("§7second.gba"), host.tooltip(system));
        // The displaced first cartridge lands in slot 1 and is identified by its UUID rather than
        // its ROM name.
        ItemStack back = host.current().serverPlayer.m_150109_().m_8020_(1);
        assertEquals(first, GBACartridgeItem.getCartridgeUUID(back));

        // Shift-use ejects it with the translated message
        host.sneak(true);
        host.useItem(InteractionHand.MAIN_HAND);
        assertTrue(host.tooltip(system).isEmpty());
        // The ejected cartridge goes to slot 2, because slot 1 still holds the first cartridge.
        assertEquals("second.gba", GBACartridgeItem.getRomFileName(host.current().serverPlayer.m_150109_().m_8020_(2)));
        // Index 1 is the message after "No cartridge inserted".
        assertEquals("Cartridge ejected", host.current().player.actionBar.get(1).getString());
        host.stop();
    }
}
