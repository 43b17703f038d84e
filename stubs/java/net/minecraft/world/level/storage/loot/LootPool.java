// Stand-in for Minecraft's LootPool: a number of rolls over some entries.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.providers.number.UniformGenerator;

public class LootPool {
    public final UniformGenerator rolls;
    public final List<LootItem> entries;

    private LootPool(UniformGenerator rolls, List<LootItem> entries) {
        this.rolls = rolls;
        this.entries = entries;
    }

    public static Builder m_79043_() { return new Builder(); }

    public static class Builder {
        private UniformGenerator rolls = UniformGenerator.m_165780_(1, 1);
        private final List<LootItem> entries = new ArrayList<>();

        public Builder m_165133_(UniformGenerator rolls) { this.rolls = rolls; return this; }
        public Builder m_79076_(LootItem entry) { entries.add(entry); return this; }
        public LootPool m_79082_() { return new LootPool(rolls, List.copyOf(entries)); }
    }
}
