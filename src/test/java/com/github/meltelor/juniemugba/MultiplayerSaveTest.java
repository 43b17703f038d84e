/*
 * Covers the save path between one client and a server. The first test puts a save file on the
 * server and opens the screen. It checks that the screen requests that save, receives it and shows
 * its counter, raises the counter, powers off, and checks the upload start and chunk packets and
 * that the server's file now equals the client's temporary save. Alongside, it starts an upload
 * that never finishes and checks it is dropped after 30 s. The second test sends start and chunk
 * packets directly to check how duplicate, out-of-range, oversized and unknown chunks are handled.
 */
package com.github.meltelor.juniemugba;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.meltelor.juniemugba.network.ModPackets;
import com.github.meltelor.juniemugba.network.ModPackets.SaveDataPacket;
import com.github.meltelor.juniemugba.network.ModPackets.SaveRequestPacket;
import com.github.meltelor.juniemugba.network.ModPackets.SaveUploadChunkPacket;
import com.github.meltelor.juniemugba.network.ModPackets.SaveUploadConfirmPacket;
import com.github.meltelor.juniemugba.network.ModPackets.SaveUploadStartPacket;

import host.GameHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Job 8: on a remote server the screen loads the save from the server and power-off uploads it in chunks. */
class MultiplayerSaveTest {
    /**
     * A 32768-byte save in 8192-byte chunks is 32768 / 8192 = 4 chunks, which is what the upload
     * start must announce.
     */
    static final int SRAM = 32768, CHUNK = 8192;

