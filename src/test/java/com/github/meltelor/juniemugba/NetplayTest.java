package com.github.meltelor.juniemugba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.meltelor.juniemugba.emulator.NativeLibLoader;
import com.github.meltelor.juniemugba.network.ModPackets;

import host.GameHost;
import host.GameHost.Person;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraftforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Job 9: two players pair through Host/Join; the netpackets of one core reach the other's in order; closing ends it. */
class NetplayTest {
    @Test
    void hostAndJoinPairTheEmulatorsAndForwardPacketsInOrder() throws Exception {
        GameHost host = TestGame.start(true, "test.gba");
        // This replaces the core file before any screen loads it, so it must run before play.
        useNetpacketCore();
        Person steve = host.current();
        Person alex = host.addPlayer("Alex");
        TestGame.systemWithCartridge(host, "test.gba");
        TestGame.play(host);
        host.as(alex);
        UUID alexCartridge = TestGame.systemWithCartridge(host, "test.gba");
        TestGame.play(host);
        assertTrue(host.tickUntil(() -> text(host, steve).contains("Host Netplay") && text(host, alex).contains("Host Netplay"), 5000));

        // Joining a player who is not hosting says so
        host.as(alex).click(300, 190);
        host.type("Steve");
        host.click(360, 210);
        host.tick();
        assertTrue(TestGame.chat(alex).contains("Host has not started a netplay game yet!"), TestGame.chat(alex).toString());

        // Steve hosts and waits a moment; Alex joins him
        host.as(steve).click(300, 170);
        // The wait lets Steve's hosting reach the server before Alex joins.
        host.runFor(300);
        assertTrue(text(host, steve).contains("Netplay: waiting..."));
        host.as(alex).click(360, 210);
        assertTrue(host.tickUntil(() -> text(host, steve).contains("Netplay: Alex") && text(host, alex).contains("Netplay: Steve"), 2000));

        // Steve's packets reach Alex's core in sequence order although the network reverses them
        for (int i = 0; i < 20; i++) {
            host.tickServer();
            host.reorderInbox(alex);
            host.tickClients();
            Thread.sleep(50);
        }
        List<Integer> sequences = alex.received.stream()
                .filter(m -> m instanceof ModPackets.GbaNetplayForwardPacket)
                .map(m -> ((ModPackets.GbaNetplayForwardPacket) m).sequence).toList();
        // This guards the test itself: without reordering, the order check below would prove
        // nothing.
        assertTrue(isReordered(sequences), "the network did reorder: " + sequences);
        // Steve's packets reach Alex's core as client id 0; Alex's reach Steve's as id 1.
        List<Integer> got = counters(alex, 0);
        assertTrue(got.size() >= 20, "Alex's core got " + got + " of the forwarded sequences " + sequences);
        assertConsecutive(got);
        assertTrue(counters(steve, 1).size() >= 20); // and Alex's reach Steve's
        assertConsecutive(counters(steve, 1));

        // A sequence already used, pushed again, is dropped
        int used = got.size();
        // The sequence of the first forwarded packet has already been used. Had this payload been
        // taken, the counters would no longer run consecutively.
        byte[] stale = {0x7F, 0x7F, 0x7F, 0x7F};
        ModPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> alex.serverPlayer),
                new ModPackets.GbaNetplayForwardPacket(stale, alexCartridge, sequences.get(0)));
        host.runFor(300);
        got = counters(alex, 0);
        assertTrue(got.size() > used);
        assertConsecutive(got);

        // Closing Steve's screen ends the session for both
        host.as(steve).pressKey(GLFW.GLFW_KEY_ESCAPE);
        assertNull(steve.screen());
        host.runFor(200);
        assertTrue(TestGame.chat(alex).contains("Netplay disconnected"), TestGame.chat(alex).toString());
        long forwarded = steve.received.stream().filter(m -> m instanceof ModPackets.GbaNetplayForwardPacket).count();
        host.runFor(300); // Alex's client still sends; the server no longer forwards
        assertEquals(forwarded, steve.received.stream().filter(m -> m instanceof ModPackets.GbaNetplayForwardPacket).count());
        host.stop();
    }

    /** The test core, which sends a counter per frame and records what it receives, in the place of gpsp_libretro.so. */
    private void useNetpacketCore() throws Exception {
        Path libs = Path.of(NativeLibLoader.getLibsDir(TestGame.GAME_DIR.toFile()));
        try (InputStream in = getClass().getResourceAsStream("/natives/netpacket_libretro.so")) {
            Files.copy(in, libs.resolve("gpsp_libretro.so"), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static List<String> text(GameHost host, Person p) {
        // The test switches to p only to read its screen, then restores whoever was acting.
        Person acting = host.current();
        List<String> text = host.as(p).screenText();
        host.as(acting);
        return text;
    }

    /** The counters the person's core recorded in its save RAM, each a 4-byte packet from the peer's client id. */
    private static List<Integer> counters(Person p, int peerId) throws Exception {
        // The save RAM is little-endian. At 0 sits an int byte count of the records that follow.
        // Each record is a 16-bit length, a 16-bit client id, then the payload.
        ByteBuffer ram = ByteBuffer.wrap(TestGame.emulator(p.screen()).getSaveRAM()).order(ByteOrder.LITTLE_ENDIAN);
        int end = 4 + ram.getInt(0);
        List<Integer> counters = new ArrayList<>();
        // Each step skips the 4-byte header plus the payload length: the first record is at 4, and
        // with length 4 the next is at 12.
        for (int at = 4; at < end; at += 4 + (ram.getShort(at) & 0xFFFF)) {
            assertEquals(4, ram.getShort(at));
            assertEquals(peerId, ram.getShort(at + 2));
            counters.add(ram.getInt(at + 4));
        }
        return counters;
    }

    private static void assertConsecutive(List<Integer> counters) {
        for (int i = 1; i < counters.size(); i++) assertEquals(counters.get(0) + i, counters.get(i), counters.toString());
    }

    private static boolean isReordered(List<Integer> sequences) {
        for (int i = 1; i < sequences.size(); i++) if (sequences.get(i) < sequences.get(i - 1)) return true;
        return false;
    }
}
