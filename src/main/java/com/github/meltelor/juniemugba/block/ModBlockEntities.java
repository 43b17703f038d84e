/*
 * Holds the deferred register for block entity types under the mod ID; GBAMod attaches it to the
 * mod event bus, and no types are added here.
 */
package com.github.meltelor.juniemugba.block;

import com.github.meltelor.juniemugba.GBAMod;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

public class ModBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
        DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, GBAMod.MOD_ID);
}
