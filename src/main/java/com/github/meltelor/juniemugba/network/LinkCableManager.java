/*
 * Holds link cable state for both sides in one shared instance. On the server, a request stores a
 * PendingLink keyed by its target, and /accept or /reject consumes it. Acceptance records one
 * ActiveLink under both players, starts a LinkRelayServer and sends each player the link and relay
 * details, with the requester flagged true. Serial data is forwarded only between the two players
 * of the matching link, and removeLink or shutdown tear links and relays down. On the client, the
 * invite name and the accepted link are kept, and the open GBA screen is told its role.
 */
package com.github.meltelor.juniemugba.network;

import com.github.meltelor.juniemugba.GBAMod;
import com.github.meltelor.juniemugba.gui.GBAScreen;

import java.net.InetAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Manages Link Cable connections between players.
 * Orchestrates links on the server (request/accept/reject) and
 * tracks pending invites on the client.
 */
public class LinkCableManager {

    /**
     * Created lazily by getInstance; every caller on either side shares this object and its maps.
     */
    private static LinkCableManager instance;

    /**
     * An invite waiting on its target, stored by the target's UUID, so each target has at most one
     * pending invite.
     */
    public static class PendingLink {
        public final UUID requester;
        public final String requesterName;
        public final UUID target;

        public PendingLink(UUID requester, String requesterName, UUID target) {
            this.requester = requester;
            this.requesterName = requesterName;
            this.target = target;
        }
    }

    /**
     * One link between two players; the same object sits in activeLinks under both UUIDs, with
     * player1 the requester and player2 the player who accepted.
     */
    public static class ActiveLink {
        public final UUID linkId;
        public final UUID player1;
        public final UUID player2;

        public ActiveLink(UUID linkId, UUID p1, UUID p2) {
            this.linkId = linkId;
            this.player1 = p1;
            this.player2 = p2;
        }

        /**
         * Returns player2 only when playerId equals player1; any other id, even one outside the
         * link, yields player1. Example: for link (A, B), getOther(A) = B, getOther(B) = A,
         * getOther(C) = A.
         */
        public UUID getOther(UUID playerId) {
            return player1.equals(playerId) ? player2 : player1;
        }
    }

    /**
     * Keyed by target UUID, so a newer request to the same target replaces the older one.
     */
    private final Map<UUID, PendingLink> pendingLinks = new ConcurrentHashMap<>();
    /**
     * Two entries per link, one per player; containsKey on this map is how "already in a link" is
     * decided.
     */
    private final Map<UUID, ActiveLink> activeLinks = new ConcurrentHashMap<>();
    /**
     * Keyed by link id so removeLink and shutdown can find and stop a link's relay.
     */
    private final Map<UUID, LinkRelayServer> relays = new ConcurrentHashMap<>();
    /**
     * Client-side name of the player whose invite is showing, null when none; onLinkResponse
     * clears it.
     */
    private volatile String clientPendingRequesterName;

    public static LinkCableManager getInstance() {
        if (instance == null) instance = new LinkCableManager();
        return instance;
    }

    /**
     * Server-side lookup of the invite addressed to playerId, or null if there is none.
     */
    public PendingLink getPendingInvite(UUID playerId) {
        return pendingLinks.get(playerId);
    }

    // ---- Client-side pending invite tracking ----

    public String getClientPendingRequester() { return clientPendingRequesterName; }

    public void setClientPendingInvite(String requesterName) {
        this.clientPendingRequesterName = requesterName;
        GBAMod.LOGGER.info("[LinkMgr] Client pending invite set: {}", requesterName);
    }

    public void clearClientPendingInvite() {
        this.clientPendingRequesterName = null;
    }

    // ---- Server-side link request handling ----

