// Stand-in for Minecraft's SetItemCountFunction: sets a dropped stack's count.
package net.minecraft.world.level.storage.loot.functions;

import net.minecraft.world.level.storage.loot.providers.number.UniformGenerator;

public class SetItemCountFunction {
    public final UniformGenerator count;

    private SetItemCountFunction(UniformGenerator count) {
        this.count = count;
    }

    public static SetItemCountFunction m_165412_(UniformGenerator count) {
        return new SetItemCountFunction(count);
    }
}