    @Test
    void remoteScreenLoadsTheServersSaveAndPowerOffUploadsIt() throws Exception {
        GameHost host = TestGame.start(true, "test.gba");
        // Installed before any traffic the test inspects, since it wraps the static transport from
        // this point on.
        List<Object> toServer = recordPacketsToServer();
        UUID uuid = TestGame.systemWithCartridge(host, "test.gba");
        byte[] counter1 = new byte[SRAM];
        // Filled with 0xFF, then byte 0 is set to 1 as the counter the ROM will read.
        Arrays.fill(counter1, (byte) 0xFF); // erased SRAM, as the ROM reads it
        counter1[0] = 1;
        // The file is placed at the server's save location for the cartridge, so the screen's
        // request finds it.
        Path save = saveFile(host, uuid);
        Files.createDirectories(save.getParent());
        Files.write(save, counter1);

        // An upload that stops sending: started for 2 chunks, only one arrives (dropped after 30 s, checked at the end)
        UUID stale = UUID.randomUUID();
        // The start announces two 8192-byte chunks, but only chunk 0 is ever sent in time.
        ModPackets.CHANNEL.sendToServer(new SaveUploadStartPacket(stale, 2 * CHUNK, 2));
        ModPackets.CHANNEL.sendToServer(new SaveUploadChunkPacket(stale, 0, new byte[CHUNK]));
        host.tick();
        // The time is taken after the tick, so the later wait can cover whatever part of 30 s has
        // not yet passed.
        long staleSince = System.currentTimeMillis();

        TestGame.play(host);
        host.render();
        assertTrue(host.screenText().contains("Loading save data..."));
        // Seeing counter 1 on the bottom shows the server's save reached the emulator.
        assertTrue(host.tickUntil(() -> TestGame.bottomShowsCounter(host, 1), 5000));
        // The screen asked the server for this cartridge's save.
        assertTrue(toServer.stream().anyMatch(p -> p instanceof SaveRequestPacket r && r.cartridgeUuid.equals(uuid)));
        SaveDataPacket sent = (SaveDataPacket) host.current().received.stream().filter(p -> p instanceof SaveDataPacket).findFirst().orElseThrow();
        assertEquals(uuid, sent.cartridgeUuid);
        // The data sent is byte for byte the file written above.
        assertArrayEquals(counter1, sent.data);

        // Pressing and releasing Z raises the shown counter from 1 to 2; the top colour confirms
        // the press was seen.
        host.pressKey(GLFW.GLFW_KEY_Z);
        assertTrue(host.tickUntil(() -> TestGame.topIs(host, 0xFF0000), 2000));
        host.releaseKey(GLFW.GLFW_KEY_Z);
        assertTrue(host.tickUntil(() -> TestGame.topIs(host, 0x0000FF) && TestGame.bottomShowsCounter(host, 2), 2000));

        // Cleared so that the first packet recorded afterwards is the upload start.
        toServer.clear();
        // The click at (45, 26) starts the power-off, shown by "Saving...".
        host.click(45, 26);
        host.render();
        assertTrue(host.screenText().contains("Saving..."));
        // The screen closes once the save is finished.
        assertTrue(host.tickUntil(() -> host.current().screen() == null, 5000));
        assertTrue(host.current().received.stream().anyMatch(p -> p instanceof SaveUploadConfirmPacket c && c.cartridgeUuid.equals(uuid)));
        SaveUploadStartPacket start = (SaveUploadStartPacket) toServer.get(0);
        assertEquals(List.of(uuid, SRAM, 4), List.of(start.cartridgeUuid, start.totalSize, start.totalChunks));
        // The chunk indices must arrive in order from 0 to 3, each once.
        assertEquals(List.of(0, 1, 2, 3), toServer.stream().filter(p -> p instanceof SaveUploadChunkPacket)
                .map(p -> ((SaveUploadChunkPacket) p).chunkIndex).toList());
        // The expected save equals the loaded one with the counter raised to 2.
        byte[] counter2 = counter1.clone();
        counter2[0] = 2;
        byte[] emulatorSram = Files.readAllBytes(TestGame.GAME_DIR.resolve("gba-temp-saves").resolve(uuid.toString()).resolve("save.sav"));
        assertArrayEquals(counter2, emulatorSram); // the save RAM as the screen took it at power-off
        // The server's file now equals the client's temporary copy.
        assertArrayEquals(emulatorSram, Files.readAllBytes(save));

        // The stale upload: the server's tick drops it after 30 s, so its last chunk finds nothing and no file is written
        host.runFor(31_000 - (System.currentTimeMillis() - staleSince));
        // The missing second chunk comes too late to complete the stale upload.
        ModPackets.CHANNEL.sendToServer(new SaveUploadChunkPacket(stale, 1, new byte[CHUNK]));
        host.tick();
        assertFalse(Files.exists(saveFile(host, stale)));
        assertFalse(host.current().received.stream().anyMatch(p -> p instanceof SaveUploadConfirmPacket c && c.cartridgeUuid.equals(stale)));
        host.stop();
    }

