// Stand-in for Minecraft's Player: an inventory, chat and the action bar. The stand-in host gives one person's
// server and client players the same inventory and message lists, as if the two were always in sync.
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class Player extends LivingEntity {
    private final Inventory inventory;
    /** Chat lines this player has been shown. */
    public final List<Component> chat;
    /** Action bar messages this player has been shown. */
    public final List<Component> actionBar;
    /** Stacks this player dropped. */
    public final List<ItemStack> dropped;

    public Player(UUID uuid, String name, Player twin) {
        super(uuid, name);
        this.inventory = twin != null ? twin.inventory : new Inventory();
        this.chat = twin != null ? twin.chat : new CopyOnWriteArrayList<>();
        this.actionBar = twin != null ? twin.actionBar : new CopyOnWriteArrayList<>();
        this.dropped = twin != null ? twin.dropped : new CopyOnWriteArrayList<>();
    }

    public Inventory m_150109_() { return inventory; }

    @Override
    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.m_36056_() : inventory.offhand;
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.m_6836_(inventory.f_35977_, stack);
        else inventory.offhand = stack;
    }

    public boolean m_36356_(ItemStack stack) { return inventory.m_36054_(stack); }

    /**
     * Only records a copy; Minecraft spawns the item in the world.
     */
    public void m_36176_(ItemStack stack, boolean includeThrower) {
        dropped.add(stack.m_41777_());
    }

    public void m_5661_(Component message, boolean actionBar) {
        (actionBar ? this.actionBar : chat).add(message);
    }

    @Override
    public void m_213846_(Component message) {
        chat.add(message);
    }
}
