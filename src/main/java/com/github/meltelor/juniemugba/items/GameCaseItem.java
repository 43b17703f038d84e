package com.github.meltelor.juniemugba.items;

import com.github.meltelor.juniemugba.gui.GameCaseScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The Game Case item -- hands out a cartridge for a ROM of the roms/ folder.
 * Using it opens the ROM list; picking a ROM asks the server for the cartridge
 * and uses up one case.
 */
public class GameCaseItem extends Item {

    public GameCaseItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Nothing is taken from the stack here. It is returned as is, and the server's handling of
        // the pick packet decides what happens to the case.
        ItemStack stack = player.m_21120_(hand);
        if (level.f_46443_) {
            openScreen(hand);
        }
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    /**
     * This is reached only under the f_46443_ branch. The client-only mark keeps the screen
     * classes it touches out of the other distribution.
     */
    @OnlyIn(Dist.CLIENT)
    private void openScreen(InteractionHand hand) {
        Minecraft.m_91087_().m_91152_(new GameCaseScreen(hand));
    }
}
