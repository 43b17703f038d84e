// Stand-in for Minecraft's LootItem: a loot entry giving one item, with its functions.
package net.minecraft.world.level.storage.loot.entries;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.functions.SetItemCountFunction;

public class LootItem {
    public final Item item;
    public final List<SetItemCountFunction> functions = new ArrayList<>();

    private LootItem(Item item) {
        this.item = item;
    }

    public static LootItem m_79579_(ItemLike item) {
        return new LootItem(item.m_5456_());
    }

    public LootItem m_79078_(SetItemCountFunction function) {
        functions.add(function);
        return this;
    }
}
