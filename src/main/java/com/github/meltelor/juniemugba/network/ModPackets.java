package com.github.meltelor.juniemugba.network;

import com.github.meltelor.juniemugba.GBAMod;
import com.github.meltelor.juniemugba.gui.GBAScreen;
import com.github.meltelor.juniemugba.items.GBACartridgeItem;
import com.github.meltelor.juniemugba.items.GameCaseItem;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Registers all custom network packets for the GBA mod.
 *
 * <p>Uses Forge's {@link SimpleChannel} to define a dedicated network channel
 * for Game Boy Advance communication. All packets are registered with auto-incrementing
 * IDs starting from 0. The client and server must register packets in the same order
 * for IDs to align once both implement the same network protocol.
 *
 * <p>Main packet groups:
 * <ul>
 *   <li>SIO Data: {@link SioDataPacket} (client→server), {@link SioResponsePacket} (server→client)</li>
 *   <li>Link Cable: {@link LinkRequestPacket}, {@link LinkAcceptPacket},
 *       {@link LinkRejectPacket}, {@link LinkResponsePacket}, {@link LinkDisconnectPacket},
 *       {@link LinkInviteNotificationPacket}</li>
 *   <li>Save Data: {@link SaveRequestPacket}, {@link SaveDataPacket},
 *       {@link SaveUploadStartPacket}, {@link SaveUploadChunkPacket}, {@link SaveUploadConfirmPacket}</li>
 * </ul>
 *
 * @see GBAMod
 */
public class ModPackets {

    /**
     * Network protocol version. Must match on client and server.
     */
    private static final String PROTOCOL_VERSION = "1";
    
    /**
     * Counter for packet ID assignment. Auto-increments with each packet registration.
     */
    private static int nextId = 0;
    
