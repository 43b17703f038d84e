/*
 * Drives a GBA System through a single-player host that all three tests share. Each test presses
 * keys and clicks as a player would, then reads the results back from the framebuffer texture, the
 * screen's drawn text, the save file in the world and OpenAL's sources. The first test takes one
 * cartridge through play, the Controls overlay, the A button, pausing with Escape, resuming,
 * powering off and restarting from the save. The second checks the error shown for a ROM that was
 * never copied into the roms folder. The third follows the game's sound source as the player
 * moves, and like the first it ends by clicking the power button at (45, 26).
 */
package com.github.meltelor.juniemugba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.meltelor.juniemugba.emulator.LibretroEmulator;
import com.github.meltelor.juniemugba.gui.GBAScreen;
import com.github.meltelor.juniemugba.items.GBACartridgeItem;
import com.github.meltelor.juniemugba.items.ModItems;

import host.GameHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.openal.AL10;

/** Jobs 5 and 7: the GBA System runs the ROM in its screen, keeps the save in the world, and plays its sound at the player. */
class PlayTest {
    /**
     * Started once for the class, so the player's inventory, the world and any cartridge saves
     * carry over from one test to the next.
     */
    static GameHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestGame.start(false, "test.gba");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void playsKeysPauseResumePowerOffAndSave() throws Exception {
        UUID uuid = TestGame.systemWithCartridge(host, "test.gba");
        TestGame.play(host);
        GBAScreen screen = (GBAScreen) host.current().screen();
        // topIs compares only the top four bits of each channel, so a blue read back as 0x0000F8
        // still matches 0x0000FF; the 5-second wait leaves time for the ROM to start.
        assertTrue(host.tickUntil(() -> TestGame.topIs(host, 0x0000FF), 5000), "blue top half");
        assertTrue(TestGame.bottomShowsCounter(host, 0));

        // F1 toggles the Controls overlay, and render() is needed after each press because
        // screenText holds only what the last render drew.
        host.pressKey(GLFW.GLFW_KEY_F1);
        host.render();
        assertTrue(host.screenText().contains("Controls"));
        host.pressKey(GLFW.GLFW_KEY_F1);
        host.render();
        assertFalse(host.screenText().contains("Controls"));

        // Z acts as the A button here: the top turns red only while it is held, and the release
        // raises the save counter in the bottom half from 0 to 1.
        host.pressKey(GLFW.GLFW_KEY_Z);
        assertTrue(host.tickUntil(() -> TestGame.topIs(host, 0xFF0000), 3000), "red top half while A is held");
        host.releaseKey(GLFW.GLFW_KEY_Z);
        assertTrue(host.tickUntil(() -> TestGame.topIs(host, 0x0000FF) && TestGame.bottomShowsCounter(host, 1), 3000));

        // ESC pauses; a new screen for the same cartridge resumes the same emulator
        LibretroEmulator emu = TestGame.emulator(screen);
        host.pressKey(GLFW.GLFW_KEY_ESCAPE);
        assertNull(host.current().screen());
        // With no screen open nothing advances the emulator, so its frame count must not change
        // across 300 ms of ticks.
        int frames = emu.getFrameCount();
        host.runFor(300);
        assertEquals(frames, emu.getFrameCount());
        TestGame.play(host);
        // Using the item again opens a new screen, which must hold the very same emulator and
        // carry on from the counter of 1.
        assertSame(emu, TestGame.emulator(host.current().screen()));
        assertTrue(host.tickUntil(() -> emu.getFrameCount() > frames + 5, 3000));
        assertTrue(TestGame.bottomShowsCounter(host, 1));

        // The power button writes the save into the world and stops the emulator
        host.click(45, 26);
        assertNull(host.current().screen());
        assertFalse(emu.isRunning());
        assertNull(GBAScreen.getScreenForCartridge(uuid));
        // The counter of 1 reached above must be the first byte of the save, which lives under the
        // world's directory and is keyed by the cartridge's UUID.
        Path save = host.server.m_129843_(LevelResource.f_78182_).resolve("GBAsaves/" + uuid + "/save.sav");
        assertEquals(1, Files.readAllBytes(save)[0]);

        // The next start loads it
        TestGame.play(host);
        // A fresh start must show the counter of 1 read from that save; the click after it powers
        // off again.
        assertTrue(host.tickUntil(() -> TestGame.topIs(host, 0x0000FF) && TestGame.bottomShowsCounter(host, 1), 5000));
        host.click(45, 26);
    }

    @Test
    void missingRomEndsInErrorWithTheBridgesReason() {
        host.give(new ItemStack(ModItems.GBA_SYSTEM.get()));
        // The cartridge names a ROM that was never copied into roms, so starting it has to fail.
        host.insertCartridge(GBACartridgeItem.create(UUID.randomUUID(), "missing.gba"), host.slotOf(ModItems.GBA_SYSTEM.get()));
        TestGame.play(host);
        host.render();
        assertTrue(host.screenText().contains("Error"));
        // The third argument prints every drawn line when the check fails.
        assertTrue(host.screenText().stream().anyMatch(s -> s.contains("nativeInit failed") && s.contains("missing.gba")), host.screenText().toString());
        host.pressKey(GLFW.GLFW_KEY_ESCAPE);
    }

    @Test
    void soundPlaysAtThePlayersPosition() throws Exception {
        TestGame.systemWithCartridge(host, "test.gba");
        // The player is moved before play, so the first source has to appear at exactly this
        // point.
        host.current().player.m_146884_(new Vec3(3, 70, -4));
        TestGame.play(host);
        assertTrue(host.tickUntil(() -> playingSourceAt(3, 70, -4) != 0, 5000), "a source plays the game's audio at the player");
        int source = playingSourceAt(3, 70, -4);
        assertTrue(AL10.alGetSourcei(source, AL10.AL_BUFFERS_QUEUED) > 0);
        host.current().player.m_146884_(new Vec3(-8, 65, 12));
        // The same source id has to move with the player, rather than a new source starting at the
        // new spot.
        assertTrue(host.tickUntil(() -> playingSourceAt(-8, 65, 12) == source, 3000), "the source follows the player");
        host.click(45, 26);
        // Powering off has to delete the source, not just stop it.
        assertFalse(AL10.alIsSource(source));
    }

    /** The OpenAL source that plays at this position, or 0. */
    static int playingSourceAt(float x, float y, float z) {
        // Scans only ids 1 to 255 and compares floats exactly; whole numbers such as 3, 70 and -4
        // are exact in a float, so an unrounded copy of the player's position matches.
        for (int id = 1; id < 256; id++) {
            if (!AL10.alIsSource(id) || AL10.alGetSourcei(id, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING) continue;
            float[] px = new float[1], py = new float[1], pz = new float[1];
            AL10.alGetSource3f(id, AL10.AL_POSITION, px, py, pz);
            if (px[0] == x && py[0] == y && pz[0] == z) return id;
        }
        return 0;
    }
}
