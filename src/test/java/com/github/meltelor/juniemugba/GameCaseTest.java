/*
 * Gives the player two cases, uses one, checks that only the .gba files are listed, and clicks the
 * beta row. It then checks the cartridge the server added and that exactly one case was used up.
 * Next it sends a pick for the empty off hand and expects no second cartridge. Finally it empties
 * roms/ and checks that the list shows the message and that a click leaves both counts unchanged.
 */
package com.github.meltelor.juniemugba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.meltelor.juniemugba.gui.GameCaseScreen;
import com.github.meltelor.juniemugba.items.GBACartridgeItem;
import com.github.meltelor.juniemugba.items.ModItems;
import com.github.meltelor.juniemugba.network.ModPackets;

import host.GameHost;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Job 3: a Game Case lists the ROMs of roms/ and trades itself for a cartridge of the picked one. */
class GameCaseTest {
    @Test
    void listsRomsAndGivesCartridgeForThePickedOne() throws Exception {
        GameHost host = TestGame.start(false, "alpha.gba", "beta.gba");
        // Written before the case is used, because the list is read when the screen opens.
        Files.writeString(TestGame.GAME_DIR.resolve("roms/readme.txt"), "not a ROM");
        // Two cases, so that one left in the hand after the trade shows exactly one was taken.
        host.give(new ItemStack(ModItems.GAME_CASE.get(), 2));
        host.useItem(InteractionHand.MAIN_HAND);
        assertTrue(host.current().screen() instanceof GameCaseScreen);
        host.render();
        assertTrue(host.screenText().containsAll(List.of("alpha.gba", "beta.gba")));
        assertFalse(host.screenText().contains("readme.txt"));

        // The row is looked up rather than assumed to be 1, because the test does not fix the
        // listing order.
        int betaRow = GBAMod.discoverRoms().stream().map(p -> p.getFileName().toString()).toList().indexOf("beta.gba");
        // x 213 lies inside the row band, and y aims at the middle of the row: for row 1 that is
        // 40 + 12 + 6 = 58.
        host.click(213, 40 + betaRow * 12 + 6);
        assertNull(host.current().screen());
        // The tick lets the server handle the select packet before the inventory is read.
        host.tick();
        ItemStack cartridge = host.current().serverPlayer.m_150109_().m_8020_(host.slotOf(ModItems.GBA_CARTRIDGE.get()));
        assertEquals("beta.gba", GBACartridgeItem.getRomFileName(cartridge));
        assertNotNull(GBACartridgeItem.getCartridgeUUID(cartridge));
        assertEquals(1, host.current().player.m_21120_(InteractionHand.MAIN_HAND).m_41613_());

        // A pick for a hand that holds no case gives nothing
        ModPackets.CHANNEL.sendToServer(new ModPackets.GameCaseRomSelectPacket("beta.gba", InteractionHand.OFF_HAND));
        host.tick();
        // Still exactly one cartridge, so the off-hand pick gave nothing.
        assertEquals(1, host.current().serverPlayer.m_150109_().f_35974_.stream().filter(s -> s.m_150930_(ModItems.GBA_CARTRIDGE.get())).count());

        // With no ROMs the list says so, and a click sends nothing
        TestGame.delete(TestGame.GAME_DIR.resolve("roms"));
        // The folder is recreated empty, so discovery finds a folder with no ROMs.
        Files.createDirectories(TestGame.GAME_DIR.resolve("roms"));
        host.useItem(InteractionHand.MAIN_HAND);
        host.render();
        assertTrue(host.screenText().contains("No ROMs found in roms/"));
        // y 46 falls in the band of row 0, which does not exist when the list is empty.
        host.click(213, 46);
        host.tick();
        // Neither the case count nor the cartridge count moved, so no pick reached the server.
        assertEquals(1, host.current().player.m_21120_(InteractionHand.MAIN_HAND).m_41613_());
        assertEquals(1, host.current().serverPlayer.m_150109_().f_35974_.stream().filter(s -> s.m_150930_(ModItems.GBA_CARTRIDGE.get())).count());
        host.stop();
    }
}
