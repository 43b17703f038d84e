/*
 * Defines the block register and a helper that pairs each block with a block item of the same name
 * in a separate item register.
 */
package com.github.meltelor.juniemugba.block;

import com.github.meltelor.juniemugba.GBAMod;

import java.util.function.Supplier;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModBlocks {
    public static final DeferredRegister<Block> BLOCKS =
        DeferredRegister.create(ForgeRegistries.BLOCKS, GBAMod.MOD_ID);
    
    private static <T extends Block> RegistryObject<T> register(String name, 
            Supplier<T> block) {
        // The block item's supplier calls obj.get() lazily, only when the item register runs, so
        // the block must already be registered by then; the block and its item share the given
        // name.
        RegistryObject<T> obj = BLOCKS.register(name, block);
        ModItemsForBlocks.ITEMS.register(name, 
            () -> new BlockItem(obj.get(), 
                new Item.Properties()));
        return obj;
    }
    
    public static class ModItemsForBlocks {
        public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, GBAMod.MOD_ID);
    }
}
