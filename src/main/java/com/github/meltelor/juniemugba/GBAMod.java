/*
 * Entry point of the mod: its constructor attaches the item, block, block-item, block-entity and
 * creative-tab deferred registers to the mod event bus, registers this instance on the Forge bus,
 * sets up packets and tries to load the native library. On the client only, setup creates a ROMs
 * folder whose path is kept in a static field that the discovery methods read, so on a server or
 * before client setup they return an empty list. The nested ForgeEvents class reacts to
 * server-wide events: command registration, per-tick upload cleanup in SaveManager, SaveManager
 * initialisation at server start, link-cable shutdown at server stop, and cartridge loot
 * injection.
 */
package com.github.meltelor.juniemugba;

import com.github.meltelor.juniemugba.block.ModBlockEntities;
import com.github.meltelor.juniemugba.block.ModBlocks;
import com.github.meltelor.juniemugba.emulator.NativeLibLoader;
import com.github.meltelor.juniemugba.items.ModItems;
import com.github.meltelor.juniemugba.network.LinkCableManager;
import com.github.meltelor.juniemugba.network.ModCommands;
import com.github.meltelor.juniemugba.network.ModPackets;
import com.github.meltelor.juniemugba.network.SaveManager;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.functions.SetItemCountFunction;
import net.minecraft.world.level.storage.loot.providers.number.UniformGenerator;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

@Mod(GBAMod.MOD_ID)
public class GBAMod {
    public static final String MOD_ID = "juniemugba";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Set only by setupRomsDir on the client; it stays null otherwise, and getRomsDir passes that
     * null through to callers.
     */
    private static Path romsDir;

    public GBAMod() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        ModItems.ITEMS.register(modBus);
        ModBlocks.BLOCKS.register(modBus);
        // Block items live in their own item register, so that register needs its own registration
        // alongside ModItems.ITEMS.
        ModBlocks.ModItemsForBlocks.ITEMS.register(modBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modBus);
        ModCreativeTab.TABS.register(modBus);

        MinecraftForge.EVENT_BUS.register(this);
        ModPackets.register();

        // A missing or incompatible native library is logged instead of thrown, so the mod still
        // loads.
        try {
            NativeLibLoader.load();
            LOGGER.info("Native library loaded successfully");
        } catch (UnsatisfiedLinkError e) {
            LOGGER.error("Failed to load native library", e);
        }
        // Listeners for client-side events are attached only on the client distribution.
        if (isClient()) {
            modBus.addListener(this::onClientSetup);
            modBus.addListener(this::onRegisterRenderers);
        }
    }

    private void onClientSetup(FMLClientSetupEvent event) {
        setupRomsDir();
    }

    private void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
    }

    private void setupRomsDir() {
        // The relative name resolves against the JVM's current working directory.
        romsDir = Paths.get("roms").toAbsolutePath();
        // A creation failure is only logged; romsDir keeps the path, and discoverRoms then finds
        // it missing and returns an empty list.
        if (!Files.exists(romsDir)) {
            try {
                Files.createDirectories(romsDir);
                LOGGER.info("Created ROMs directory at {}", romsDir);
            } catch (IOException e) {
                LOGGER.error("Failed to create ROMs directory", e);
            }
        }
    }

    public static Path getRomsDir() {
        return romsDir;
    }

    public static List<Path> discoverRoms() {
        return discoverRoms(".gba", ".zip", ".gb", ".gbc");
    }

    /**
     * Lists the ROMs folder non-recursively and keeps entries whose whole path, lowercased, ends
     * with one of the extensions, so matching is case-insensitive: "/x/Roms/Game.GBA" becomes
     * "/x/roms/game.gba" and matches ".gba". Extensions must be passed in lower case to match. An
     * unset or missing folder, or an IOException from listing, yields an empty list.
     */
    public static List<Path> discoverRoms(String... extensions) {
        List<Path> roms = new ArrayList<>();
        if (romsDir == null || !Files.exists(romsDir)) return roms;
        try (Stream<Path> stream = Files.list(romsDir)) {
            stream.filter(p -> {
                String name = p.toString().toLowerCase();
                for (String ext : extensions) {
                    if (name.endsWith(ext)) return true;
                }
                return false;
            }).forEach(roms::add);
        } catch (IOException e) {
            LOGGER.error("Failed to discover ROMs", e);
        }
        return roms;
    }

    @Mod.EventBusSubscriber
    public static class ForgeEvents {
        @SubscribeEvent
        public static void onRegisterCommands(RegisterCommandsEvent event) {
            ModCommands.register(event.getDispatcher());
        }

        @SubscribeEvent
        public static void onServerTick(TickEvent.ServerTickEvent event) {
            // ServerTickEvent fires in both the START and END phases; checking END runs the
            // cleanup once per tick.
            if (event.phase == TickEvent.Phase.END) {
                SaveManager.getInstance().cleanupStaleUploads();
            }
        }

        @SubscribeEvent
        public static void onServerStarting(ServerStartingEvent event) {
            // SaveManager receives a directory path resolved by the running server, once per
            // server start.
            SaveManager.getInstance().init(event.getServer().m_129843_(LevelResource.f_78182_));
        }

        @SubscribeEvent
        public static void onServerStopping(ServerStoppingEvent event) {
            LinkCableManager.getInstance().shutdown();
        }

        @SubscribeEvent
        public static void onLootTableLoad(LootTableLoadEvent event) {
            String name = event.getName().toString();
            // Only these five vanilla chest tables gain the extra pool; every other table is left
            // unchanged.
            if (name.equals("minecraft:chests/simple_dungeon") ||
                name.equals("minecraft:chests/abandoned_mineshaft") ||
                name.equals("minecraft:chests/stronghold_crossing") ||
                name.equals("minecraft:chests/stronghold_corridor") ||
                name.equals("minecraft:chests/ruined_portal")) {
                // 0 to 1 rolls, each giving a single cartridge
                event.getTable().addPool(LootPool.m_79043_()
                    .m_165133_(UniformGenerator.m_165780_(0.0F, 1.0F))
                    .m_79076_(LootItem.m_79579_(ModItems.GBA_CARTRIDGE.get())
                        .m_79078_(SetItemCountFunction.m_165412_(UniformGenerator.m_165780_(1.0F, 1.0F))))
                    .m_79082_());
            }
        }
    }

    /**
     * Reports false when FMLEnvironment cannot be loaded, so callers treat that case as
     * not-client.
     */
    private static boolean isClient() {
        try {
            return Dist.CLIENT == FMLEnvironment.dist;
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }
}
