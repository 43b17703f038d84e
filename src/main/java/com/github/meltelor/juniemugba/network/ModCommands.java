/*
 * Registers the /accept and /reject commands, which pass the calling player to LinkCableManager's
 * acceptLink or rejectLink. Each returns 1 when the source entity is a ServerPlayer. For any other
 * source it returns 0 without calling the manager.
 */
package com.github.meltelor.juniemugba.network;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class ModCommands {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Neither command takes arguments; the invite acted on is the one stored under the
        // caller's own UUID.
        dispatcher.register(Commands.m_82127_("accept")
            .executes(ctx -> {
                CommandSourceStack source = ctx.getSource();
                Entity entity = source.m_81373_();
                if (entity instanceof ServerPlayer player) {
                    LinkCableManager.getInstance().acceptLink(player);
                    return 1;
                }
                return 0;
            })
        );
        dispatcher.register(Commands.m_82127_("reject")
            .executes(ctx -> {
                CommandSourceStack source = ctx.getSource();
                Entity entity = source.m_81373_();
                if (entity instanceof ServerPlayer player) {
                    LinkCableManager.getInstance().rejectLink(player);
                    return 1;
                }
                return 0;
            })
        );
    }

}
