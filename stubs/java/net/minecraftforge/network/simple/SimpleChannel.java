// Stand-in for Forge's SimpleChannel, in-process: each send encodes the message into a FriendlyByteBuf at once;
// the host's Transport delivers it later, where it is decoded and handed to the handler.
package net.minecraftforge.network.simple;

import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    /** What the stand-in host provides: who is sending, delivery, and the main thread. */
    public interface Transport {
        ServerPlayer currentPlayer();
        void toServer(ServerPlayer sender, Runnable delivery);
        void toClient(ServerPlayer target, Runnable delivery);
        CompletableFuture<Void> runOnMainThread(Runnable work);
        void received(Object message, NetworkDirection direction);
    }

    public static Transport transport;

    private record Message<M>(int id, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {}

    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> byClass = new ConcurrentHashMap<>();
    private final Map<Integer, Message<?>> byId = new TreeMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public ResourceLocation getName() { return name; }
    public Map<Integer, Class<?>> messageTypes() {
        Map<Integer, Class<?>> types = new TreeMap<>();
        byClass.forEach((c, m) -> types.put(m.id, c));
        return types;
    }

    private <M> void add(Class<M> type, Message<M> message) {
        if (byId.containsKey(message.id)) throw new IllegalStateException("Duplicate message id " + message.id + " on " + name);
        byId.put(message.id, message);
        byClass.put(type, message);
    }

    public <M> void registerMessage(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        registerMessage(id, type, encoder, decoder, handler, Optional.empty());
    }

    public <M> void registerMessage(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {
        add(type, new Message<>(id, direction.orElse(null), encoder, decoder, handler));
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(type, id, direction);
    }

    public <M> void sendToServer(M message) {
        ServerPlayer sender = transport.currentPlayer();
        Runnable delivery = deliver(message, NetworkDirection.PLAY_TO_SERVER, sender);
        transport.toServer(sender, delivery);
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        transport.toClient(target.player(), deliver(message, NetworkDirection.PLAY_TO_CLIENT, null));
    }

    @SuppressWarnings("unchecked")
    private <M> Runnable deliver(M message, NetworkDirection direction, ServerPlayer sender) {
        Message<M> m = (Message<M>) byClass.get(message.getClass());
        if (m == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        // Forge only checks a message's direction where it is received, and there it drops a wrong
        // one with a logged error. This stub checks while sending and throws instead.
        if (m.direction != null && m.direction != direction)
            throw new IllegalStateException(message.getClass().getSimpleName() + " is " + m.direction + ", sent " + direction);
        FriendlyByteBuf buf = new FriendlyByteBuf();
        // Forge writes the discriminator as one byte, so ids above 255 wrap. This stub writes a
        // full int, so larger ids go through unchanged.
        buf.writeInt(m.id);
        m.encoder.accept(message, buf);
        return () -> {
            Message<M> received = (Message<M>) byId.get(buf.readInt());
            M decoded = received.decoder.apply(buf);
            transport.received(decoded, direction);
            NetworkEvent.Context ctx = new NetworkEvent.Context(direction, sender);
            received.handler.accept(decoded, () -> ctx);
        };
    }

    public class MessageBuilder<M> {
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> handler;

        MessageBuilder(Class<M> type, int id, NetworkDirection direction) {
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) { this.encoder = encoder; return this; }
        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) { this.decoder = decoder; return this; }

        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            this.handler = (msg, ctx) -> {
                ctx.get().enqueueWork(() -> consumer.accept(msg, ctx));
                ctx.get().setPacketHandled(true);
            };
            return this;
        }

        public void add() {
            SimpleChannel.this.add(type, new Message<>(id, direction, encoder, decoder, handler));
        }
    }
}
