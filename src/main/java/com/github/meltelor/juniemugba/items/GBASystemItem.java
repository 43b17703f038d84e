/*
 * Stores at most one cartridge stack inside the GBA system stack's tag, under a single key, and
 * runs three interactions from it. Secondary-clicking a cartridge onto the system in an inventory
 * writes one cartridge into that key, after handing any earlier one back to the player. Using the
 * item on the branch guarded by player.m_6144_() removes the cartridge and hands it back. Any
 * other use opens the emulator screen, and only on the level.f_46443_ side. The screen gets the
 * cartridge's UUID and ROM name, plus the link id of the local player's current link from
 * LinkCableManager if there is one, and the tooltip reads the same stored stack.
 */
package com.github.meltelor.juniemugba.items;

import com.github.meltelor.juniemugba.gui.GBAScreen;
import com.github.meltelor.juniemugba.network.LinkCableManager;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * The GBA System item -- a slot container for game cartridge items.
 * Right-clicking a Game Cartridge onto it in an inventory inserts it.
 * Using it opens the emulator screen.
 * Shift-right-click ejects the cartridge.
 * Tooltip shows the inserted game's name.
 */
public class GBASystemItem extends Item {

    /**
     * Single tag key for the inserted cartridge, so the system holds at most one; setCartridge,
     * getCartridge and removeCartridge all go through it.
     */
    private static final String TAG_CARTRIDGE = "Cartridge";

    public GBASystemItem(Properties properties) {
        super(properties);
    }

    // ---- cartridge slot helpers ----

    private static void setCartridge(ItemStack gbaStack, ItemStack cartridge) {
        // Writes the cartridge into a fresh CompoundTag and nests it under TAG_CARTRIDGE,
        // replacing any cartridge already stored there; getCartridge later rebuilds a stack from
        // this compound.
        CompoundTag tag = gbaStack.m_41784_();
        tag.m_128365_(TAG_CARTRIDGE, cartridge.m_41739_(new CompoundTag()));
    }

    /**
     * Rebuilds a stack from the nested compound on every call, so edits to the returned stack do
     * not reach gbaStack. With no tag or no key it returns ItemStack.f_41583_, which callers test
     * with m_41619_().
     */
    private static ItemStack getCartridge(ItemStack gbaStack) {
        CompoundTag tag = gbaStack.m_41783_();
        if (tag != null && tag.m_128441_(TAG_CARTRIDGE)) {
            return ItemStack.m_41712_(tag.m_128469_(TAG_CARTRIDGE));
        }
        return ItemStack.f_41583_;
    }

    /**
     * Drops only the cartridge key; a stack with no tag is left as it is, so calling this on an
     * empty system does nothing.
     */
    private static void removeCartridge(ItemStack gbaStack) {
        CompoundTag tag = gbaStack.m_41783_();
        if (tag != null) tag.m_128473_(TAG_CARTRIDGE);
    }

    // ---- use: open screen or eject ----

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        // The cartridge is removed from the tag before it is handed back. If m_36356_ returns
        // false, m_36176_ gets it instead. An empty slot skips the handback and the message but
        // returns the same result.
        if (player.m_6144_()) {
            ItemStack cartridge = getCartridge(stack);
            if (!cartridge.m_41619_()) {
                removeCartridge(stack);
                if (!player.m_36356_(cartridge)) {
                    player.m_36176_(cartridge, false);
                }
                player.m_5661_(
                        Component.m_237115_("item.juniemugba.cartridge_ejected"), true);
            }
            // Both branches return the held stack with the level.m_5776_() flag, so the result
            // does not depend on whether a cartridge was present.
            return InteractionResultHolder.m_19092_(stack, level.m_5776_());
        }

        // openScreen is marked @OnlyIn(Dist.CLIENT), so it is reached only behind the
        // level.f_46443_ check; otherwise use just returns.
        if (level.f_46443_) {
            openScreen(stack, player);
        }
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    @OnlyIn(Dist.CLIENT)
    private void openScreen(ItemStack stack, Player player) {
        // A cartridge missing either its ROM name or its UUID opens nothing and shows no message;
        // only an empty slot reports no_cartridge.
        ItemStack cartridge = getCartridge(stack);
        if (!cartridge.m_41619_()) {
            String romName = GBACartridgeItem.getRomFileName(cartridge);
            UUID uuid = GBACartridgeItem.getCartridgeUUID(cartridge);
            if (romName != null && uuid != null) {
                UUID linkId = null;
                // The link is looked up by the local client player's UUID, not by the player
                // argument. With no entry in the client's link map, linkId stays null and the
                // screen opens without a link.
                LinkCableManager.ActiveLink link = LinkCableManager.getInstance()
                        .getPlayerLink(Minecraft.m_91087_().f_91074_.m_20148_());
                if (link != null) linkId = link.linkId;
                Minecraft.m_91087_().m_91152_(
                        new GBAScreen(uuid, romName, linkId));
            }
        } else {
            player.m_5661_(
                    Component.m_237115_("item.juniemugba.no_cartridge"), true);
        }
    }

    // ---- inventory interaction: right-click the gba item with a cartridge ----

    @Override
    public boolean m_142305_(ItemStack gbaStack, ItemStack other, Slot slot, ClickAction action, Player player, SlotAccess access) {
        // Only a secondary click whose other stack is a cartridge is handled; anything else
        // returns false and changes nothing.
        if (action != ClickAction.SECONDARY) return false;
        if (!other.m_150930_(ModItems.GBA_CARTRIDGE.get())) return false;

        // An already inserted cartridge goes to the player before setCartridge overwrites it, so a
        // swap does not discard it.
        ItemStack existing = getCartridge(gbaStack);
        if (!existing.m_41619_()) {
            if (!player.m_36356_(existing)) player.m_36176_(existing, false);
        }

        // Exactly one cartridge (count 1) is stored, then one is taken off the carried stack, and
        // the carried slot is set to ItemStack.f_41583_; returning true marks the click as
        // handled.
        setCartridge(gbaStack, other.m_255036_(1));
        other.m_41774_(1);
        access.m_142104_(ItemStack.f_41583_);
        return true;
    }

    // ---- tooltip ----

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Adds the ROM name of the inserted cartridge; with no cartridge or no stored name the
        // tooltip gets nothing.
        ItemStack cartridge = getCartridge(stack);
        if (!cartridge.m_41619_()) {
            String romName = GBACartridgeItem.getRomFileName(cartridge);
            if (romName != null) {
                tooltip.add(Component.m_237113_("§7" + romName));
            }
        }
    }
}
