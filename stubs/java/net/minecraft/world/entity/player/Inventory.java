// Stand-in for Minecraft's player Inventory: 36 main slots (0-8 the hotbar) and the offhand.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final List<ItemStack> f_35974_ = new ArrayList<>();
    public ItemStack offhand = ItemStack.f_41583_;
    public int f_35977_;

    public Inventory() {
        for (int i = 0; i < 36; i++) f_35974_.add(ItemStack.f_41583_);
    }

    public ItemStack m_8020_(int slot) { return f_35974_.get(slot); }
    public void m_6836_(int slot, ItemStack stack) { f_35974_.set(slot, stack); }
    public ItemStack m_36056_() { return f_35974_.get(f_35977_); }

    /** Merges into stacks of the same item and tag, then fills empty slots; false when nothing fit. */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        for (ItemStack s : f_35974_) {
            if (stack.m_41619_()) break;
            if (s.m_150930_(stack.m_41720_()) && java.util.Objects.equals(String.valueOf(s.m_41783_()), String.valueOf(stack.m_41783_()))) {
                int move = Math.min(stack.m_41613_(), s.m_41720_().getMaxStackSize() - s.m_41613_());
                if (move > 0) {
                    s.m_41764_(s.m_41613_() + move);
                    stack.m_41774_(move);
                }
            }
        }
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                // Puts the whole rest in one empty slot even past the item's max stack size,
                // unlike Minecraft, which fills each slot only up to that size.
                f_35974_.set(i, stack.m_41777_());
                stack.m_41764_(0);
            }
        }
        return stack.m_41619_();
    }
}
