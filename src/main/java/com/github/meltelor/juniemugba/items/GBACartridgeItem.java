package com.github.meltelor.juniemugba.items;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * GBA Cartridge Item – a game ROM cartridge that can be inserted
 * into a GBA System item.  Holds a UUID identifying its ROM
 * and the ROM filename.
 */
public class GBACartridgeItem extends Item {

    public GBACartridgeItem(Properties properties) {
        super(properties);
    }

    /**
     * Create a cartridge ItemStack with the given UUID and ROM filename.
     *
     * @param cartridgeId  the UUID identifying the ROM
     * @param romFileName  the original ROM filename (for display)
     * @return an ItemStack of the cartridge
     */
    public static ItemStack create(UUID cartridgeId, String romFileName) {
        // The stack is built from GBA_CARTRIDGE.get(), so this must not run before ModItems.ITEMS
        // has been registered.
        ItemStack stack = new ItemStack(ModItems.GBA_CARTRIDGE.get());
        CompoundTag tag = new CompoundTag();
        // The keys "CartridgeUUID" and "RomFileName" are read back by the getters below, so keep
        // all of them in sync.
        tag.m_128362_("CartridgeUUID", cartridgeId);
        tag.m_128359_("RomFileName", romFileName);
        stack.m_41751_(tag);
        return stack;
    }

    /**
     * Retrieve the cartridge UUID from an ItemStack.
     */
    public static UUID getCartridgeUUID(ItemStack stack) {
        // Returns null when the stack has no tag or no UUID entry. Callers such as
        // GBASystemItem.openScreen check for that.
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128403_("CartridgeUUID")) {
            return tag.m_128342_("CartridgeUUID");
        }
        return null;
    }

    /**
     * Get the stored ROM filename.
     */
    public static String getRomFileName(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_("RomFileName")) {
            return tag.m_128461_("RomFileName");
        }
        return null;
    }

    /**
     * No tooltip line is added when the file name is missing.
     */
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        String romName = getRomFileName(stack);
        if (romName != null) {
            // "§7" is a Minecraft formatting-code prefix that colours the file name.
            tooltip.add(Component.m_237113_("§7" + romName));
        }
    }
}