    public void onLinkRequest(ServerPlayer requester, UUID targetUuid) {
        GBAMod.LOGGER.info("[LinkMgr] onLinkRequest: requester={} target={} pendingLinks={}",
                requester.m_20148_(), targetUuid, pendingLinks.keySet());
        ServerPlayer target =
                requester.m_20194_().m_6846_().m_11259_(targetUuid);
        // A target who is not online ends the request without any reply to the requester.
        if (target == null) return;

        // Both busy checks run before the invite is stored, so a player who is already linked can
        // neither send nor receive a new invite.
        if (activeLinks.containsKey(requester.m_20148_())) {
            requester.m_213846_(
                    Component.m_237113_("You are already in a link!"));
            return;
        }
        if (activeLinks.containsKey(targetUuid)) {
            requester.m_213846_(
                    Component.m_237113_("That player is already in a link!"));
            return;
        }

        // Replaces any earlier invite to this target. The requester's display name is captured
        // now, so acceptLink's messages use the name from request time.
        pendingLinks.put(targetUuid, new PendingLink(requester.m_20148_(),
                requester.m_5446_().getString(), targetUuid));

        // Send chat fallback + client-side UI notification
        target.m_213846_(
                Component.m_237113_(
                        requester.m_5446_().getString() + " wants to Link Cables! Use /accept or /reject"));
        // Besides the chat line, the target's client gets a packet with the requester's name for
        // its invite display.
        ModPackets.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> target),
                new ModPackets.LinkInviteNotificationPacket(
                        requester.m_5446_().getString()));
        requester.m_213846_(
                Component.m_237113_(
                        "Link request sent to " + target.m_5446_().getString()));

        GBAMod.LOGGER.info("Link request from {} to {}",
                requester.m_5446_().getString(), target.m_5446_().getString());
    }

    public void acceptLink(ServerPlayer player) {
        // The invite is removed first, so it is used up even when the busy check below fails.
        PendingLink pending = pendingLinks.remove(player.m_20148_());
        if (pending == null) {
            player.m_213846_(
                    Component.m_237113_("No pending link requests"));
            return;
        }
        // Both players are checked again because either may have joined another link after the
        // invite was made.
        if (activeLinks.containsKey(pending.requester) || activeLinks.containsKey(player.m_20148_())) {
            player.m_213846_(
                    Component.m_237113_("That player is already in a link!"));
            return;
        }

        // A fresh random id names the link, keys its relay and is the id the relay expects from
        // connecting clients. Both map entries are written before the relay starts.
        UUID linkId = UUID.randomUUID();
        ActiveLink active = new ActiveLink(linkId, pending.requester, player.m_20148_());
        activeLinks.put(pending.requester, active);
        activeLinks.put(player.m_20148_(), active);

        // Create relay server for the link's data exchange
        LinkRelayServer relay = null;
        String relayHost = "127.0.0.1";
        try {
            relay = new LinkRelayServer(linkId);
            relay.start();
            // The address sent to both clients comes from InetAddress.getLocalHost, looked up
            // after the relay is listening; an exception there also fails the link.
            relayHost = InetAddress.getLocalHost().getHostAddress();
            relays.put(linkId, relay);
            GBAMod.LOGGER.info("[Relay] Created relay for link {} on {}:{}", linkId, relayHost, relay.getPort());
        } catch (Exception e) {
            // On failure the partly made relay is stopped and its entry dropped, and removeLink
            // undoes both activeLinks entries. removeLink also sends each online player a
            // disconnected message, in addition to the failure message to the accepter.
            GBAMod.LOGGER.error("[Relay] Failed to create relay for link " + linkId, e);
            if (relay != null) relay.shutdown();
            relays.remove(linkId);
            removeLink(pending.requester);
            player.m_213846_(
                    Component.m_237113_("Failed to create link relay"));
            return;
        }

        int port = relay.getPort();

        // Notify requester
        ServerPlayer requester =
                player.m_20194_().m_6846_().m_11259_(pending.requester);
        // If the requester has gone offline, only the accepter is notified, but the link and relay
        // stay in place.
        if (requester != null) {
            requester.m_213846_(
                    Component.m_237113_(
                            "Link Cable connected with " + player.m_5446_().getString()));
            // Each player gets the link details, then the relay endpoint. The final flag is true
            // for the requester and false for the accepter, matching player1's role in the
            // ActiveLink.
            ModPackets.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> requester),
                    new ModPackets.LinkResponsePacket(
                            true, linkId, pending.requester, player.m_20148_()));
            ModPackets.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> requester),
                    new ModPackets.LinkRelayInfoPacket(
                            relayHost, port, linkId, true));
        }

        // Notify accepter
        player.m_213846_(
                Component.m_237113_("Link Cable connected with " + pending.requesterName));
        ModPackets.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new ModPackets.LinkResponsePacket(
                        true, linkId, pending.requester, player.m_20148_()));
        ModPackets.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new ModPackets.LinkRelayInfoPacket(
                        relayHost, port, linkId, false));

        GBAMod.LOGGER.info("Link Cable established: {} <-> {} (linkId={}) relay={}:{}",
                pending.requesterName, player.m_5446_().getString(), linkId, relayHost, port);
    }

    public void rejectLink(ServerPlayer player) {
        // As in acceptLink, the invite is consumed first; rejecting never touches activeLinks or
        // relays.
        PendingLink pending = pendingLinks.remove(player.m_20148_());
        if (pending == null) {
            player.m_213846_(
                    Component.m_237113_("No pending link requests"));
            return;
        }
        ServerPlayer requester =
                player.m_20194_().m_6846_().m_11259_(pending.requester);
        if (requester != null) {
            requester.m_213846_(
                    Component.m_237113_(
                            player.m_5446_().getString() + " rejected the link request"));
            // The refusal carries a newly generated link id; onLinkResponse ignores the id when
            // accepted is false.
            ModPackets.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> requester),
                    new ModPackets.LinkResponsePacket(
                            false, UUID.randomUUID(), pending.requester, player.m_20148_()));
        }
        player.m_213846_(
                Component.m_237113_("Link request rejected"));

        // Clear client UI on the rejecter (the person who typed /reject)
        ModPackets.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new ModPackets.LinkInviteNotificationPacket(""));

        GBAMod.LOGGER.info("Link request rejected by {}", player.m_5446_().getString());
    }

    /**
     * Forwards one serial data value only when the sender has an active link whose id equals the
     * packet's linkId; no link, a mismatched id or an offline partner drops it without reply.
     * Example: with A and B linked under L, A sending 0x1234 for L makes B receive
     * SioResponsePacket(0x1234, L).
     */
    public void onSioData(UUID playerId, int data, UUID linkId) {
        ActiveLink link = activeLinks.get(playerId);
        GBAMod.LOGGER.info("[SIO-SRV] onSioData player={} data={} linkId={} activeLink={}",
                playerId, String.format("%04X", data), linkId, link);
        if (link != null && link.linkId.equals(linkId)) {
            UUID other = link.getOther(playerId);
            ServerPlayer otherPlayer = getPlayer(other);
            GBAMod.LOGGER.info("[SIO-SRV] forwarding to other={} player={}", other, otherPlayer);
            if (otherPlayer != null) {
                GBAMod.LOGGER.info("[SIO-SRV] sending SioResponsePacket to {} data={}", other, String.format("%04X", data));
                ModPackets.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> otherPlayer),
                        new ModPackets.SioResponsePacket(data, linkId));
            }
        }
    }

    public void onSioResponse(int data, UUID linkId) {
    }

    /**
     * Client-side handler that clears the pending invite name for both outcomes; only an accepted
     * response records the link locally, under both UUIDs.
     */
    public void onLinkResponse(boolean accepted, UUID linkId, UUID player1, UUID player2) {
        clearClientPendingInvite();
        GBAMod.LOGGER.info("[LinkMgr] onLinkResponse accepted={} linkId={} p1={} p2={}",
                accepted, linkId, player1, player2);
        if (accepted) {
            ActiveLink active = new ActiveLink(linkId, player1, player2);
            activeLinks.put(player1, active);
            activeLinks.put(player2, active);
            GBAScreen screen =
                    GBAScreen.getScreenForRelay(linkId);
            GBAMod.LOGGER.info("[LinkMgr] onLinkResponse: screen={}", screen);
            if (screen != null) {
                // The requester (player1) is master and the accepter is not. The screen is found
                // by link id, and if none is open the role is only logged while the link stays
                // recorded.
                boolean isMaster = Minecraft.m_91087_().f_91074_.m_20148_().equals(player1);
                GBAMod.LOGGER.info("[LinkMgr] onLinkResponse: isMaster={}", isMaster);
                screen.setLinkRole(linkId, isMaster);
                GBAMod.LOGGER.info("[LinkMgr] Link established, netplay setup pending");
            } else {
                GBAMod.LOGGER.error("[LinkMgr] onLinkResponse: screen is NULL - GBA screen not open!");
            }
        }
    }

    /**
     * Accepts either player's UUID and removes both entries, so either id ends the whole link; a
     * player with no link returns at once. The relay, if any, is stopped and both players, if
     * online, are told.
     */
    public void removeLink(UUID playerId) {
        ActiveLink link = activeLinks.get(playerId);
        if (link == null) return;
        activeLinks.remove(link.player1);
        activeLinks.remove(link.player2);

        // Shutdown relay if exists
        LinkRelayServer relay = relays.remove(link.linkId);
        if (relay != null) {
            relay.shutdown();
            GBAMod.LOGGER.info("[Relay] Shut down relay for link {}", link.linkId);
        }

        ServerPlayer p1 = getPlayer(link.player1);
        ServerPlayer p2 = getPlayer(link.player2);
        if (p1 != null) p1.m_213846_(Component.m_237113_("Link Cable disconnected"));
        if (p2 != null) p2.m_213846_(Component.m_237113_("Link Cable disconnected"));
        GBAMod.LOGGER.info("Link Cable disconnected: {} <-> {}", link.player1, link.player2);
    }

    public ActiveLink getPlayerLink(UUID playerId) {
        return activeLinks.get(playerId);
    }

    /**
     * Returns null when ServerLifecycleHooks reports no running server, or when the player is not
     * in the server's player list.
     */
    private ServerPlayer getPlayer(UUID id) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) return server.m_6846_().m_11259_(id);
        return null;
    }

    /**
     * Drops every invite and link without messaging anyone, and stops each relay before clearing
     * that map.
     */
    public void shutdown() {
        pendingLinks.clear();
        activeLinks.clear();
        for (LinkRelayServer r : relays.values()) r.shutdown();
        relays.clear();
    }
}
