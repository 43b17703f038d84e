/*
 * Runs a two-player server where Steve invites Alex by name and Alex accepts. Both then get a chat
 * line, and response and relay-info packets that share one link id and port. The test opens raw
 * TCP sockets that present the link id to check relaying and the rejection of a wrong id, then SIO
 * forwarding, then teardown when Steve's GBA screen closes. Later phases check /reject, /accept
 * with nothing pending, and that stopping the host closes a freshly made relay. Packet checks read
 * each Person's received list, and last picks the newest message of a type.
 */
package com.github.meltelor.juniemugba;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.meltelor.juniemugba.network.LinkCableManager;
import com.github.meltelor.juniemugba.network.ModPackets;

import host.GameHost;
import host.GameHost.Person;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Job 10: a link request, /accept or /reject, the relay between the two, SIO to the linked player, and the link's end. */
class LinkCableTest {
    @Test
    void acceptedLinkRelaysBytesAndSioUntilClosedOrServerStop() throws Exception {
        GameHost host = TestGame.start(true, "test.gba");
        Person steve = host.current();
        Person alex = host.addPlayer("Alex");

        // Steve invites Alex, who accepts
        request(host, steve, "Alex");
        assertTrue(TestGame.chat(alex).contains("Steve wants to Link Cables! Use /accept or /reject"), TestGame.chat(alex).toString());
        assertTrue(alex.received.stream().anyMatch(m -> m instanceof ModPackets.LinkInviteNotificationPacket p && p.requesterName.equals("Steve")));
        // The requester's name is also recorded by the LinkCableManager singleton until Alex
        // answers.
        assertEquals("Steve", LinkCableManager.getInstance().getClientPendingRequester());
        host.as(alex).command("accept");
        host.tick();
        assertTrue(TestGame.chat(steve).contains("Link Cable connected with Alex"), TestGame.chat(steve).toString());
        assertTrue(TestGame.chat(alex).contains("Link Cable connected with Steve"), TestGame.chat(alex).toString());
        // Both players must get the same linkId, because relay clients identify themselves with
        // it.
        ModPackets.LinkResponsePacket response = last(steve, ModPackets.LinkResponsePacket.class);
        assertTrue(response.accepted);
        assertEquals(response.linkId, last(alex, ModPackets.LinkResponsePacket.class).linkId);
        UUID linkId = response.linkId;
        // The relay port comes from the relay-info packet and is the same for both players.
        int port = last(steve, ModPackets.LinkRelayInfoPacket.class).port;
        assertEquals(port, last(alex, ModPackets.LinkRelayInfoPacket.class).port);

        // A connection without this link's id is closed and takes no place; the relay pumps bytes both ways
        try (Socket stranger = connect(port, UUID.randomUUID()); Socket a = connect(port, linkId); Socket b = connect(port, linkId)) {
            assertEquals(-1, stranger.getInputStream().read());
            a.getOutputStream().write("ping".getBytes());
            assertArrayEquals("ping".getBytes(), b.getInputStream().readNBytes(4));
            b.getOutputStream().write("pong".getBytes());
            assertArrayEquals("pong".getBytes(), a.getInputStream().readNBytes(4));

            // SIO data goes to the linked player only, and only for this link
            host.as(steve);
            // Two SIO packets are sent: one for this link and one for an unknown link id; only the
            // first should reach Alex.
            ModPackets.CHANNEL.sendToServer(new ModPackets.SioDataPacket(0x1234, linkId));
            ModPackets.CHANNEL.sendToServer(new ModPackets.SioDataPacket(0x5678, UUID.randomUUID()));
            host.tick();
            List<Integer> sio = alex.received.stream().filter(m -> m instanceof ModPackets.SioResponsePacket)
                    .map(m -> ((ModPackets.SioResponsePacket) m).sioData).toList();
            // Exactly one value arrived, so the packet with the unknown link id was dropped.
            assertEquals(List.of(0x1234), sio);
            assertEquals(linkId, last(alex, ModPackets.SioResponsePacket.class).linkId);
            // The sender gets no echo of its own SIO data.
            assertFalse(steve.received.stream().anyMatch(m -> m instanceof ModPackets.SioResponsePacket));

            // Closing the GBA screen of a linked player disconnects the link and its relay
            TestGame.systemWithCartridge(host, "test.gba");
            TestGame.play(host);
            host.tick();
            host.pressKey(GLFW.GLFW_KEY_ESCAPE);
            host.tick();
            assertTrue(TestGame.chat(steve).contains("Link Cable disconnected"), TestGame.chat(steve).toString());
            assertTrue(TestGame.chat(alex).contains("Link Cable disconnected"), TestGame.chat(alex).toString());
            // -1 is end of stream, so the relay closed both of its sockets.
            assertEquals(-1, a.getInputStream().read());
            assertEquals(-1, b.getInputStream().read());
        }

        // /reject tells the requester
        request(host, steve, "Alex");
        host.as(alex).command("reject");
        host.tick();
        assertTrue(TestGame.chat(steve).contains("Alex rejected the link request"), TestGame.chat(steve).toString());
        assertFalse(last(steve, ModPackets.LinkResponsePacket.class).accepted);
        // host.command runs as the current person, who is still Alex; the reject already used up
        // the request, so nothing is pending.
        host.command("accept");
        assertEquals("No pending link requests", TestGame.chat(alex).get(TestGame.chat(alex).size() - 1));

        // Server stop ends every link
        request(host, steve, "Alex");
        host.as(alex).command("accept");
        host.tick();
        // A new accept brings a new link id and port, so the newest relay-info packet is read.
        ModPackets.LinkRelayInfoPacket fresh = last(alex, ModPackets.LinkRelayInfoPacket.class);
        try (Socket a = connect(fresh.port, fresh.linkId); Socket b = connect(fresh.port, fresh.linkId)) {
            a.getOutputStream().write(1);
            assertEquals(1, b.getInputStream().read());
            // Stopping the host with both sockets open should end the relay, which shows up as end
            // of stream on each side.
            host.stop();
            assertEquals(-1, a.getInputStream().read());
            assertEquals(-1, b.getInputStream().read());
        }
    }

    /**
     * Leaves the host acting as from, and ticks so the server has handled the request before the
     * caller goes on.
     */
    private static void request(GameHost host, Person from, String target) {
        host.as(from);
        ModPackets.CHANNEL.sendToServer(new ModPackets.LinkRequestByNamePacket(target));
        host.tick();
    }

    /** A relay client: it opens with the link's id. */
    private static Socket connect(int port, UUID linkId) throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 5000);
        socket.setSoTimeout(5000);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeLong(linkId.getMostSignificantBits());
        out.writeLong(linkId.getLeastSignificantBits());
        return socket;
    }

    /**
     * Fails with the type's simple name if the person received no message of that type.
     */
    private static <T> T last(Person p, Class<T> type) {
        List<Object> all = p.received.stream().filter(type::isInstance).toList();
        assertFalse(all.isEmpty(), type.getSimpleName());
        return type.cast(all.get(all.size() - 1));
    }
}
