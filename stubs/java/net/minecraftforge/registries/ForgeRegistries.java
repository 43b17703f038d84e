// Stand-in for Forge's ForgeRegistries: the registries the mod uses (creative tabs are vanilla's, kept here too).
package net.minecraftforge.registries;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS = new IForgeRegistry<>("minecraft:block");
    public static final IForgeRegistry<Item> ITEMS = new IForgeRegistry<>("minecraft:item");
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = new IForgeRegistry<>("minecraft:block_entity_type");
    public static final IForgeRegistry<CreativeModeTab> CREATIVE_MODE_TABS = new IForgeRegistry<>("minecraft:creative_mode_tab");
}
