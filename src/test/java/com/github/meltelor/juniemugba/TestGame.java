package com.github.meltelor.juniemugba;

import com.github.meltelor.juniemugba.emulator.LibretroEmulator;
import com.github.meltelor.juniemugba.gui.GBAScreen;
import com.github.meltelor.juniemugba.items.GBACartridgeItem;
import com.github.meltelor.juniemugba.items.ModItems;

import host.GameHost;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/** Starts the stand-in host in a fresh game directory (the tests' working directory) with the test ROM under the given names. */
final class TestGame {
    static final Path GAME_DIR = Paths.get("").toAbsolutePath();

    static GameHost start(boolean remote, String... romNames) throws IOException {
        // Clears the previous run's ROMs, saves and config, so each start begins with no save and
        // counter 0.
        for (String dir : new String[]{"roms", "saves", "config", "gba-temp-saves"}) delete(GAME_DIR.resolve(dir));
        Files.createDirectories(GAME_DIR.resolve("roms"));
        for (String name : romNames) copyResource("/test.gba", GAME_DIR.resolve("roms").resolve(name));
        return GameHost.start(remote);
    }

    static void copyResource(String resource, Path target) throws IOException {
        // If /test.gba is missing from the test resources, in is null and Files.copy throws
        // NullPointerException.
        try (InputStream in = TestGame.class.getResourceAsStream(resource)) {
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void delete(Path path) throws IOException {
        if (!Files.exists(path)) return;
        try (Stream<Path> files = Files.walk(path)) {
            // Reverse order deletes files before the directories that hold them.
            for (Path p : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
        }
    }

    /** Gives the acting player a GBA System holding a fresh cartridge for the ROM, selected in the hand; returns the cartridge's UUID. */
    static UUID systemWithCartridge(GameHost host, String romName) {
        ItemStack cartridge = host.takeCartridge(romName);
        host.give(new ItemStack(ModItems.GBA_SYSTEM.get()));
        host.insertCartridge(cartridge, host.slotOf(ModItems.GBA_SYSTEM.get()));
        return GBACartridgeItem.getCartridgeUUID(cartridge);
    }

    /** The emulator a GBA screen runs (private to the screen; the game reaches it only through the screen). */
    static LibretroEmulator emulator(Screen screen) throws ReflectiveOperationException {
        // The name must match GBAScreen's field, or this throws NoSuchFieldException.
        Field f = GBAScreen.class.getDeclaredField("emulator");
        f.setAccessible(true);
        return (LibretroEmulator) f.get(screen);
    }

    static List<String> chat(GameHost.Person p) {
        return p.player.chat.stream().map(c -> c.getString()).toList();
    }

    static void play(GameHost host) {
        host.useItem(InteractionHand.MAIN_HAND);
    }

    /** The emulator's frame as the screen's texture holds it: the ARGB pixel at (x, y) of the 240x160 picture. */
    static int pixel(GameHost host, int x, int y) {
        var image = host.current().client.m_91097_().image(new ResourceLocation("juniemugba", "gba_framebuffer"));
        // Gives 0 until the texture exists, so topIs stays false and tickUntil keeps waiting.
        return image == null ? 0 : image.getPixelARGB(x, y);
    }

    static boolean topIs(GameHost host, int rgb) {
        // Compares only the top four bits of each colour and ignores alpha, so 0x0000F8 from a
        // 5-bit channel still matches 0x0000FF.
        return (pixel(host, 120, 40) & 0xF0F0F0) == (rgb & 0xF0F0F0);
    }

    /** Green of the bottom half for the test ROM's save counter n. */
    static boolean bottomShowsCounter(GameHost host, int n) {
        // For n = 1: 4 << 1 = 8, and 8 expands to (8 << 2) | (8 >> 4) = 32. At n = 8, 32 & 0x1F is
        // 0, so the colour wraps every eight counts.
        int g6 = ((n * 4) & 0x1F) << 1; // RGB565 green from mGBA, expanded to 8 bits by the bridge
        int c = pixel(host, 120, 120);
        return Math.abs(((c >> 8) & 0xFF) - ((g6 << 2) | (g6 >> 4))) <= 4 && (c & 0xFF00FF) == 0;
    }
}
