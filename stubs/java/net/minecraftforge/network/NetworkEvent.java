// Stand-in for Forge's NetworkEvent.Context: the direction of a received packet, its sender (towards the
// server) and the main-thread work queue.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkEvent {
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;

        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        public NetworkDirection getDirection() { return direction; }
        public ServerPlayer getSender() { return sender; }

        /** In-process, every delivered packet counts as handled. */
        public void setPacketHandled(boolean handled) {
        }

        public CompletableFuture<Void> enqueueWork(Runnable work) {
            return SimpleChannel.transport.runOnMainThread(work);
        }
    }
}