    @Test
    void serverTakesEachChunkOnceInRangeAndOnlyForAStartedUpload() throws Exception {
        GameHost host = TestGame.start(true);
        // Three 8192-byte chunks filled with 1, 2 and 9, so their contents tell them apart.
        byte[] a = filled(1), b = filled(2), other = filled(9);

        UUID duplicate = UUID.randomUUID();
        ModPackets.CHANNEL.sendToServer(new SaveUploadStartPacket(duplicate, 2 * CHUNK, 2));
        ModPackets.CHANNEL.sendToServer(new SaveUploadChunkPacket(duplicate, 0, a));
        // A second chunk 0 with other content must be ignored, keeping the first.
        ModPackets.CHANNEL.sendToServer(new SaveUploadChunkPacket(duplicate, 0, other));
        ModPackets.CHANNEL.sendToServer(new SaveUploadChunkPacket(duplicate, 1, b));
        host.tick();
        // The file is a followed by b, with nothing from other.
        assertArrayEquals(concat(a, b), Files.readAllBytes(saveFile(host, duplicate)));

        UUID outOfRange = UUID.randomUUID();
        ModPackets.CHANNEL.sendToServer(new SaveUploadStartPacket(outOfRange, CHUNK, 1));
        // Index 1 is past the single announced chunk, and -1 is below 0; neither may count.
        ModPackets.CHANNEL.sendToServer(new SaveUploadChunkPacket(outOfRange, 1, other));
        ModPackets.CHANNEL.sendToServer(new SaveUploadChunkPacket(outOfRange, -1, other));
        host.tick();
        assertFalse(Files.exists(saveFile(host, outOfRange)));
        // The valid chunk still completes the upload, so the rejected indices did not end it.
        ModPackets.CHANNEL.sendToServer(new SaveUploadChunkPacket(outOfRange, 0, a));
        host.tick();
        assertArrayEquals(a, Files.readAllBytes(saveFile(host, outOfRange)));

        UUID oversized = UUID.randomUUID();
        ModPackets.CHANNEL.sendToServer(new SaveUploadStartPacket(oversized, CHUNK, 1));
        // The chunk is 16384 bytes against a declared total of 8192, so no file may be written.
        ModPackets.CHANNEL.sendToServer(new SaveUploadChunkPacket(oversized, 0, concat(a, b)));
        host.tick();
        assertFalse(Files.exists(saveFile(host, oversized)));

        UUID unknown = UUID.randomUUID();
        // A chunk for an id that no start packet announced.
        ModPackets.CHANNEL.sendToServer(new SaveUploadChunkPacket(unknown, 0, a));
        host.tick();
        assertFalse(Files.exists(saveFile(host, unknown)));

        List<UUID> confirmed = host.current().received.stream()
                .filter(p -> p instanceof SaveUploadConfirmPacket).map(p -> ((SaveUploadConfirmPacket) p).cartridgeUuid).toList();
        // Only the two completed uploads are confirmed, in the order they finished.
        assertEquals(List.of(duplicate, outOfRange), confirmed);
        host.stop();
    }

    /**
     * The server-side save is GBAsaves/<uuid>/save.sav under the directory that m_129843_ returns
     * for LevelResource.f_78182_.
     */
    static Path saveFile(GameHost host, UUID uuid) {
        return host.server.m_129843_(LevelResource.f_78182_).resolve("GBAsaves").resolve(uuid.toString()).resolve("save.sav");
    }

    /**
     * One chunk's worth of bytes, all set to value.
     */
    static byte[] filled(int value) {
        byte[] data = new byte[CHUNK];
        Arrays.fill(data, (byte) value);
        return data;
    }

    static byte[] concat(byte[] first, byte[] second) {
        // copyOf yields first padded with zeros to the combined length, and arraycopy then fills
        // the tail with second.
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }

    /** The host keeps only the packets its clients receive; this also keeps, decoded, those the server receives. */
    static List<Object> recordPacketsToServer() {
        // CopyOnWriteArrayList lets the test iterate over or clear the list while the transport
        // keeps adding to it.
        List<Object> packets = new CopyOnWriteArrayList<>();
        // The current transport is kept, and every call is passed on to it, so delivery behaves as
        // before.
        SimpleChannel.Transport host = SimpleChannel.transport;
        // Replacing the static field affects every later use of SimpleChannel until it is replaced
        // again.
        SimpleChannel.transport = new SimpleChannel.Transport() {
            public ServerPlayer currentPlayer() { return host.currentPlayer(); }
            public void toServer(ServerPlayer sender, Runnable delivery) { host.toServer(sender, delivery); }
            public void toClient(ServerPlayer target, Runnable delivery) { host.toClient(target, delivery); }
            public CompletableFuture<Void> runOnMainThread(Runnable work) { return host.runOnMainThread(work); }
            public void received(Object message, NetworkDirection direction) {
                // Only client-to-server messages are recorded, and each is added before it is
                // passed on.
                if (direction == NetworkDirection.PLAY_TO_SERVER) packets.add(message);
                host.received(message, direction);
            }
        };
        return packets;
    }
}
