// The stand-in host's start: loads the mod as Forge would and runs Minecraft's client and server in
// one JVM, with the calls that tests and the start make as players (use, click, keys, commands).
package host;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import com.github.meltelor.juniemugba.GBAMod;
import com.github.meltelor.juniemugba.items.GBACartridgeItem;
import com.github.meltelor.juniemugba.items.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GameHost implements SimpleChannel.Transport {
    private static final Logger LOGGER = LoggerFactory.getLogger(GameHost.class);
    /** The vanilla chest loot tables whose loading the host posts. */
    public static final List<String> CHEST_TABLES = List.of(
            "abandoned_mineshaft", "ancient_city", "bastion_treasure", "buried_treasure", "desert_pyramid",
            "end_city_treasure", "igloo_chest", "jungle_temple", "nether_bridge", "pillager_outpost",
            "ruined_portal", "shipwreck_treasure", "simple_dungeon", "spawn_bonus_chest", "stronghold_corridor",
            "stronghold_crossing", "stronghold_library", "woodland_mansion");
    private static Object mod;

    /** One person: the server's player and that player's own client. */
    public static class Person {
        public final ServerPlayer serverPlayer;
        public final Minecraft client;
        public final LocalPlayer player;
        final ConcurrentLinkedQueue<Runnable> inbox = new ConcurrentLinkedQueue<>();
        /** Every packet this person's client received, decoded, in order. */
        public final List<Object> received = new java.util.concurrent.CopyOnWriteArrayList<>();
        BufferedImage frame = new BufferedImage(Minecraft.GUI_WIDTH * 2, Minecraft.GUI_HEIGHT * 2, BufferedImage.TYPE_INT_ARGB);
        List<String> text = List.of();
        int mouseX, mouseY;

        Person(ServerPlayer serverPlayer, Minecraft client) {
            this.serverPlayer = serverPlayer;
            this.client = client;
            this.player = new LocalPlayer(serverPlayer);
            client.f_91074_ = player;
        }

        public Screen screen() { return client.f_91080_; }
    }

    public final File gameDir;
    public final MinecraftServer server;
    public final boolean remote;
    public final Map<String, LootTable> lootTables = new LinkedHashMap<>();
    private final List<Person> people = new ArrayList<>();
    private final ConcurrentLinkedQueue<Runnable> serverInbox = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<Runnable> mainTasks = new ConcurrentLinkedQueue<>();
    private final Thread mainThread = Thread.currentThread();
    private Person current;

    private GameHost(boolean remote, String playerName) {
        this.gameDir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        this.remote = remote;
        SimpleChannel.transport = this;
        loadMod();
        server = new MinecraftServer(gameDir.toPath().resolve("saves").resolve("world"));
        ServerLifecycleHooks.setCurrentServer(server);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        // The game posts this event once for each loot table it loads, carrying that table's
        // contents. Here it fires only for these chest tables and always with an empty table, so
        // the map holds just what the mod's handlers added.
        for (String table : CHEST_TABLES) {
            LootTable loot = new LootTable();
            MinecraftForge.EVENT_BUS.post(new LootTableLoadEvent(new ResourceLocation("minecraft", "chests/" + table), loot));
            lootTables.put("minecraft:chests/" + table, loot);
        }
        as(addPlayer(playerName));
    }

    /** Starts single player ("integrated" server), or as a client of a "remote" server (the same server in-process). */
    public static GameHost start(boolean remote) {
        return new GameHost(remote, "Steve");
    }

    /** Forge's part: find the mod by its mods.toml and @Mod class, construct it, register subscribers, fill the registries. */
    private static synchronized void loadMod() {
        if (mod != null) return;
        try {
            URL toml = GameHost.class.getClassLoader().getResource("META-INF/mods.toml");
            if (toml == null) throw new IllegalStateException("No META-INF/mods.toml on the classpath");
            String modId;
            try (InputStream in = toml.openStream()) {
                Matcher m = Pattern.compile("\\[\\[mods]]\\s*modId\\s*=\\s*\"([^\"]+)\"").matcher(new String(in.readAllBytes()));
                if (!m.find()) throw new IllegalStateException("No [[mods]] modId in " + toml);
                modId = m.group(1);
            }
            Path root = Paths.get(toml.toURI()).getParent().getParent();
            List<Class<?>> classes = new ArrayList<>();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    String name = root.relativize(p).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                    if (name.startsWith("host.") || name.startsWith("net.minecraft") || name.startsWith("com.mojang")) continue;
                    classes.add(Class.forName(name, false, GameHost.class.getClassLoader()));
                }
            }
            Class<?> modClass = classes.stream()
                    .filter(c -> c.isAnnotationPresent(Mod.class) && c.getAnnotation(Mod.class).value().equals(modId))
                    .findFirst().orElseThrow(() -> new IllegalStateException("No @Mod(\"" + modId + "\") class"));
            Minecraft.setInstance(new Minecraft(new File(System.getProperty("user.dir")).getAbsoluteFile(), null));
            mod = modClass.getConstructor().newInstance();
            IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
            for (Class<?> c : classes) {
                Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
                // Unlike Forge, this registers every subscriber class without checking its dist or
                // modid, so client-only subscribers load as well.
                if (sub != null) (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(c);
            }
            // Forge fires RegisterEvent for every registry; this host fires it for these four
            // only.
            for (var registry : List.of(ForgeRegistries.BLOCKS, ForgeRegistries.ITEMS, ForgeRegistries.BLOCK_ENTITY_TYPES, ForgeRegistries.CREATIVE_MODE_TABS)) {
                modBus.post(new RegisterEvent(registry));
            }
            modBus.post(new EntityRenderersEvent.RegisterRenderers());
            modBus.post(new FMLClientSetupEvent());
            LOGGER.info("Loaded mod {} ({})", modId, modClass.getName());
        } catch (Exception e) {
            throw new IllegalStateException("Failed to load the mod", e);
        }
    }

    /** A player joins: a ServerPlayer on the server and a client of its own. */
    public Person addPlayer(String name) {
        ServerPlayer sp = new ServerPlayer(server, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), name);
        server.m_6846_().m_11314_().add(sp);
        Person person = new Person(sp, new Minecraft(gameDir, remote ? null : server));
        people.add(person);
        return person;
    }

    public Person current() { return current; }

    /** Acts as this person from now on: Minecraft.getInstance() is that person's client. */
    public GameHost as(Person person) {
        current = person;
        Minecraft.setInstance(person.client);
        return this;
    }

    // ---- Transport: the in-process network ----

    @Override
    public ServerPlayer currentPlayer() { return current.serverPlayer; }

    @Override
    public void toServer(ServerPlayer sender, Runnable delivery) { serverInbox.add(delivery); }

    @Override
    public void toClient(ServerPlayer target, Runnable delivery) {
        for (Person p : people) if (p.serverPlayer == target) p.inbox.add(delivery);
    }

    @Override
    public CompletableFuture<Void> runOnMainThread(Runnable work) {
        if (Thread.currentThread() == mainThread) {
            work.run();
            return CompletableFuture.completedFuture(null);
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        mainTasks.add(() -> { work.run(); done.complete(null); });
        return done;
    }

    @Override
    public void received(Object message, NetworkDirection direction) {
        if (direction == NetworkDirection.PLAY_TO_CLIENT) current.received.add(message);
    }

    private static void drain(ConcurrentLinkedQueue<Runnable> queue) {
        for (int n = queue.size(); n > 0; n--) {
            Runnable r = queue.poll();
            if (r != null) r.run();
        }
    }

    // ---- Time ----

    /** One game tick: the server takes its packets and ticks, then each client takes its packets, ticks and renders its screen. */
    public void tick() {
        tickServer();
        tickClients();
    }

    public void tickServer() {
        drain(mainTasks);
        drain(serverInbox);
        server.m_5705_();
    }

    /** Each client takes its packets (those queued for it now, in that order), ticks its screen and renders it. */
    public void tickClients() {
        Person acting = current;
        for (Person p : people) {
            as(p);
            drain(p.inbox);
            Screen screen = p.screen();
            if (screen != null) {
                screen.m_86600_();
                // Unlike the game, which draws frames many times a second apart from its ticks, a
                // screen here renders only once per tick and only while it is open.
                render(p);
            }
        }
        as(acting);
        acting.client.updateSoundListener();
    }

    /** Ticks at 20 per second for this long. */
    public void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            tick();
            sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    /** Ticks at 20 per second until the condition holds; false when it did not within the time. */
    public boolean tickUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            tick();
            if (condition.getAsBoolean()) return true;
            sleep(50);
        }
        return condition.getAsBoolean();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- What a player does ----

    public void give(ItemStack stack) { current.serverPlayer.m_36356_(stack); }

    public void select(int hotbarSlot) { current.serverPlayer.m_150109_().f_35977_ = hotbarSlot; }

    public void sneak(boolean down) {
        current.player.m_20260_(down);
        current.serverPlayer.m_20260_(down);
    }

    /** Right-click with the item in the hand: the client's use first, then the server's, as the game does. */
    public void useItem(InteractionHand hand) {
        ItemStack stack = current.player.m_21120_(hand);
        if (stack.m_41619_()) return;
        stack.m_41720_().m_7203_(current.client.f_91073_, current.player, hand);
        ItemStack serverStack = current.serverPlayer.m_21120_(hand);
        if (serverStack.m_41619_()) return;
        // Unlike the game, no packet passes between the two sides and the server skips the
        // item-cooldown check; the server's stack is replaced only when use returns a different
        // stack object.
        InteractionResultHolder<ItemStack> result = serverStack.m_41720_().m_7203_(server.level, current.serverPlayer, hand);
        if (result.m_19095_() != serverStack) current.serverPlayer.m_21008_(hand, result.m_19095_());
    }

    /** Clicks the carried stack onto an inventory slot; returns what is carried afterwards. */
    public ItemStack clickSlot(int slotIndex, ItemStack carried, ClickAction action) {
        ItemStack[] carriedNow = {carried};
        Slot slot = new Slot(current.serverPlayer.m_150109_(), slotIndex);
        ItemStack inSlot = slot.m_7993_();
        SlotAccess access = new SlotAccess() {
            public ItemStack m_142196_() { return carriedNow[0]; }
            public boolean m_142104_(ItemStack stack) { carriedNow[0] = stack; return true; }
        };
        if (inSlot.m_41619_() || !inSlot.m_41720_().m_142305_(inSlot, carried, slot, action, current.serverPlayer, access)) {
            // When no item override takes the click, the two stacks are always swapped, where the
            // game would place a single item on a secondary click or merge equal stackable items.
            slot.m_5852_(carried);
            carriedNow[0] = inSlot;
        }
        return carriedNow[0];
    }

    public List<String> tooltip(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        stack.m_41720_().m_7373_(stack, current.client.f_91073_, lines, TooltipFlag.NORMAL);
        return lines.stream().map(Component::getString).toList();
    }

    public int command(String command) throws Exception {
        return server.m_129892_().m_82094_().execute(command, new CommandSourceStack(current.serverPlayer));
    }

    /**
     * Scan code and modifiers are always 0 here, so a screen that checks them sees no Shift or
     * Ctrl.
     */
    public boolean pressKey(int key) { return current.screen().m_7933_(key, 0, 0); }
    public boolean releaseKey(int key) { return current.screen().m_7920_(key, 0, 0); }

    public void type(String text) {
        for (char c : text.toCharArray()) current.screen().m_5534_(c, 0);
    }

    public boolean click(int x, int y) {
        current.mouseX = x;
        current.mouseY = y;
        return current.screen().m_6375_(x, y, 0);
    }

    /** Draws the acting person's screen, as the game's render does each frame. */
    public BufferedImage render() {
        render(current);
        return current.frame;
    }

    private void render(Person p) {
        BufferedImage img = new BufferedImage(Minecraft.GUI_WIDTH * 2, Minecraft.GUI_HEIGHT * 2, BufferedImage.TYPE_INT_ARGB);
        // Draws only the open screen at a fixed GUI scale of 2 with partial tick 0, where the game
        // draws the world behind the screen and takes its scale from the window.
        GuiGraphics graphics = new GuiGraphics(p.client.m_91097_(), p.client.font, img, 2);
        if (p.screen() != null) p.screen().m_88315_(graphics, p.mouseX, p.mouseY, 0f);
        p.frame = img;
        p.text = graphics.drawnText;
    }

    /** The strings the acting person's screen drew the last time it rendered. */
    public List<String> screenText() { return current.text; }

    /** Reverses the order of the packets now waiting for this person's client, as a network may reorder them. */
    public void reorderInbox(Person p) {
        List<Runnable> waiting = new ArrayList<>(p.inbox);
        p.inbox.clear();
        java.util.Collections.reverse(waiting);
        p.inbox.addAll(waiting);
    }

    public void screenshot(Path png) throws IOException {
        Files.createDirectories(png.toAbsolutePath().getParent());
        ImageIO.write(render(), "png", png.toFile());
    }

    public void stop() {
        for (Person p : people) {
            as(p);
            p.client.m_91152_(null);
        }
        drain(serverInbox);
        // Unlike a server stop in the game, the world is not saved and no stopped event is posted;
        // only the stopping event fires.
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
        LOGGER.info("Server stopped");
    }

    // ---- The mod's own steps, as a player takes them ----

    /** Takes a Game Case and picks this ROM in its list; returns the cartridge the server gave. */
    public ItemStack takeCartridge(String romFileName) {
        give(new ItemStack(ModItems.GAME_CASE.get()));
        select(slotOf(ModItems.GAME_CASE.get()));
        useItem(InteractionHand.MAIN_HAND);
        List<Path> roms = GBAMod.discoverRoms();
        for (int i = 0; i < roms.size(); i++) {
            if (roms.get(i).getFileName().toString().equals(romFileName)) click(Minecraft.GUI_WIDTH / 2, 40 + i * 12 + 6);
        }
        tick();
        int slot = slotOf(ModItems.GBA_CARTRIDGE.get());
        return slot < 0 ? ItemStack.f_41583_ : current.serverPlayer.m_150109_().m_8020_(slot);
    }

    /** Right-clicks the cartridge onto a GBA System in the inventory and selects the system. */
    public void insertCartridge(ItemStack cartridge, int systemSlot) {
        var inventory = current.serverPlayer.m_150109_();
        inventory.f_35974_.replaceAll(s -> s == cartridge ? ItemStack.f_41583_ : s);
        clickSlot(systemSlot, cartridge, ClickAction.SECONDARY);
        select(systemSlot);
    }

    public int slotOf(net.minecraft.world.item.Item item) {
        List<ItemStack> items = current.serverPlayer.m_150109_().f_35974_;
        for (int i = 0; i < items.size(); i++) if (items.get(i).m_150930_(item)) return i;
        return -1;
    }

    public static void main(String[] args) throws Exception {
        GameHost host = start(false);
        System.out.println("Items:");
        ForgeRegistries.ITEMS.getEntries().forEach((id, item) -> System.out.println("  " + id));
        System.out.println("Creative tabs:");
        ForgeRegistries.CREATIVE_MODE_TABS.getEntries().forEach((id, tab) ->
                System.out.println("  " + id + " \"" + tab.m_40786_().getString() + "\": " + tab.m_261235_()));
        System.out.println("Channels:");
        net.minecraftforge.network.NetworkRegistry.channels().forEach((id, ch) ->
                System.out.println("  " + id + ": " + ch.messageTypes().size() + " packets"));
        System.out.println("Commands: " + host.server.m_129892_().m_82094_().getCommandNames());
        host.lootTables.forEach((name, table) -> {
            if (!table.getPools().isEmpty()) System.out.println("Loot: " + name + " +" + table.getPools().size() + " pool");
        });
        List<Path> roms = GBAMod.discoverRoms();
        if (roms.isEmpty()) {
            System.out.println("No ROM in " + GBAMod.getRomsDir() + ": put one there to play a session");
        } else {
            String rom = roms.get(0).getFileName().toString();
            ItemStack cartridge = host.takeCartridge(rom);
            UUID uuid = GBACartridgeItem.getCartridgeUUID(cartridge);
            System.out.println("Game Case gave a cartridge for " + rom + " (" + uuid + ")");
            host.give(new ItemStack(ModItems.GBA_SYSTEM.get()));
            host.insertCartridge(cartridge, host.slotOf(ModItems.GBA_SYSTEM.get()));
            System.out.println("GBA System: " + host.tooltip(host.current.player.m_21120_(InteractionHand.MAIN_HAND)));
            host.useItem(InteractionHand.MAIN_HAND);
            System.out.println("Screen: " + host.current.screen().getClass().getSimpleName());
            host.runFor(1000);
            host.pressKey(GLFW.GLFW_KEY_Z);
            host.runFor(500);
            Path png = host.gameDir.toPath().resolve("screenshot.png");
            host.screenshot(png);
            System.out.println("Screen saved to " + png);
            host.releaseKey(GLFW.GLFW_KEY_Z);
            host.runFor(200);
            host.click(45, 26); // the power button, at the overlay's top-left corner
            host.tick();
            Path save = host.server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_)
                    .resolve("GBAsaves").resolve(uuid.toString()).resolve("save.sav");
            System.out.println("Powered off; save: " + save + (Files.exists(save) ? " (" + Files.size(save) + " bytes)" : " (missing)"));
        }
        host.runFor(500);
        host.stop();
        System.exit(0);
    }
}
