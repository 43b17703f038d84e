/*
 * Registers the mod's three items, the GBA system, the cartridge and the game case, through one
 * DeferredRegister under GBAMod.MOD_ID. Each RegistryObject is only filled once ITEMS has been
 * processed, so calls such as GBA_CARTRIDGE.get() in the item classes must come after
 * registration.
 */
package com.github.meltelor.juniemugba.items;

import com.github.meltelor.juniemugba.GBAMod;

import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModItems {

    public static final DeferredRegister<Item> ITEMS =
        DeferredRegister.create(ForgeRegistries.ITEMS, GBAMod.MOD_ID);

    /**
     * The system and the cartridge are both built with m_41487_(1), while the game case keeps
     * default Properties.
     */
    public static final RegistryObject<Item> GBA_SYSTEM = ITEMS.register("gba_system", () -> new GBASystemItem(
        new Item.Properties().m_41487_(1)
    ));

    public static final RegistryObject<Item> GBA_CARTRIDGE = ITEMS.register("gba_cartridge", () -> new GBACartridgeItem(
        new Item.Properties().m_41487_(1)
    ));

    public static final RegistryObject<Item> GAME_CASE = ITEMS.register("game_case", () -> new GameCaseItem(
        new Item.Properties()
    ));

}
