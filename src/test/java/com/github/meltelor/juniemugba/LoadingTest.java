/*
 * Starts one host, shared by both tests, after deleting roms/. The first test checks what loading
 * registers: the three items, the creative tab's title and item order, the number of message types
 * on the main channel, the accept and reject commands, and that roms/ exists again. The second
 * walks every loaded chest loot table and expects exactly one cartridge pool in the five named
 * tables and no pools anywhere else.
 */
package com.github.meltelor.juniemugba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.meltelor.juniemugba.items.ModItems;

import host.GameHost;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 1 and 2: the host loads the mod; the cartridge pool joins the five chest tables only. */
class LoadingTest {
    static GameHost host;

    @BeforeAll
    static void start() throws Exception {
        // Deleting roms/ before startup means the later isDirectory check shows that loading
        // creates the folder.
        TestGame.delete(TestGame.GAME_DIR.resolve("roms"));
        host = GameHost.start(false);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void loadsItemsTabChannelCommandsAndRomsFolder() {
        for (String id : List.of("gba_system", "gba_cartridge", "game_case")) {
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(GBAMod.MOD_ID, id));
            assertTrue(item != null, id);
        }
        var tab = ForgeRegistries.CREATIVE_MODE_TABS.getValue(new ResourceLocation(GBAMod.MOD_ID, "gba_tab"));
        assertEquals("Game Boy Advance", tab.m_40786_().getString());
        // The tab must hold exactly these three items in this order.
        assertEquals(List.of(ModItems.GBA_SYSTEM.get(), ModItems.GBA_CARTRIDGE.get(), ModItems.GAME_CASE.get()),
                tab.m_261235_().stream().map(ItemStack::m_41720_).toList());
        // The channel must have exactly 22 message types, so adding or removing a packet changes
        // this count.
        assertEquals(22, NetworkRegistry.channels().get(new ResourceLocation(GBAMod.MOD_ID, "main")).messageTypes().size());
        assertTrue(host.server.m_129892_().m_82094_().getCommandNames().containsAll(List.of("accept", "reject")));
        assertTrue(Files.isDirectory(TestGame.GAME_DIR.resolve("roms")));
    }

    @Test
    void cartridgePoolJoinsTheFiveChestTablesOnly() {
        List<String> named = List.of("simple_dungeon", "abandoned_mineshaft", "stronghold_crossing", "stronghold_corridor", "ruined_portal");
        host.lootTables.forEach((name, table) -> {
            // Strips the "minecraft:chests/" prefix so the name can be compared with the short
            // names above.
            boolean expected = named.contains(name.substring("minecraft:chests/".length()));
            // The listed tables get exactly one pool and every other table none, so the count is
            // also the check that no other table was touched.
            assertEquals(expected ? 1 : 0, table.getPools().size(), name);
            if (!expected) return;
            LootPool pool = table.getPools().get(0);
            // Rolls from 0 to 1, so a chest gives at most one roll of this pool.
            assertEquals(0f, pool.rolls.min);
            assertEquals(1f, pool.rolls.max);
            LootItem entry = pool.entries.get(0);
            assertEquals(ModItems.GBA_CARTRIDGE.get(), entry.item);
            // The first function of the entry caps the count at 1.
            assertEquals(1f, entry.functions.get(0).count.max);
        });
    }
}
