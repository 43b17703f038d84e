/*
 * Registers one creative-mode tab for the mod, titled by the itemGroup.juniemugba translation key
 * and shown with a GBA system icon.
 */
package com.github.meltelor.juniemugba;

import com.github.meltelor.juniemugba.items.ModItems;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public class ModCreativeTab {
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, GBAMod.MOD_ID);

    public static final RegistryObject<CreativeModeTab> GBA_TAB = TABS.register("gba_tab",
            () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.juniemugba"))
                    .m_257737_(() -> new ItemStack(ModItems.GBA_SYSTEM.get()))
                    .m_257501_((params, output) -> {
                        output.m_246326_(ModItems.GBA_SYSTEM.get());
                        output.m_246326_(ModItems.GBA_CARTRIDGE.get());
                        output.m_246326_(ModItems.GAME_CASE.get());
                    })
                    .m_257652_());
}