    /**
     * The Forge SimpleChannel for all GBA network packets.
     * <ul>
     *   <li>Channel ID: juniemugba:main</li>
     *   <li>Protocol Version: 1 (must match on client/server)</li>
     *   <li>Compatibility: Exact match on both sides required</li>
     * </ul>
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation(GBAMod.MOD_ID, "main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,    // Server version must match client
            PROTOCOL_VERSION::equals      // Client version must match server
    );

    /**
     * Registers all network packets with the SimpleChannel.
     * 
     * <p><b>IMPORTANT:</b> Packet IDs are assigned sequentially via the nextId counter.
     * Client and server must register packets in the same order for IDs to align
     * once both implement the same network protocol.
     */
    public static void register() {
        // SIO DATA PACKETS: Client-to-server for link cable communication
        CHANNEL.messageBuilder(SioDataPacket.class, nextId++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(SioDataPacket::decode)
                .encoder(SioDataPacket::encode)
                .consumerMainThread(SioDataPacket::handle)
                .add();

        // LINK CABLE INITIATION PACKETS: Client-to-server
        // Initiator → Server: "Player X wants to link with player Y"
        CHANNEL.messageBuilder(LinkRequestPacket.class, nextId++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(LinkRequestPacket::decode)
                .encoder(LinkRequestPacket::encode)
                .consumerMainThread(LinkRequestPacket::handle)
                .add();
        // LinkRequestByNamePacket takes ID 2, between LinkRequestPacket (1) and LinkAcceptPacket
        // (3). IDs come only from the order of these calls, so adding, removing or moving a
        // registration anywhere shifts every ID after it. Both sides must run the same list in the
        // same order, or packets are decoded as the wrong class.
        CHANNEL.messageBuilder(LinkRequestByNamePacket.class, nextId++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(LinkRequestByNamePacket::decode)
                .encoder(LinkRequestByNamePacket::encode)
                .consumerMainThread(LinkRequestByNamePacket::handle)
                .add();
        // Responder → Server: "Accept the link request"
        CHANNEL.messageBuilder(LinkAcceptPacket.class, nextId++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(LinkAcceptPacket::decode)
                .encoder(LinkAcceptPacket::encode)
                .consumerMainThread(LinkAcceptPacket::handle)
                .add();
        // Responder → Server: "Reject the link request"
        CHANNEL.messageBuilder(LinkRejectPacket.class, nextId++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(LinkRejectPacket::decode)
                .encoder(LinkRejectPacket::encode)
                .consumerMainThread(LinkRejectPacket::handle)
                .add();
        // Server → Client: "Link established, here are the details"
        CHANNEL.messageBuilder(LinkResponsePacket.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(LinkResponsePacket::decode)
                .encoder(LinkResponsePacket::encode)
                .consumerMainThread(LinkResponsePacket::handle)
                .add();

        // SIO RESPONSE PACKET: Server-to-client for link cable communication
        CHANNEL.messageBuilder(SioResponsePacket.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SioResponsePacket::decode)
                .encoder(SioResponsePacket::encode)
                .consumerMainThread(SioResponsePacket::handle)
                .add();

        // SAVE DATA PACKETS: Bidirectional persistence
        // Client → Server: "Please send me the save for this cartridge"
        CHANNEL.messageBuilder(SaveRequestPacket.class, nextId++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(SaveRequestPacket::decode)
                .encoder(SaveRequestPacket::encode)
                .consumerMainThread(SaveRequestPacket::handle)
                .add();
        // Server → Client: "Here's the save data"
        CHANNEL.messageBuilder(SaveDataPacket.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SaveDataPacket::decode)
                .encoder(SaveDataPacket::encode)
                .consumerMainThread(SaveDataPacket::handle)
                .add();
        
        // SAVE UPLOAD PACKETS: Client-to-server chunked upload
        // Client → Server: "I'm starting to send you a save file"
        CHANNEL.messageBuilder(SaveUploadStartPacket.class, nextId++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(SaveUploadStartPacket::decode)
                .encoder(SaveUploadStartPacket::encode)
                .consumerMainThread(SaveUploadStartPacket::handle)
                .add();
        // Client → Server: "Here's chunk N of the save"
        CHANNEL.messageBuilder(SaveUploadChunkPacket.class, nextId++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(SaveUploadChunkPacket::decode)
                .encoder(SaveUploadChunkPacket::encode)
                .consumerMainThread(SaveUploadChunkPacket::handle)
                .add();
        // Server → Client: "Confirmed receipt of entire save"
        CHANNEL.messageBuilder(SaveUploadConfirmPacket.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SaveUploadConfirmPacket::decode)
                .encoder(SaveUploadConfirmPacket::encode)
                .consumerMainThread(SaveUploadConfirmPacket::handle)
                .add();

        // LINK CABLE RELAY INFO: Server → Client, relay host/port (only logged by the client)
        CHANNEL.messageBuilder(LinkRelayInfoPacket.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(LinkRelayInfoPacket::decode)
                .encoder(LinkRelayInfoPacket::encode)
                .consumerMainThread(LinkRelayInfoPacket::handle)
                .add();

        // LINK CABLE DISCONNECT: Client → Server, tears down an active link
        CHANNEL.messageBuilder(LinkDisconnectPacket.class, nextId++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(LinkDisconnectPacket::decode)
                .encoder(LinkDisconnectPacket::encode)
                .consumerMainThread(LinkDisconnectPacket::handle)
                .add();

        // LINK CABLE INVITE: Server → Client, notifies target player of incoming link request
        CHANNEL.messageBuilder(LinkInviteNotificationPacket.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(LinkInviteNotificationPacket::decode)
                .encoder(LinkInviteNotificationPacket::encode)
                .consumerMainThread(LinkInviteNotificationPacket::handle)
                .add();

        // GBA NETPLAY PACKETS
        CHANNEL.messageBuilder(GbaNetplayHostPacket.class, nextId++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(GbaNetplayHostPacket::decode)
                .encoder(GbaNetplayHostPacket::encode)
                .consumerMainThread(GbaNetplayHostPacket::handle)
                .add();
        // Join is ID 16, directly after Host at 15.
        CHANNEL.messageBuilder(GbaNetplayJoinPacket.class, nextId++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(GbaNetplayJoinPacket::decode)
                .encoder(GbaNetplayJoinPacket::encode)
                .consumerMainThread(GbaNetplayJoinPacket::handle)
                .add();
        // Start is ID 17. The server sends it to both players of a new pair.
        CHANNEL.messageBuilder(GbaNetplayStartPacket.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GbaNetplayStartPacket::decode)
                .encoder(GbaNetplayStartPacket::encode)
                .consumerMainThread(GbaNetplayStartPacket::handle)
                .add();
        // Data packets' handlers run on the network thread; the server forwards on its main thread, to clients only
        CHANNEL.registerMessage(nextId++, GbaNetplayDataPacket.class,
                GbaNetplayDataPacket::encode,
                GbaNetplayDataPacket::decode,
                GbaNetplayDataPacket::handle);
        // Forward is ID 19 and is restricted to PLAY_TO_CLIENT. The data packet at ID 18 passes no
        // direction, so its handler must itself cope with being received on either side.
        CHANNEL.registerMessage(nextId++, GbaNetplayForwardPacket.class,
                GbaNetplayForwardPacket::encode,
                GbaNetplayForwardPacket::decode,
                GbaNetplayForwardPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Stop is ID 20, and the game case packet after it is ID 21, so IDs 0 to 21 are in use.
        CHANNEL.messageBuilder(GbaNetplayStopPacket.class, nextId++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(GbaNetplayStopPacket::decode)
                .encoder(GbaNetplayStopPacket::encode)
                .consumerMainThread(GbaNetplayStopPacket::handle)
                .add();

        // GAME CASE ROM SELECT: Client-to-server, player picked a ROM from the case GUI
        CHANNEL.messageBuilder(GameCaseRomSelectPacket.class, nextId++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(GameCaseRomSelectPacket::decode)
                .encoder(GameCaseRomSelectPacket::encode)
                .consumerMainThread(GameCaseRomSelectPacket::handle)
                .add();
    }

    // ─────────────────────────────────────────────────────────────
    // SioDataPacket: Client-to-server forwarding of link cable data
    // ─────────────────────────────────────────────────────────────
    
    /**
     * Packet sent from client to server carrying a 32-bit SIO value for link cable handling.
     */
    public static class SioDataPacket {
        /**
         * 32-bit SIO value sent by the client
         */
        public final int sioData;
        /**
         * Link session ID passed on to the link cable manager
         */
        public final UUID linkId;

        public SioDataPacket(int sioData, UUID linkId) {
            this.sioData = sioData;
            this.linkId = linkId;
        }

        /**
         * Serializes the packet to a network buffer.
         */
        public static void encode(SioDataPacket pkt, FriendlyByteBuf buf) {
            buf.writeInt(pkt.sioData);
            buf.m_130077_(pkt.linkId);
        }

        /**
         * Deserializes the packet from a network buffer.
         */
        public static SioDataPacket decode(FriendlyByteBuf buf) {
            // Java evaluates arguments left to right, so readInt runs before the second read. This
            // matches the write order in encode, and swapping the arguments would misread the
            // stream.
            return new SioDataPacket(buf.readInt(), buf.m_130259_());
        }

        /**
         * Processes the SIO data packet by forwarding it to the link cable manager
         * on the main thread.
         */
        public static void handle(SioDataPacket pkt, Supplier<NetworkEvent.Context> ctx) {
            // The work runs later on the main thread, and the packet is marked handled right away,
            // before that work has run.
            ctx.get().enqueueWork(() -> {
                ServerPlayer sender = ctx.get().getSender();
                if (sender != null) {
                    // The first argument is taken from the server-side sender, not from packet
                    // data.
                    LinkCableManager.getInstance().onSioData(sender.m_20148_(), pkt.sioData, pkt.linkId);
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }

    // ─────────────────────────────────────────────────────────────
    // SioResponsePacket: Server-to-client delivery of link cable data
    // ─────────────────────────────────────────────────────────────
    
    /**
     * Packet sent from server to client containing SIO data from the linked player.
     * The client only logs it; netplay uses netpacket instead.
     */
    public static class SioResponsePacket {
        /**
         * SIO data from the other player's emulator
         */
        public final int sioData;
        /**
         * Link session ID
         */
        public final UUID linkId;

        public SioResponsePacket(int sioData, UUID linkId) {
            this.sioData = sioData;
            this.linkId = linkId;
        }

        /**
         * Serializes the packet to a network buffer.
         */
        public static void encode(SioResponsePacket pkt, FriendlyByteBuf buf) {
            buf.writeInt(pkt.sioData);
            buf.m_130077_(pkt.linkId);
        }

        /**
         * Deserializes the packet from a network buffer.
         */
        public static SioResponsePacket decode(FriendlyByteBuf buf) {
            return new SioResponsePacket(buf.readInt(), buf.m_130259_());
        }

        /**
         * Processes the received SIO data on the client.
         * SIO legacy responses are ignored — netplay uses netpacket.
         */
        public static void handle(SioResponsePacket pkt, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                // %04X pads to at least four hex digits. 0x1A prints as 001A, and -1 prints as
                // FFFFFFFF because an int formats as unsigned hex.
                GBAMod.LOGGER.debug("[SIO-RESP] Ignored (netplay uses netpacket): {}", String.format("%04X", pkt.sioData));
            });
            ctx.get().setPacketHandled(true);
        }
    }

    // ─────────────────────────────────────────────────────────────
    // LinkRequestPacket: Client-to-server link cable initiation
    // ─────────────────────────────────────────────────────────────
    
    /**
     * Packet sent from client to server when a player initiates a link cable link.
     * Contains the UUID of the target player.
     */
    public static class LinkRequestPacket {
        public final UUID targetUuid;

        public LinkRequestPacket(UUID targetUuid) {
            this.targetUuid = targetUuid;
        }

        public static void encode(LinkRequestPacket pkt, FriendlyByteBuf buf) {
            buf.m_130077_(pkt.targetUuid);
        }

        public static LinkRequestPacket decode(FriendlyByteBuf buf) {
            return new LinkRequestPacket(buf.m_130259_());
        }

        /**
         * Processes the link request on the server.
         */
        public static void handle(LinkRequestPacket pkt, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer sender = ctx.get().getSender();
                if (sender != null) {
                    LinkCableManager.getInstance().onLinkRequest(sender, pkt.targetUuid);
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }

    // ─────────────────────────────────────────────────────────────
    // LinkRequestByNamePacket: Client-to-server link cable initiation by name
    // ─────────────────────────────────────────────────────────────
    
    /**
     * Packet sent from client to server when a player enters a target player's name.
     * Contains the player's name (not UUID) — server looks up the player from the name.
     */
    public static class LinkRequestByNamePacket {
        public final String targetName;

        public LinkRequestByNamePacket(String targetName) {
            this.targetName = targetName;
        }

        public static void encode(LinkRequestByNamePacket pkt, FriendlyByteBuf buf) {
            buf.m_130070_(pkt.targetName);
        }

        public static LinkRequestByNamePacket decode(FriendlyByteBuf buf) {
            return new LinkRequestByNamePacket(buf.m_130277_());
        }

        /**
         * Processes the link request by name on the server.
         */
        public static void handle(LinkRequestByNamePacket pkt, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer sender = ctx.get().getSender();
                if (sender != null) {
                    MinecraftServer server = sender.m_20194_();
                    if (server != null) {
                        // If no player is returned for the name, the request ends here with no
                        // message to the sender.
                        ServerPlayer target = server.m_6846_().m_11255_(pkt.targetName);
                        if (target != null) {
                            LinkCableManager.getInstance().onLinkRequest(sender, target.m_20148_());
                        }
                    }
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }

    // ─────────────────────────────────────────────────────────────
    // LinkAcceptPacket: Client-to-server link cable response
    // ─────────────────────────────────────────────────────────────
    
    /**
     * Packet sent from client back to server when the target player accepts the link request.
     */
    public static class LinkAcceptPacket {
        /**
         * The packet writes no bytes at all. The server identifies the player only from the
         * sender.
         */
        public static void encode(LinkAcceptPacket pkt, FriendlyByteBuf buf) {
            // No fields to serialize - just a flag packet
        }

        public static LinkAcceptPacket decode(FriendlyByteBuf buf) {
            return new LinkAcceptPacket();
        }

        /**
         * Processes the accept response on the server.
         */
        public static void handle(LinkAcceptPacket pkt, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer sender = ctx.get().getSender();
                if (sender != null) {
                    LinkCableManager.getInstance().acceptLink(sender);
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }

    // ─────────────────────────────────────────────────────────────
    // LinkRejectPacket: Client-to-server link cable rejection
    // ─────────────────────────────────────────────────────────────
    
    /**
     * Packet sent from client back to server when the target player rejects the link request.
     */
    public static class LinkRejectPacket {
        public static void encode(LinkRejectPacket pkt, FriendlyByteBuf buf) {
            // No fields to serialize - just a flag packet
        }

        public static LinkRejectPacket decode(FriendlyByteBuf buf) {
            return new LinkRejectPacket();
        }

        /**
         * Processes the reject response on the server.
         */
        public static void handle(LinkRejectPacket pkt, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer sender = ctx.get().getSender();
                if (sender != null) {
                    LinkCableManager.getInstance().rejectLink(sender);
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }

    // ─────────────────────────────────────────────────────────────
    // LinkResponsePacket: Server-to-client link established notification
    // ─────────────────────────────────────────────────────────────
    
    /**
     * Packet sent from server to client with the outcome of a link cable request.
     * Contains the link ID and player details.
     */
    public static class LinkResponsePacket {
        /**
         * Whether the link was accepted
         */
        public final boolean accepted;
        /**
         * Link session ID
         */
        public final UUID linkId;
        /**
         * UUID of the first linked player
         */
        public final UUID player1;
        /**
         * UUID of the second linked player
         */
        public final UUID player2;

        public LinkResponsePacket(boolean accepted, UUID linkId, UUID player1, UUID player2) {
            this.accepted = accepted;
            this.linkId = linkId;
            this.player1 = player1;
            this.player2 = player2;
        }

        public static void encode(LinkResponsePacket pkt, FriendlyByteBuf buf) {
            buf.writeBoolean(pkt.accepted);
            buf.m_130077_(pkt.linkId);
            buf.m_130077_(pkt.player1);
            buf.m_130077_(pkt.player2);
        }

        public static LinkResponsePacket decode(FriendlyByteBuf buf) {
            // The four reads run left to right in the same order encode wrote them: the boolean,
            // then linkId, player1 and player2. Reordering either side swaps the players silently.
            return new LinkResponsePacket(buf.readBoolean(), buf.m_130259_(), buf.m_130259_(), buf.m_130259_());
        }

        /**
         * Processes the link response on the client.
         */
        public static void handle(LinkResponsePacket pkt, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                LinkCableManager.getInstance().onLinkResponse(pkt.accepted, pkt.linkId, pkt.player1, pkt.player2);
            });
            ctx.get().setPacketHandled(true);
        }
    }

    // ─────────────────────────────────────────────────────────────
    // LinkRelayInfoPacket: Server-to-client — relay endpoint for link cable
    // ─────────────────────────────────────────────────────────────

    /**
     * Packet sent from server to client carrying a relay host and port for the link.
     * The client only logs it.
     */
    public static class LinkRelayInfoPacket {
        public final String host;
        public final int    port;
        public final UUID   linkId;
        public final boolean isMaster;

        public LinkRelayInfoPacket(String host, int port, UUID linkId, boolean isMaster) {
            this.host     = host;
            this.port     = port;
            this.linkId   = linkId;
            this.isMaster = isMaster;
        }

        public static void encode(LinkRelayInfoPacket pkt, FriendlyByteBuf buf) {
            buf.m_130070_(pkt.host);
            buf.writeInt(pkt.port);
            buf.m_130077_(pkt.linkId);
            buf.writeBoolean(pkt.isMaster);
        }

        public static LinkRelayInfoPacket decode(FriendlyByteBuf buf) {
            // The host is read first, then the port, link id and flag, in the same order as
            // encode.
            return new LinkRelayInfoPacket(buf.m_130277_(), buf.readInt(), buf.m_130259_(), buf.readBoolean());
        }

        /**
         * The handler only logs, and none of the fields change any state.
         */
        public static void handle(LinkRelayInfoPacket pkt, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                // Relay is not used — direct TCP is used instead
                GBAMod.LOGGER.info("[Relay] Received relay info (ignored — using direct TCP): {}:{}", pkt.host, pkt.port);
            });
            ctx.get().setPacketHandled(true);
        }
    }

    // ─────────────────────────────────────────────────────────────
    // LinkDisconnectPacket: Client-to-server — tear down an active link
    // ─────────────────────────────────────────────────────────────

    /**
     * Packet sent from client to server to request disconnection from link cable.
     * No fields needed — server already knows the player via sender context.
     */
    public static class LinkDisconnectPacket {
        /**
         * The packet writes no bytes. The link to remove is found through the sender.
         */
        public static void encode(LinkDisconnectPacket pkt, FriendlyByteBuf buf) {}

        public static LinkDisconnectPacket decode(FriendlyByteBuf buf) {
            return new LinkDisconnectPacket();
        }

        public static void handle(LinkDisconnectPacket pkt, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer sender = ctx.get().getSender();
                if (sender != null) {
                    LinkCableManager.getInstance().removeLink(sender.m_20148_());
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }

    // ─────────────────────────────────────────────────────────────
    // LinkInviteNotificationPacket: Server-to-client — notify target of incoming link request
    // ─────────────────────────────────────────────────────────────

    /**
     * Packet sent from server to client when another player sends a link cable invite.
     * Contains the name of the player who initiated the request.
     */
    public static class LinkInviteNotificationPacket {
        public final String requesterName;

        public LinkInviteNotificationPacket(String requesterName) {
            this.requesterName = requesterName;
        }

        public static void encode(LinkInviteNotificationPacket pkt, FriendlyByteBuf buf) {
            buf.m_130070_(pkt.requesterName);
        }

        public static LinkInviteNotificationPacket decode(FriendlyByteBuf buf) {
            return new LinkInviteNotificationPacket(buf.m_130277_());
        }

        public static void handle(LinkInviteNotificationPacket pkt, Supplier<NetworkEvent.Context> ctx) {
            // The invite is only stored on the client. Accepting or rejecting it is sent back as a
            // separate packet.
            ctx.get().enqueueWork(() -> LinkCableManager.getInstance().setClientPendingInvite(pkt.requesterName));
            ctx.get().setPacketHandled(true);
        }
    }

    // ─────────────────────────────────────────────────────────────
    // SaveRequestPacket: Client-to-server save data request
    // ─────────────────────────────────────────────────────────────
    
    /**
     * Packet sent from client to server to request the stored save of a cartridge.
     * Server responds with a SaveDataPacket containing the stored save file.
     */
    public static class SaveRequestPacket {
        /**
         * UUID of the cartridge whose save is being requested
         */
        public final UUID cartridgeUuid;

        public SaveRequestPacket(UUID cartridgeUuid) {
            this.cartridgeUuid = cartridgeUuid;
        }

        public static void encode(SaveRequestPacket pkt, FriendlyByteBuf buf) {
            buf.m_130077_(pkt.cartridgeUuid);
        }

        public static SaveRequestPacket decode(FriendlyByteBuf buf) {
            return new SaveRequestPacket(buf.m_130259_());
        }

        /**
         * Processes the save request on the server.
         *
         * <p>Loads the requested save through SaveManager and sends it back to the client
         * in a {@link SaveDataPacket}.
         */
        public static void handle(SaveRequestPacket pkt, Supplier<NetworkEvent.Context> ctx) {
            // This log line runs on the network thread, before the main-thread work is queued.
            GBAMod.LOGGER.info("Save request received for {}", pkt.cartridgeUuid);
            ctx.get().enqueueWork(() -> {
                ServerPlayer sender = ctx.get().getSender();
                if (sender != null) {
                    // Initialize SaveManager with the world directory
                    MinecraftServer server = sender.m_20194_();
                    if (server != null) {
                        // init runs before every loadSave. When the server is null, the load uses
                        // whatever SaveManager was given last.
                        SaveManager.getInstance().init(server.m_129843_(LevelResource.f_78182_));
                    }
                    // Load the save and send it to the client
                    byte[] data = SaveManager.getInstance().loadSave(pkt.cartridgeUuid);
                    GBAMod.LOGGER.info("Sending save data for {} ({} bytes) to player {}", 
                        pkt.cartridgeUuid, data.length, sender.m_7755_());
                    // The reply goes only to the player who sent the request.
                    CHANNEL.send(PacketDistributor.PLAYER.with(() -> sender), 
                        new SaveDataPacket(pkt.cartridgeUuid, data));
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }

    // ─────────────────────────────────────────────────────────────
    // SaveDataPacket: Bidirectional save data transmission
    // ─────────────────────────────────────────────────────────────
    
    /**
     * Packet sent for save data transmission.
     * <ul>
     *   <li>Server → Client: Response to SaveRequestPacket</li>
     *   <li>Client → Server: Save data stored directly</li>
     * </ul>
     */
    public static class SaveDataPacket {
        /**
         * UUID of the cartridge whose save this is
         */
        public final UUID cartridgeUuid;
        /**
         * Raw save file bytes
         */
        public final byte[] data;

        public SaveDataPacket(UUID cartridgeUuid, byte[] data) {
            this.cartridgeUuid = cartridgeUuid;
            this.data = data;
        }

        public static void encode(SaveDataPacket pkt, FriendlyByteBuf buf) {
            buf.m_130077_(pkt.cartridgeUuid);
            // The array is written as an int length followed by the raw bytes, so a 32768-byte
            // save adds 4 + 32768 bytes after the cartridge id.
            buf.writeInt(pkt.data.length);
            buf.writeBytes(pkt.data);
        }

        public static SaveDataPacket decode(FriendlyByteBuf buf) {
            UUID uuid = buf.m_130259_();
            // The length is read before the bytes, in the same order encode wrote it.
            int len = buf.readInt();
            byte[] data = new byte[len];
            buf.readBytes(data);
            return new SaveDataPacket(uuid, data);
        }

        /**
         * Processes the save data depending on packet direction.
         *
         * <p>Server-side (client→server): saves the data through SaveManager.
         * <p>Client-side (server→client): passes to GBAScreen so the emulator can load it.
         */
        public static void handle(SaveDataPacket pkt, Supplier<NetworkEvent.Context> ctx) {
            // This log line runs on the network thread for both directions.
            GBAMod.LOGGER.info("Save data packet received for {} ({} bytes)", pkt.cartridgeUuid, pkt.data.length);
            ctx.get().enqueueWork(() -> {
                // The same class serves both directions, and the branch is chosen by the direction
                // the context reports.
                if (ctx.get().getDirection() == NetworkDirection.PLAY_TO_SERVER) {
                    // Server side: save the data coming from the client
                    ServerPlayer sender = ctx.get().getSender();
                    if (sender != null) {
                        MinecraftServer server = sender.m_20194_();
                        if (server != null) {
                            // init runs before every saveSave. When the server is null, saveSave
                            // runs with whatever SaveManager was given last.
                            SaveManager.getInstance().init(server.m_129843_(LevelResource.f_78182_));
                        }
                        SaveManager.getInstance().saveSave(pkt.cartridgeUuid, pkt.data);
                    }
                } else {
                    // Client side: pass the save data to GBAScreen
                    GBAMod.LOGGER.info("Passing save data to GBAScreen for {} ({} bytes)",
                        pkt.cartridgeUuid, pkt.data.length);
                    // On the client the bytes are handed to GBAScreen for the cartridge named in
                    // the packet.
                    GBAScreen.receiveSaveData(pkt.cartridgeUuid, pkt.data);
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }

    // ─────────────────────────────────────────────────────────────
    // SaveUploadStartPacket: Client-to-server chunked upload
    // ─────────────────────────────────────────────────────────────
    
    /**
     * Packet sent by client to initiate a chunked save upload.
     * Precedes a series of {@link SaveUploadChunkPacket} messages.
     */
    public static class SaveUploadStartPacket {
        /**
         * UUID of the cartridge whose save is being uploaded
         */
        public final UUID cartridgeUuid;
        /**
         * Total size of the save in bytes
         */
        public final int totalSize;
        /**
         * Number of chunks that will be sent
         */
        public final int totalChunks;

        public SaveUploadStartPacket(UUID cartridgeUuid, int totalSize, int totalChunks) {
            this.cartridgeUuid = cartridgeUuid;
            this.totalSize = totalSize;
            this.totalChunks = totalChunks;
        }

        public static void encode(SaveUploadStartPacket pkt, FriendlyByteBuf buf) {
            buf.m_130077_(pkt.cartridgeUuid);
            buf.writeInt(pkt.totalSize);
            buf.writeInt(pkt.totalChunks);
        }

        public static SaveUploadStartPacket decode(FriendlyByteBuf buf) {
            // totalSize is read before totalChunks. Both are ints, so a swapped order would decode
            // without any error.
            return new SaveUploadStartPacket(buf.m_130259_(), buf.readInt(), buf.readInt());
        }

        /**
         * Processes the upload start on the server by passing the upload size to SaveManager.
         */
        public static void handle(SaveUploadStartPacket pkt, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer sender = ctx.get().getSender();
                if (sender != null) {
                    // SaveManager receives only the cartridge UUID, and not the sender, for this
                    // upload.
                    SaveManager.getInstance().handleUploadStart(pkt.cartridgeUuid, pkt.totalSize, pkt.totalChunks);
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }

    // ─────────────────────────────────────────────────────────────
    // SaveUploadChunkPacket: Individual chunk of a large save
    // ─────────────────────────────────────────────────────────────
    
    /**
     * Packet sent by client during chunked upload. Each chunk contains a portion of the save.
     */
    public static class SaveUploadChunkPacket {
        /**
         * UUID of the cartridge
         */
        public final UUID cartridgeUuid;
        /**
         * Index of this chunk
         */
        public final int chunkIndex;
        /**
         * Chunk data bytes
         */
        public final byte[] data;

        public SaveUploadChunkPacket(UUID cartridgeUuid, int chunkIndex, byte[] data) {
            this.cartridgeUuid = cartridgeUuid;
            this.chunkIndex = chunkIndex;
            this.data = data;
        }

        public static void encode(SaveUploadChunkPacket pkt, FriendlyByteBuf buf) {
            buf.m_130077_(pkt.cartridgeUuid);
            buf.writeInt(pkt.chunkIndex);
            buf.writeInt(pkt.data.length);
            buf.writeBytes(pkt.data);
        }

        public static SaveUploadChunkPacket decode(FriendlyByteBuf buf) {
            UUID uuid = buf.m_130259_();
            int index = buf.readInt();
            int len = buf.readInt();
            // The length is checked before allocating. A negative value, or a claimed 5000 bytes
            // with only 100 left in the buffer, throws here instead of creating an array of that
            // size.
            if (len < 0 || len > buf.readableBytes()) throw new IndexOutOfBoundsException("chunk length " + len);
            byte[] data = new byte[len];
            buf.readBytes(data);
            return new SaveUploadChunkPacket(uuid, index, data);
        }

        /**
         * Processes the chunk on the server.
         *
         * <p>Passes the chunk to SaveManager. When the upload is complete, finishes it
         * and sends confirmation to the client.
         */
        public static void handle(SaveUploadChunkPacket pkt, Supplier<NetworkEvent.Context> ctx) {
            // This log line runs on the network thread, before the work is queued.
            GBAMod.LOGGER.info("Chunk packet handler called for {} index {} ({} bytes)", 
                pkt.cartridgeUuid, pkt.chunkIndex, pkt.data.length);
            ctx.get().enqueueWork(() -> {
                ServerPlayer sender = ctx.get().getSender();
                if (sender != null) {
                    GBAMod.LOGGER.info("Processing chunk {} for {} from player {}", 
                        pkt.chunkIndex, pkt.cartridgeUuid, sender.m_7755_());
                    // Chunks are passed on in arrival order, each with its own index.
                    SaveManager.getInstance().handleUploadChunk(pkt.cartridgeUuid, pkt.chunkIndex, pkt.data);
                    // Check if all chunks have been received; if so, finish upload and confirm
                    if (SaveManager.getInstance().isUploadComplete(pkt.cartridgeUuid)) {
                        GBAMod.LOGGER.info("Upload complete for {}, finishing", pkt.cartridgeUuid);
                        MinecraftServer server = sender.m_20194_();
                        if (server != null) {
                            // init is called before finishUpload, not at the start of the upload,
                            // so the start and chunk steps run without it.
                            SaveManager.getInstance().init(server.m_129843_(LevelResource.f_78182_));
                        }
                        SaveManager.getInstance().finishUpload(pkt.cartridgeUuid);
                        // The confirmation goes only to the player whose chunk completed the
                        // upload.
                        CHANNEL.send(PacketDistributor.PLAYER.with(() -> sender), 
                            new SaveUploadConfirmPacket(pkt.cartridgeUuid));
                    }
                } else {
                    GBAMod.LOGGER.warn("Chunk packet received but sender is null");
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }

    // ─────────────────────────────────────────────────────────────
    // SaveUploadConfirmPacket: Server-to-client upload completion confirmation
    // ─────────────────────────────────────────────────────────────
    
    /**
     * Packet sent from server to client when a chunked upload has been completely received
     * and finished.
     */
    public static class SaveUploadConfirmPacket {
        /**
         * UUID of the cartridge whose save was uploaded
         */
        public final UUID cartridgeUuid;

        public SaveUploadConfirmPacket(UUID cartridgeUuid) {
            this.cartridgeUuid = cartridgeUuid;
        }

        public static void encode(SaveUploadConfirmPacket pkt, FriendlyByteBuf buf) {
            buf.m_130077_(pkt.cartridgeUuid);
        }

        public static SaveUploadConfirmPacket decode(FriendlyByteBuf buf) {
            return new SaveUploadConfirmPacket(buf.m_130259_());
        }

        /**
         * Processes the upload confirmation on the client.
         */
        public static void handle(SaveUploadConfirmPacket pkt, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                // Notify GBAScreen that the server confirmed the upload
                GBAScreen.onUploadConfirmed(pkt.cartridgeUuid, true);
            });
            ctx.get().setPacketHandled(true);
        }
    }

    // ─────────────────────────────────────────────────────────────
    // GbaNetplayHostPacket: Host player broadcasts intent to host netplay
    // ─────────────────────────────────────────────────────────────

    /**
     * Packet sent from the host player client to the server.
     * Contains the host's cartridge UUID so the server can pair with the guest.
     */
    public static class GbaNetplayHostPacket {
        public final UUID cartridgeUuid;

        public GbaNetplayHostPacket(UUID cartridgeUuid) {
            this.cartridgeUuid = cartridgeUuid;
        }

        public static void encode(GbaNetplayHostPacket pkt, FriendlyByteBuf buf) {
            buf.m_130077_(pkt.cartridgeUuid);
        }

        public static GbaNetplayHostPacket decode(FriendlyByteBuf buf) {
            return new GbaNetplayHostPacket(buf.m_130259_());
        }

        public static void handle(GbaNetplayHostPacket pkt, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer sender = ctx.get().getSender();
                if (sender != null) {
                    NetplayManager.getInstance().registerHost(sender, pkt.cartridgeUuid);
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }

    // ─────────────────────────────────────────────────────────────
    // GbaNetplayJoinPacket: Guest player sends join request to server
    // ─────────────────────────────────────────────────────────────

    /**
     * Packet sent from the guest player client to the server.
     * Provides the host's player name and the guest's cartridge UUID.
     */
    public static class GbaNetplayJoinPacket {
        public final String hostPlayerName;
        public final UUID   cartridgeUuid;

        public GbaNetplayJoinPacket(String hostPlayerName, UUID cartridgeUuid) {
            this.hostPlayerName = hostPlayerName;
            this.cartridgeUuid  = cartridgeUuid;
        }

        public static void encode(GbaNetplayJoinPacket pkt, FriendlyByteBuf buf) {
            buf.m_130070_(pkt.hostPlayerName);
            buf.m_130077_(pkt.cartridgeUuid);
        }

        public static GbaNetplayJoinPacket decode(FriendlyByteBuf buf) {
            // The name is read before the cartridge UUID, in the same order encode wrote them.
            return new GbaNetplayJoinPacket(buf.m_130277_(), buf.m_130259_());
        }

        public static void handle(GbaNetplayJoinPacket pkt, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer sender = ctx.get().getSender();
                if (sender != null) {
                    NetplayManager.getInstance().joinRequest(sender, pkt.hostPlayerName, pkt.cartridgeUuid);
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }

    // ─────────────────────────────────────────────────────────────
    // GbaNetplayStartPacket: Server sends session info to both clients
    // ─────────────────────────────────────────────────────────────

    /**
     * Packet sent from server to both netplay clients once they are paired.
     * Tells each client whether it is the host and provides the peer UUID and name.
     */
    public static class GbaNetplayStartPacket {
        public final boolean isHost;
        public final UUID    peerUuid;
        public final String  peerName;
        public final UUID    cartridgeUuid;

        public GbaNetplayStartPacket(boolean isHost, UUID peerUuid, String peerName, UUID cartridgeUuid) {
            this.isHost        = isHost;
            this.peerUuid      = peerUuid;
            this.peerName      = peerName;
            this.cartridgeUuid = cartridgeUuid;
        }

        public static void encode(GbaNetplayStartPacket pkt, FriendlyByteBuf buf) {
            buf.writeBoolean(pkt.isHost);
            buf.m_130077_(pkt.peerUuid);
            buf.m_130070_(pkt.peerName);
            buf.m_130077_(pkt.cartridgeUuid);
        }

        public static GbaNetplayStartPacket decode(FriendlyByteBuf buf) {
            // The arguments are read left to right: the boolean, the peer UUID, the name, then the
            // cartridge UUID, matching encode.
            return new GbaNetplayStartPacket(buf.readBoolean(), buf.m_130259_(), buf.m_130277_(), buf.m_130259_());
        }

        public static void handle(GbaNetplayStartPacket pkt, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                GBAMod.LOGGER.info("[Netplay] Session started: isHost={} peer={} cartridge={}",
                        pkt.isHost, pkt.peerName, pkt.cartridgeUuid);
                // Notify the open GBAScreen for this cartridge
                GBAScreen screen = GBAScreen.getScreenForCartridge(pkt.cartridgeUuid);
                // If no screen is open for this cartridge, the start is logged and otherwise
                // ignored.
                if (screen != null) {
                    screen.onNetplayStart(pkt.isHost, pkt.peerName);
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }

    // ─────────────────────────────────────────────────────────────
    // GbaNetplayDataPacket: Client sends netplay data to server
    // ─────────────────────────────────────────────────────────────

    /**
     * Packet sent from client to server carrying raw netplay data.
     * The server relays it to the paired peer.
     */
    public static class GbaNetplayDataPacket {
        public final byte[] data;
        public final int    sequence;

        public GbaNetplayDataPacket(byte[] data, int sequence) {
            this.data     = data;
            this.sequence = sequence;
        }

        public static void encode(GbaNetplayDataPacket pkt, FriendlyByteBuf buf) {
            // The sequence comes first, then an int length and the raw bytes. For 12 bytes of data
            // this writes 4 + 4 + 12 = 20 bytes.
            buf.writeInt(pkt.sequence);
            buf.writeInt(pkt.data.length);
            buf.writeBytes(pkt.data);
        }

        public static GbaNetplayDataPacket decode(FriendlyByteBuf buf) {
            int sequence = buf.readInt();
            int len      = buf.readInt();
            // The same bound as the chunk decode applies. The length must be between 0 and the
            // remaining readable bytes before the array is created.
            if (len < 0 || len > buf.readableBytes()) throw new IndexOutOfBoundsException("netplay data length " + len);
            byte[] data  = new byte[len];
            buf.readBytes(data);
            return new GbaNetplayDataPacket(data, sequence);
        }

        public static void handle(GbaNetplayDataPacket pkt, Supplier<NetworkEvent.Context> ctx) {
            // The sender is read on the network thread and captured before the work is queued.
            // When there is no sender, as on the receiving client, nothing is queued and the
            // packet is only marked handled.
            ServerPlayer sender = ctx.get().getSender();
            if (sender != null) {
                // Forwarding runs on the server main thread, where the session maps are read.
                ctx.get().enqueueWork(() -> NetplayManager.getInstance().forwardData(sender, pkt.data, pkt.sequence));
            }
            ctx.get().setPacketHandled(true);
        }
    }

    // ─────────────────────────────────────────────────────────────
    // GbaNetplayForwardPacket: Server forwards data packet to the receiving client
    // ─────────────────────────────────────────────────────────────

    /**
     * Packet sent from server to client carrying forwarded netplay data from the peer.
     */
    public static class GbaNetplayForwardPacket {
        public final byte[] data;
        public final UUID   cartridgeUuid;  // Destination cartridge UUID on the receiving client
        public final int    sequence;

        public GbaNetplayForwardPacket(byte[] data, UUID cartridgeUuid, int sequence) {
            this.data         = data;
            this.cartridgeUuid = cartridgeUuid;
            this.sequence     = sequence;
        }

        public static void encode(GbaNetplayForwardPacket pkt, FriendlyByteBuf buf) {
            buf.m_130077_(pkt.cartridgeUuid);
            buf.writeInt(pkt.sequence);
            buf.writeInt(pkt.data.length);
            buf.writeBytes(pkt.data);
        }

        public static GbaNetplayForwardPacket decode(FriendlyByteBuf buf) {
            UUID cid       = buf.m_130259_();
            int sequence   = buf.readInt();
            int len        = buf.readInt();
            // The cartridge UUID comes first in this layout, unlike GbaNetplayDataPacket, which
            // starts with the sequence. The two encodings are not interchangeable.
            if (len < 0 || len > buf.readableBytes()) throw new IndexOutOfBoundsException("netplay data length " + len);
            byte[] data    = new byte[len];
            buf.readBytes(data);
            return new GbaNetplayForwardPacket(data, cid, sequence);
        }

        public static void handle(GbaNetplayForwardPacket pkt, Supplier<NetworkEvent.Context> ctx) {
            // There is no enqueueWork here, so GBAScreen.pushNetplayData is called directly on the
            // network thread and not on the client main thread, in the order the packets arrive.
            GBAScreen.pushNetplayData(pkt.cartridgeUuid, pkt.data, pkt.sequence);
            ctx.get().setPacketHandled(true);
        }
    }

    // ─────────────────────────────────────────────────────────────
    // GbaNetplayStopPacket: Client asks server to disconnect the current netplay session
    // ─────────────────────────────────────────────────────────────

    /**
     * Sent from client to server to end the current netplay session.
     * Server removes the session for this player and any paired peer, then sends the peer a chat message.
     */
    public static class GbaNetplayStopPacket {
        /**
         * The packet writes no bytes. NetplayManager looks up the session from the sender.
         */
        public static void encode(GbaNetplayStopPacket pkt, FriendlyByteBuf buf) {
            // No fields — server resolves the session from sender context
        }

        public static GbaNetplayStopPacket decode(FriendlyByteBuf buf) {
            return new GbaNetplayStopPacket();
        }

        public static void handle(GbaNetplayStopPacket pkt, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer sender = ctx.get().getSender();
                if (sender != null) {
                    NetplayManager.getInstance().disconnect(sender);
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }

    // ─────────────────────────────────────────────────────────────
    // NetplayManager: server-side session broker (not a packet, no encode/decode/handle)
    // ─────────────────────────────────────────────────────────────

    /**
     * Server-side singleton that brokers GBA netplay sessions between two players.
     *
     * <p>Flow:
     * <ol>
     *   <li>Host sends {@link GbaNetplayHostPacket}.</li>
     *   <li>Guest sends {@link GbaNetplayJoinPacket} with host name.</li>
     *   <li>NetplayManager pairs them and sends {@link GbaNetplayStartPacket} to each.</li>
     *   <li>{@link GbaNetplayDataPacket} packets are forwarded between peers via
     *       {@link GbaNetplayForwardPacket}.</li>
     * </ol>
     */
    public static class NetplayManager {
        /**
         * The instance is created on the first getInstance call and shared by every packet
         * handler.
         */
        private static NetplayManager instance;

        /** Inner record holding both players and their cartridge UUIDs. */
        private static class NetplaySession {
            /**
             * One session object is shared by the map entries of both players.
             */
            final UUID host;
            final UUID guest;
            final UUID hostCartridge;
            final UUID guestCartridge;

            NetplaySession(UUID host, UUID guest, UUID hostCartridge, UUID guestCartridge) {
                this.host          = host;
                this.guest         = guest;
                this.hostCartridge = hostCartridge;
                this.guestCartridge = guestCartridge;
            }
        }

        /** player UUID → session */
        private final Map<UUID, NetplaySession> sessions = new ConcurrentHashMap<>();
        /** player UUID → peer UUID */
        private final Map<UUID, UUID>            peers    = new ConcurrentHashMap<>();
        /** player UUID → cartridge UUID (set when a player hosts or joins) */
        private final Map<UUID, UUID>            playerCartridges = new ConcurrentHashMap<>();

        /** Returns the lazily-initialized singleton instance. */
        public static NetplayManager getInstance() {
            // The instance is created on first use and never replaced.
            if (instance == null) instance = new NetplayManager();
            return instance;
        }

        /**
         * Registers a hosting player with their cartridge UUID.
         *
         * @param host          The host player
         * @param cartridgeUuid The host's cartridge UUID
         */
        public void registerHost(ServerPlayer host, UUID cartridgeUuid) {
            UUID hostId = host.m_20148_();
            // Only players already paired in peers are refused. Hosting again while unpaired
            // overwrites the cartridge stored for the host.
            if (peers.containsKey(hostId)) {
                host.m_213846_(Component.m_237113_("You are already in a netplay session!"));
                return;
            }
            playerCartridges.put(hostId, cartridgeUuid);
            host.m_213846_(Component.m_237113_("Hosting Netplay for GBA. Have another player input your Username into the Textbox"));
            GBAMod.LOGGER.info("[Netplay] Host registered: {} cartridge={}", host.m_5446_().getString(), cartridgeUuid);
        }

        /**
         * Joins a guest player to a hosted session.
         * Creates the session and starts both clients.
         *
         * @param joiner            The guest player
         * @param hostPlayerName    Name of the host player
         * @param guestCartridgeUuid The guest's cartridge UUID
         */
        public void joinRequest(ServerPlayer joiner, String hostPlayerName, UUID guestCartridgeUuid) {
            MinecraftServer server = joiner.m_20194_();
            if (server == null) return;

            // A missing host is the only lookup failure that tells the joiner anything.
            ServerPlayer host = server.m_6846_().m_11255_(hostPlayerName);
            if (host == null) {
                joiner.m_213846_(Component.m_237113_("Host not found: " + hostPlayerName));
                return;
            }

            UUID hostId  = host.m_20148_();
            UUID joinerId = joiner.m_20148_();

            // The checks run in this order: host present, host unpaired, joiner unpaired, host
            // registered. Each failure sends the joiner one message and changes no map.
            if (peers.containsKey(hostId)) {
                joiner.m_213846_(Component.m_237113_("Host is already in a session!"));
                return;
            }
            if (peers.containsKey(joinerId)) {
                joiner.m_213846_(Component.m_237113_("You are already in a session!"));
                return;
            }

            UUID hostCartridge = playerCartridges.get(hostId);
            if (hostCartridge == null) {
                joiner.m_213846_(Component.m_237113_("Host has not started a netplay game yet!"));
                return;
            }

            // Register guest cartridge
            playerCartridges.put(joinerId, guestCartridgeUuid);

            // Create session
            NetplaySession session = new NetplaySession(hostId, joinerId, hostCartridge, guestCartridgeUuid);
            // Both players are keyed in sessions and in peers, so lookups work from either side.
            // One pairing therefore adds two entries to each map, and disconnect removes all four.
            sessions.put(hostId, session);
            sessions.put(joinerId, session);
            peers.put(hostId, joinerId);
            peers.put(joinerId, hostId);

            GBAMod.LOGGER.info("[Netplay] Session created: {} (host) <-> {} (guest) hostCart={} guestCart={}",
                    host.m_5446_().getString(), joiner.m_5446_().getString(), hostCartridge, guestCartridgeUuid);

            // Notify host: start session with guest as peer
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> host),
                    new GbaNetplayStartPacket(true, joinerId, joiner.m_5446_().getString(), hostCartridge));

            // Notify guest: start session with host as peer
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> joiner),
                    new GbaNetplayStartPacket(false, hostId, host.m_5446_().getString(), guestCartridgeUuid));
        }

        /**
         * Forwards netplay data from one player to their paired peer.
         *
         * @param sender   The sending player
         * @param data     Raw netplay data
         * @param sequence Sequence number
         */
        public void forwardData(ServerPlayer sender, byte[] data, int sequence) {
            UUID senderId = sender.m_20148_();
            NetplaySession session = sessions.get(senderId);
            // Data from a player with no session is dropped without any reply.
            if (session == null) return;

            UUID peerId = peers.get(senderId);
            if (peerId == null) return;

            // Determine which cartridge UUID the peer uses
            UUID recipientCartridge = senderId.equals(session.host) ? session.guestCartridge : session.hostCartridge;

            MinecraftServer server = sender.m_20194_();
            if (server == null) return;
            // If no player is returned for peerId, the data is dropped and the session stays in
            // place.
            ServerPlayer peer = server.m_6846_().m_11259_(peerId);
            if (peer == null) return;

            CHANNEL.send(PacketDistributor.PLAYER.with(() -> peer),
                    new GbaNetplayForwardPacket(data, recipientCartridge, sequence));
        }

        /**
         * Disconnects a netplay session when one player leaves.
         * Removes both players from internal maps and notifies the other player.
         *
         * @param player The player who is disconnecting
         */
        public void disconnect(ServerPlayer player) {
            UUID playerId = player.m_20148_();
            NetplaySession session = sessions.get(playerId);
            // Only players in a paired session get past this check. A player who has hosted but
            // has not been joined keeps their playerCartridges entry.
            if (session == null) return;

            UUID hostId  = session.host;
            UUID guestId = session.guest;

            // Both players are cleared from all three maps, including the host's cartridge
            // registration, so the host must send a new host packet before anyone can join again.
            sessions.remove(hostId);
            sessions.remove(guestId);
            peers.remove(hostId);
            peers.remove(guestId);
            playerCartridges.remove(hostId);
            playerCartridges.remove(guestId);

            MinecraftServer server = player.m_20194_();
            if (server != null) {
                // Only the other player gets the chat message. The player who sent the stop
                // receives nothing.
                ServerPlayer other = server.m_6846_().m_11259_(
                        hostId.equals(playerId) ? guestId : hostId);
                if (other != null) {
                    other.m_213846_(Component.m_237113_("Netplay disconnected"));
                }
            }

            GBAMod.LOGGER.info("[Netplay] Session ended: player={}", player.m_5446_().getString());
        }
    }

    // ─────────────────────────────────────────────────────────────
    // GameCaseRomSelectPacket: Client-to-server — player selected a ROM from case GUI
    // ─────────────────────────────────────────────────────────────

    /**
     * Sent from client to server when the player picks a ROM in the Game Case menu.
     * <p>
     * Server creates a {@link GBACartridgeItem} for the ROM name and inserts it into the
     * player's inventory (or drops it), then consumes one GameCaseItem from the specified hand.
     */
    public static class GameCaseRomSelectPacket {
        /** Name of the selected ROM. */
        public final String romName;
        /** The hand holding the case — needed to consume the correct stack. */
        public final InteractionHand hand;

        public GameCaseRomSelectPacket(String romName, InteractionHand hand) {
            this.romName = romName;
            this.hand    = hand;
        }

        public static void encode(GameCaseRomSelectPacket pkt, FriendlyByteBuf buf) {
            buf.m_130070_(pkt.romName);
            // The hand is written after the ROM name, and decode reads the name first and then the
            // InteractionHand.
            buf.m_130068_(pkt.hand);
        }

        public static GameCaseRomSelectPacket decode(FriendlyByteBuf buf) {
            return new GameCaseRomSelectPacket(
                    buf.m_130277_(),
                    buf.m_130066_(InteractionHand.class));
        }

        public static void handle(GameCaseRomSelectPacket pkt, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                if (player == null) return;
                // The hand is checked before anything is created, so a packet naming a hand
                // without a GameCaseItem gives no cartridge.
                if (!(player.m_21120_(pkt.hand).m_41720_() instanceof GameCaseItem)) return;

                // Create a matching cartridge item with a fresh UUID
                ItemStack cartridge = GBACartridgeItem.create(UUID.randomUUID(), pkt.romName);

                // Add to inventory; drop if full
                if (!player.m_36356_(cartridge)) {
                    player.m_36176_(cartridge, false);
                }

                // Consume one game case from the given hand
                ItemStack caseStack = player.m_21120_(pkt.hand);
                if (!caseStack.m_41619_() && caseStack.m_41720_() instanceof GameCaseItem) {
                    caseStack.m_41774_(1);
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }
}
