/*
 * Runs a GBA game through a libretro emulator inside a screen and keeps that emulator alive across
 * screen reopenings through the static activeEmulators map. startEmulator picks a save file
 * location: a temp folder when isRemote is true, otherwise a per-cartridge folder under the world
 * directory. It may then wait in LOADING_SAVE for bytes from the server before launchEmulator
 * starts or resumes the emulator. In PLAYING, each m_86600_ call polls the gamepad, pushes the
 * pressed-button set, copies the emulator frame into a DynamicTexture through the NativeImage
 * pixel pointer and pumps netplay packets, and m_88315_ draws the overlay with that texture in its
 * cut-out. Static maps keyed by cartridge UUID let the packet handlers (receiveSaveData,
 * onUploadConfirmed, pushNetplayData) reach the open screen. Power-off uploads save RAM in 8 KB
 * chunks before doKill stops the emulator, while m_7379_ only pauses it.
 */
package com.github.meltelor.juniemugba.gui;

import com.github.meltelor.juniemugba.GBAMod;
import com.github.meltelor.juniemugba.emulator.LibretroEmulator;
import com.github.meltelor.juniemugba.network.ModPackets;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.LevelResource;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWGamepadState;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Screen that runs a libretro GBA emulator for a cartridge and draws it inside an overlay.
 *
 * STATE MACHINE:
 *   LOADING_SAVE -> PLAYING
 *   LOADING_SAVE -> ERROR
 *   PLAYING      -> CONTROLLER_SETUP
 *   PLAYING      -> SAVING (power off while connected to a remote server)
 *   SAVING       -> PLAYING (upload timed out)
 *   PLAYING      -> ERROR (emulator died)
 *   ERROR        -> (esc closes screen)
 */
public class GBAScreen extends Screen {

    /**
     * Size of the texture and of every pixel buffer below; convertXRGBtoRGBA and clearTexture
     * assume exactly 240x160 pixels at 4 bytes each.
     */
    private static final int GBA_WIDTH = 240;
    private static final int GBA_HEIGHT = 160;
    /**
     * Row pitch of the emulator video buffer, counted in pixels: convertXRGBtoRGBA multiplies by
     * 4, so each source row spans 2560 bytes, of which only the first 960 are read.
     */
    private static final int FB_STRIDE = 640;

    // Overlay texture
    private static final ResourceLocation OVERLAY = new ResourceLocation(GBAMod.MOD_ID, "textures/gui/gba_overlay.png");
    /**
     * Defaults kept until detectOverlayScreen reads the real image size; the fallback layout in
     * renderEmulator scales against whatever these hold.
     */
    private static int OVERLAY_W = 1280;
    private static int OVERLAY_H = 720;
    /**
     * Cut-out bounds in image pixels, meaningful only once overlayScreenDetected is true.
     */
    private static int OVERLAY_SCREEN_X, OVERLAY_SCREEN_Y, OVERLAY_SCREEN_W, OVERLAY_SCREEN_H;

    /**
     * Stays false if the image is missing, fails to decode or has no transparent region, so each
     * new screen's constructor runs the scan again.
     */
    private static boolean overlayScreenDetected = false;

    // Finds the bounding box of the transparent screen cut-out in the overlay image
    private static void detectOverlayScreen() {
        try {
            var resource = Minecraft.m_91087_().m_91098_().m_213713_(OVERLAY);
            // With no resource, detection stays off and renderEmulator uses its fixed fallback
            // layout.
            if (resource.isEmpty()) return;
            NativeImage img;
            // The stream is closed by try-with-resources right after decoding; the image itself is
            // closed further down.
            try (var in = resource.get().m_215507_()) { img = NativeImage.m_85058_(in); }
            OVERLAY_W = img.m_84982_();
            OVERLAY_H = img.m_85084_();
            // Minimums start at the image size and maximums at 0, so the first qualifying pixel
            // sets all four bounds.
            int minX = OVERLAY_W, maxX = 0, minY = OVERLAY_H, maxY = 0;
            for (int y = 0; y < OVERLAY_H; y++) {
                for (int x = 0; x < OVERLAY_W; x++) {
                    // The top byte is alpha in both ARGB and the ABGR layout NativeImage uses, so
                    // the channel order doesn't matter here.
                    int alpha = (img.m_84985_(x, y) >> 24) & 0xFF;
                    // Any pixel under 200 counts, so soft semi-transparent edges around the
                    // cut-out widen the box too.
                    if (alpha < 200) {
                        if (x < minX) minX = x;
                        if (x > maxX) maxX = x;
                        if (y < minY) minY = y;
                        if (y > maxY) maxY = y;
                    }
                }
            }
            img.close();
            // Strict comparisons reject an image with no qualifying pixel: for example, minX stays
            // at OVERLAY_W and maxX at 0, so the test fails and the fields keep their old values.
            if (minX < maxX && minY < maxY) {
                OVERLAY_SCREEN_X = minX;
                OVERLAY_SCREEN_Y = minY;
                // Width and height are max minus min, so a cut-out covering x=100..339 gives 239;
                // renderEmulator divides the framebuffer size by these.
                OVERLAY_SCREEN_W = maxX - minX;
                OVERLAY_SCREEN_H = maxY - minY;
                overlayScreenDetected = true;
                GBAMod.LOGGER.info("[Overlay] detected screen area: x={} y={} w={} h={} (image {}x{})",
                        OVERLAY_SCREEN_X, OVERLAY_SCREEN_Y, OVERLAY_SCREEN_W, OVERLAY_SCREEN_H,
                        OVERLAY_W, OVERLAY_H);
            }
        } catch (Exception e) {
            // Any failure only logs; the screen still works with the fallback layout.
            GBAMod.LOGGER.error("[Overlay] failed to detect screen area", e);
        }
    }
    // Per-cartridge emulators, save data received from the server, upload callbacks and open screens
    private static final Map<UUID, LibretroEmulator> activeEmulators = new HashMap<>();
    /**
     * Filled by receiveSaveData, possibly before any screen exists, and drained by startEmulator
     * or by the LOADING_SAVE branch of m_86600_.
     */
    private static final Map<UUID, byte[]> pendingSaves = new ConcurrentHashMap<>();
    /**
     * One-shot callbacks: removed on the first confirmation, or dropped when the upload times out.
     */
    private static final Map<UUID, Consumer<Boolean>> pendingUploadCallbacks = new ConcurrentHashMap<>();
    /**
     * At most one screen per cartridge; a later constructor for the same UUID replaces the earlier
     * entry.
     */
    private static final Map<UUID, GBAScreen> activeScreens = new ConcurrentHashMap<>();
    /**
     * Example: a 20000-byte save splits into (20000 + 8191) / 8192 = 3 chunks of 8192, 8192 and
     * 3616 bytes.
     */
    private static final int CHUNK_SIZE = 8192; // 8KB chunks
    /**
     * Both branches store an entry, so even an empty payload ends the LOADING_SAVE wait;
     * launchEmulator then skips setSaveRAM because the length is 0. If the empty entry lands
     * before startEmulator runs, startEmulator consumes it and asks the server again.
     */
    public static void receiveSaveData(UUID cartridgeUuid, byte[] data) {
        GBAMod.LOGGER.info("receiveSaveData called for {} ({} bytes)", cartridgeUuid, data.length);
        if (data.length > 0) {
            pendingSaves.put(cartridgeUuid, data);
            GBAMod.LOGGER.info("Put save data in pendingSaves for {}", cartridgeUuid);
        } else {
            // Empty save data means no save exists - put empty marker
            pendingSaves.put(cartridgeUuid, new byte[0]);
            GBAMod.LOGGER.info("Put empty save data in pendingSaves for {}", cartridgeUuid);
        }
    }

    public static void onUploadConfirmed(UUID cartridgeUuid, boolean success) {
        // Removing before invoking means each callback runs at most once; a confirmation arriving
        // after a timeout finds nothing and does nothing.
        Consumer<Boolean> cb = pendingUploadCallbacks.remove(cartridgeUuid);
        // The callback set by startChunkedUpload ignores the flag and runs its onDone whether the
        // server reports success or not.
        if (cb != null) cb.accept(success);
    }

    /**
     * Returns null when no screen for that cartridge is registered.
     */
    public static GBAScreen getScreenForCartridge(UUID cartridgeUuid) {
        return activeScreens.get(cartridgeUuid);
    }

    /**
     * Dropped when no screen is open or its emulator hasn't started; otherwise ordered by
     * processReceivedPacket. The timestamp holds off the empty keepalive packet in m_86600_ for
     * the next 500 ms.
     */
    public static void pushNetplayData(UUID cartridgeUuid, byte[] data, int sequence) {
        GBAScreen screen = activeScreens.get(cartridgeUuid);
        if (screen != null && screen.emulator != null) {
            screen.processReceivedPacket(data, sequence);
            screen.lastNetplayPacketTime = System.currentTimeMillis();
        }
    }

    /**
     * An exact linkId match returns at once. Otherwise the first screen visited adopts the id, and
     * ConcurrentHashMap iteration order is not insertion order, so with several open screens any
     * one of them may be picked.
     */
    public static GBAScreen getScreenForRelay(UUID linkId) {
        GBAScreen found = null;
        for (GBAScreen screen : activeScreens.values()) {
            if (screen.linkId != null && screen.linkId.equals(linkId)) {
                return screen;
            }
            // Remembers only the first screen iterated, as the fallback in case no screen's linkId
            // matches.
            if (found == null) found = screen;
        }
        if (found != null) {
            GBAMod.LOGGER.info("[Relay] getScreenForRelay: using first screen {} for linkId={}", found.cartridgeUuid, linkId);
            // Storing the id makes later lookups for this link match directly instead of falling
            // back.
            found.linkId = linkId;
            return found;
        }
        GBAMod.LOGGER.info("[Relay] getScreenForRelay: activeScreens={}", activeScreens.keySet());
        return null;
    }

    /**
     * The state decides which render method m_88315_ calls and which branches of m_86600_, m_7933_
     * and m_6375_ act.
     */
    private enum State { LOADING_SAVE, CONTROLLER_SETUP, PLAYING, SAVING, ERROR, NETPLAY_START }

    // ==================== STATE ====================
    private State state = State.ERROR;
    /**
     * Split on newlines by renderError; when null, only the header and the close hint are drawn.
     */
    private String errorMessage = null;
    private final UUID cartridgeUuid;
    private final String romFileName;
    /**
     * Set by the constructor, setLinkId, setLinkRole or getScreenForRelay; when non-null at close,
     * a LinkDisconnectPacket is sent.
     */
    private UUID linkId;
    /**
     * Null until setLinkRole assigns a role.
     */
    private Boolean isMaster = null;
    /**
     * Set once in startEmulator; decides where the save file lives and whether power-off uploads
     * the save RAM first.
     */
    private boolean isRemote;
    private Path saveFilePath;
    /**
     * Applied only to a freshly started emulator and then cleared; a resumed emulator keeps its
     * own save RAM.
     */
    private byte[] pendingSaveData;

    // Rendering
    private DynamicTexture texture;
    private ResourceLocation textureLocation;
    /**
     * Pixel store of texture; frames are written into its native memory through
     * nativeImagePixelsField instead of per-pixel calls.
     */
    private NativeImage nativeImage;
    /**
     * Reset to 0 by launchEmulator and incremented only when a video buffer is actually copied.
     */
    private int frameCount;

    // Controller state
    private int keyMask; // bit set = button released, 10 valid buttons
    /**
     * 0 means no rebind is in progress; otherwise one of GBA_BUTTON_MASKS waiting for the next key
     * or controller button.
     */
    private int listeningGbaMask = 0;
    /**
     * GLFW joystick id; 0 until the player clicks another entry in controller setup.
     */
    private int selectedControllerJid = 0;
    /**
     * Last seen state per button, so pollGamepad changes keyMask only on edges; 15 is the GLFW
     * gamepad button count. It is replaced when the controller changes.
     */
    private boolean[] prevGamepadButtons = new boolean[15];
    /**
     * Directions the stick held at the previous poll; pollGamepad diffs against it.
     */
    private int prevStickMask;

    // Overlay state
    private boolean showOverlay = false;
    /**
     * State restored when ESC leaves CONTROLLER_SETUP; openControllerSetup records it.
     */
    private State prevState;

    // Click bounds of the listed controllers (computed during layout, used in mouse click handling)
    private final List<int[]> controllerEntryBounds = new ArrayList<>();

    // Chunked upload state
    private List<byte[]> uploadChunks;
    private int uploadChunkIndex;
    /**
     * Marks each chunk's first send; the rotating retry never touches it.
     */
    private boolean[] uploadChunkSent;
    /**
     * Start of the upload, used for the 30 s timeout and to pick the chunk for rotating retries.
     */
    private long uploadStartTime;
    /**
     * Starts at 0 so the first SAVING tick always passes the 100 ms check and sends at once.
     */
    private long lastChunkSendTime;
    private static final int UPLOAD_RETRY_INTERVAL_MS = 100; // Send interval of 100ms
    private static final int UPLOAD_TIMEOUT_MS = 30000; // 30 second timeout

    // Emulator process
    private LibretroEmulator emulator;

    // Key mapping: GLFW key code -> GBA button mask
    private final Map<Integer, Integer> keyMapping = new HashMap<>();
    /**
     * GLFW gamepad button index to GBA mask, read by pollGamepad and rewritten by
     * captureControllerRemap.
     */
    private final Map<Integer, Integer> controllerMapping = new HashMap<>();

    // Link/Netplay UI
    private EditBox netplayHostNameInput;

    // Link state

    private volatile boolean relayConnected;
    /**
     * Null shows "Netplay: waiting..." in renderLinkUI; onNetplayStart fills it and
     * disconnectRelay clears it.
     */
    private String netplayPeerName;
    /**
     * Updated on every received packet and every synthetic empty packet; compared against a 500 ms
     * gap in m_86600_.
     */
    private long lastNetplayPacketTime;
    // Sequence numbers for packet ordering
    private int sendSequence = 0;
    /**
     * Next sequence number the emulator may consume; anything higher waits in packetBuffer.
     */
    private int expectedRecvSequence = 0;
    /**
     * Packets that arrived ahead of expectedRecvSequence, keyed by sequence number.
     */
    private final Map<Integer, byte[]> packetBuffer = new ConcurrentHashMap<>();

    /**
     * Registers itself in activeScreens before m_7856_ runs, so save and netplay packets can reach
     * the screen while it is still loading.
     */
    public GBAScreen(UUID cartridgeUuid, String romFileName, UUID linkId) {
        super(Component.m_237113_("Game Boy Advance"));
        this.cartridgeUuid = cartridgeUuid;
        this.romFileName = romFileName;
        this.linkId = linkId;
        // Defaults are installed first, and the loadMappings call at the end lets a stored file
        // replace them.
        initDefaultMappings();
        activeScreens.put(cartridgeUuid, this);
        // Each constructor retries the overlay scan until one succeeds.
        if (!overlayScreenDetected) detectOverlayScreen();
    }

    public GBAScreen(UUID cartridgeUuid, String romFileName) {
        this(cartridgeUuid, romFileName, null);
    }

    /**
     * Masks use the GBA_BUTTON_MASKS layout; both shift keys map to Select, and the arrow keys and
     * WASD both drive the D-pad.
     */
    private void initDefaultMappings() {
        // WASD + Z/X/Enter/Shift
        keyMapping.put(GLFW.GLFW_KEY_Z, 0x01);            // A
        keyMapping.put(GLFW.GLFW_KEY_X, 0x02);            // B
        keyMapping.put(GLFW.GLFW_KEY_ENTER, 0x08);        // Start
        keyMapping.put(GLFW.GLFW_KEY_LEFT_SHIFT, 0x04);   // Select
        keyMapping.put(GLFW.GLFW_KEY_RIGHT_SHIFT, 0x04);
        keyMapping.put(GLFW.GLFW_KEY_Q, 0x200);           // L
        keyMapping.put(GLFW.GLFW_KEY_E, 0x100);           // R
        keyMapping.put(GLFW.GLFW_KEY_UP, 0x40);           // Up
        keyMapping.put(GLFW.GLFW_KEY_DOWN, 0x80);         // Down
        keyMapping.put(GLFW.GLFW_KEY_LEFT, 0x20);         // Left
        keyMapping.put(GLFW.GLFW_KEY_RIGHT, 0x10);        // Right
        keyMapping.put(GLFW.GLFW_KEY_W, 0x40);
        keyMapping.put(GLFW.GLFW_KEY_S, 0x80);
        keyMapping.put(GLFW.GLFW_KEY_A, 0x20);
        keyMapping.put(GLFW.GLFW_KEY_D, 0x10);
        // Controller defaults
        controllerMapping.put(GLFW.GLFW_GAMEPAD_BUTTON_A, 0x01);  // A
        controllerMapping.put(GLFW.GLFW_GAMEPAD_BUTTON_B, 0x02);  // B
        controllerMapping.put(GLFW.GLFW_GAMEPAD_BUTTON_X, 0x08);  // Start
        controllerMapping.put(GLFW.GLFW_GAMEPAD_BUTTON_Y, 0x04);  // Select
        controllerMapping.put(GLFW.GLFW_GAMEPAD_BUTTON_LEFT_BUMPER, 0x200); // L
        controllerMapping.put(GLFW.GLFW_GAMEPAD_BUTTON_RIGHT_BUMPER, 0x100); // R
        controllerMapping.put(GLFW.GLFW_GAMEPAD_BUTTON_DPAD_UP, 0x40); // Up
        controllerMapping.put(GLFW.GLFW_GAMEPAD_BUTTON_DPAD_DOWN, 0x80); // Down
        controllerMapping.put(GLFW.GLFW_GAMEPAD_BUTTON_DPAD_LEFT, 0x20); // Left
        controllerMapping.put(GLFW.GLFW_GAMEPAD_BUTTON_DPAD_RIGHT, 0x10); // Right
        // Runs last so the saved file overrides the defaults; a section present in the file
        // replaces that whole map, not single entries.
        loadMappings();
    }

    /**
     * Each call to m_7856_ builds a new texture and goes through startEmulator; if a cached
     * emulator is still running, it is resumed rather than started again.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        startEmulator();
    }

    /**
     * Local play starts the emulator at once; with isRemote, it first needs save bytes, either
     * already in pendingSaves or requested from the server. Any exception ends in ERROR with the
     * message shown on screen.
     */
    private void startEmulator() {
        try {
            isRemote = Minecraft.m_91087_().m_91403_() != null && !Minecraft.m_91087_().m_91090_();
            // Allocate texture and get access to pixel data
            texture = new DynamicTexture(GBA_WIDTH, GBA_HEIGHT, false);
            textureLocation = new ResourceLocation(GBAMod.MOD_ID, "gba_framebuffer");
            Minecraft.m_91087_().m_91097_().m_118495_(textureLocation, texture);
            nativeImage = texture.m_117991_();
            // Clear texture to a dark background
            clearTexture(0xFF1A1A2E);

            if (isRemote) {
                // Remote saves go to a scratch file per cartridge UUID; the server copy is
                // authoritative and reaches the emulator through setSaveRAM.
                saveFilePath = Minecraft.m_91087_().f_91069_.toPath()
                    .resolve("gba-temp-saves").resolve(cartridgeUuid.toString()).resolve("save.sav");
                Files.createDirectories(saveFilePath.getParent());

                // The save may have arrived before the screen opened; removing it consumes it, so
                // it is used once.
                byte[] pending = pendingSaves.remove(cartridgeUuid);
                // An empty marker counts as no data here, so the server is asked again and the
                // screen waits in LOADING_SAVE.
                if (pending != null && pending.length > 0) {
                    pendingSaveData = pending;
                    GBAMod.LOGGER.info("Save data for {} ready from pending ({})", cartridgeUuid, pending.length);
                    launchEmulator();
                } else {
                    ModPackets.CHANNEL.sendToServer(new ModPackets.SaveRequestPacket(cartridgeUuid));
                    GBAMod.LOGGER.info("Requested save from server for {}", cartridgeUuid);
                    // m_86600_ polls pendingSaves while in this state and calls launchEmulator
                    // once data appears.
                    state = State.LOADING_SAVE;
                }
            } else {
                Path worldDir = getWorldSaveDir();
                // Local saves live in GBAsaves/<cartridge UUID>/save.sav under the directory from
                // getWorldSaveDir.
                Path saveDir = worldDir.resolve("GBAsaves").resolve(cartridgeUuid.toString());
                Files.createDirectories(saveDir);
                saveFilePath = saveDir.resolve("save.sav");
                // An empty file is created so the emulator always gets an existing save path on
                // the first run.
                if (!Files.exists(saveFilePath)) Files.createFile(saveFilePath);
                launchEmulator();
            }
        } catch (Exception e) {
            errorMessage = "Failed to start emulator: " + e.getMessage();
            state = State.ERROR;
            GBAMod.LOGGER.error(errorMessage, e);
        }
    }

    private void launchEmulator() {
        try {
            String romPath = GBAMod.getRomsDir().resolve(romFileName).toAbsolutePath().toString();
            String savePath = saveFilePath.toAbsolutePath().toString();
            GBAMod.LOGGER.info("Starting emulator for ROM: {} (save={})", romFileName, savePath);

            // Reuse existing emulator for reopening, or create new one
            LibretroEmulator existing = activeEmulators.get(cartridgeUuid);
            if (existing != null && existing.isRunning()) {
                emulator = existing;
                // The resume path never applies pendingSaveData, so a running emulator keeps its
                // current save RAM.
                emulator.resume();
                GBAMod.LOGGER.info("Resumed existing emulator");
            } else {
                emulator = new LibretroEmulator(romFileName);
                // On failure, the emulator's own error text becomes the screen message and the
                // method stops before registering it.
                if (!emulator.start(Minecraft.m_91087_().f_91069_, romPath, savePath)) {
                    errorMessage = emulator.getError();
                    state = State.ERROR;
                    return;
                }
                // Registered before the save is loaded, so a later screen for this cartridge can
                // resume it.
                activeEmulators.put(cartridgeUuid, emulator);
                if (pendingSaveData != null && pendingSaveData.length > 0) {
                    emulator.setSaveRAM(pendingSaveData);
                    GBAMod.LOGGER.info("Loaded save data into emulator ({} bytes)", pendingSaveData.length);
                    pendingSaveData = null;
                }
            }

            // The static instance points at the most recently launched screen; m_7379_ and doKill
            // clear it only if it still points here.
            instance = this;
            // Adds a fresh EditBox child on every launch, positioned to match renderLinkUI's
            // layout.
            initLinkUI();
            state = State.PLAYING;
            frameCount = 0;
            // 0x3FF has all ten bits set, meaning every button is released; setKeys then receives
            // 0x3FF ^ 0x3FF = 0 pressed.
            keyMask = 0x3FF;
        } catch (Exception e) {
            errorMessage = "Failed to start emulator: " + e.getMessage();
            state = State.ERROR;
            GBAMod.LOGGER.error(errorMessage, e);
        }
    }

    private static GBAScreen instance;

    /**
     * Null when no screen has launched an emulator or after the last one closed.
     */
    public static GBAScreen getInstance() { return instance; }

    public void setLinkId(UUID id) { this.linkId = id; }
    public void setLinkRole(UUID id, boolean master) { this.linkId = id; this.isMaster = master; }
    /**
     * Hit boxes for m_6375_. They are recomputed by renderLinkUI and renderEmulator, so until the
     * first render they sit at the origin.
     */
    private int hostBtnX, hostBtnY, hostBtnW = 120, hostBtnH = 20;
    private int joinBtnX, joinBtnY, joinBtnW = 60, joinBtnH = 20;
    private int powerBtnX, powerBtnY, powerBtnW = 14, powerBtnH = 10;

    /**
     * Placed 150 left of f_96543_ and 80 above f_96544_, the same uiX/uiY renderLinkUI uses, with
     * the box 24 below the Host button.
     */
    public void initLinkUI() {
        int uiX = f_96543_ - 150;
        int uiY = f_96544_ - 80;
        netplayHostNameInput = new EditBox(f_96547_, uiX, uiY + 24, 120, 14,
                Component.m_237113_("player name"));
        netplayHostNameInput.m_94199_(64);
        m_7787_(netplayHostNameInput);
    }

    /**
     * Sets relayConnected before the server answers, so the link UI switches to the waiting status
     * and outgoing packets start being pumped right away.
     */
    public void hostNetplay() {
        if (emulator == null) return;
        if (Minecraft.m_91087_().f_91074_ == null) return;
        String myName = Minecraft.m_91087_().f_91074_.m_5446_().getString();
        GBAMod.LOGGER.info("[Netplay] Hosting as {}", myName);
        relayConnected = true;
        ModPackets.CHANNEL.sendToServer(new ModPackets.GbaNetplayHostPacket(cartridgeUuid));
        if (Minecraft.m_91087_().f_91074_ != null) {
            Minecraft.m_91087_().f_91074_.m_213846_(
                Component.m_237113_("Hosting Netplay for GBA. Have another player input your Username into the Textbox"));
        }
    }

    /**
     * Blank or whitespace-only names do nothing; relayConnected stays false until onNetplayStart
     * reports the pairing.
     */
    public void joinNetplay() {
        if (emulator == null || netplayHostNameInput == null) return;
        if (Minecraft.m_91087_().f_91074_ == null) return;
        String hostName = netplayHostNameInput.m_94155_().trim();
        if (hostName.isEmpty()) return;
        GBAMod.LOGGER.info("[Netplay] Joining host: {}", hostName);
        ModPackets.CHANNEL.sendToServer(new ModPackets.GbaNetplayJoinPacket(hostName, cartridgeUuid));
    }

    // Called when netplay relay connects
    public void onNetplayStart(boolean isHost, String peerName) {
        // A non-null peer name switches renderLinkUI from "waiting..." to the peer's name.
        this.netplayPeerName = peerName;
        // Both start once paired, so the host's first packet is sequence 0 for the guest
        if (emulator != null) {
            emulator.startNetplay(isHost ? 0 : 1); // host 0, guest 1
        }
        relayConnected = true;
        GBAMod.LOGGER.info("[Netplay] Connected to peer: {} ({})", peerName, isHost ? "host" : "guest");
    }

    /**
     * Drains every queued outgoing packet in one call, stamping each with the next sendSequence so
     * the peer's processReceivedPacket can restore the order.
     */
    private void pumpRelay() {
        if (!relayConnected || emulator == null) return;
        int sent = 0;
        byte[] data;
        while ((data = emulator.takeNetpacketSendData()) != null) {
            sent++;
            ModPackets.CHANNEL.sendToServer(new ModPackets.GbaNetplayDataPacket(data, sendSequence++));
        }
        // Logs the first sequence number of the batch: sendSequence has already moved past all
        // sent packets.
        if (sent > 0) GBAMod.LOGGER.debug("[NET] pumpRelay sent {} packets (seq {})", sent, sendSequence - sent);
    }

    /**
     * Resets both counters so the next session starts at 0 on each side; the stop packet is sent
     * even if no session was active.
     */
    private void disconnectRelay() {
        relayConnected = false;
        netplayPeerName = null;
        sendSequence = 0;
        expectedRecvSequence = 0;
        packetBuffer.clear();
        ModPackets.CHANNEL.sendToServer(new ModPackets.GbaNetplayStopPacket());
        if (emulator != null && emulator.isRunning()) {
            emulator.stopNetplay();
        }
    }

    /**
     * Feeds the emulator strictly in sequence order. Example with expected 5: packet 7 is
     * buffered, then 6 is buffered, then 5 is pushed, and 6 and 7 drain from the buffer, leaving
     * expected at 8. Anything below expected is dropped, so duplicates never reach the emulator
     * twice.
     */
    private void processReceivedPacket(byte[] data, int sequence) {
        if (sequence == expectedRecvSequence) {
            // This is the expected packet, process it immediately
            emulator.pushNetpacketRecvData(data);
            // Advancing before the loop lets the buffer drain start at the next number.
            expectedRecvSequence++;

            // Process any buffered packets that are now in order
            while (packetBuffer.containsKey(expectedRecvSequence)) {
                byte[] buffered = packetBuffer.remove(expectedRecvSequence);
                emulator.pushNetpacketRecvData(buffered);
                expectedRecvSequence++;
                GBAMod.LOGGER.debug("[NET] Processed buffered packet seq {}", expectedRecvSequence - 1);
            }
        } else if (sequence > expectedRecvSequence) {
            // This packet is out of order, buffer it
            packetBuffer.put(sequence, data);
            GBAMod.LOGGER.debug("[NET] Buffered out-of-order packet seq {} (expecting {})", sequence, expectedRecvSequence);
        } else {
            // This is an old packet (duplicate or late), ignore it
            GBAMod.LOGGER.debug("[NET] Ignored old packet seq {} (expecting {})", sequence, expectedRecvSequence);
        }
    }

    /**
     * Example for 0xFF1A1A2E: r = 0x1A, g = 0x1A, b = 0x2E, giving the pixel 0xFF2E1A1A in
     * NativeImage order.
     */
    private void clearTexture(int argb) {
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        // NativeImage stores ABGR: 0xAABBGGRR
        int pixel = 0xFF000000 | (b << 16) | (g << 8) | r;
        try {
            // Reads the native pixel address through the field found in the static block, then
            // writes all 38400 pixels in place.
            long ptr = (Long) nativeImagePixelsField.get(nativeImage);
            IntBuffer buf = MemoryUtil.memIntBuffer(ptr, GBA_WIDTH * GBA_HEIGHT);
            for (int i = 0; i < GBA_WIDTH * GBA_HEIGHT; i++) {
                buf.put(i, pixel);
            }
        } catch (IllegalAccessException e) {
            GBAMod.LOGGER.error("clearTexture failed", e);
        }
        // m_117985_ runs after the raw write, as it does after each frame copy in m_86600_.
        texture.m_117985_();
    }

    /**
     * Uses the path m_91092_ reports when that is non-null; otherwise falls back to the game
     * directory.
     */
    private static Path getWorldSaveDir() {
        var mc = Minecraft.m_91087_();
        var server = mc.m_91092_();
        if (server != null) return server.m_129843_(LevelResource.f_78182_);
        return mc.f_91069_.toPath();
    }

    /**
     * Dispatches on state. LOADING_SAVE and SAVING return early, so no input, frames or netplay
     * keepalives are processed while waiting or uploading.
     */
    @Override
    public void m_86600_() {
        super.m_86600_();
        // Check for pending save data from server
        if (state == State.LOADING_SAVE) {
            // Removing the entry ensures launchEmulator runs once for this delivery.
            byte[] data = pendingSaves.remove(cartridgeUuid);
            if (data != null) {
                try {
                    pendingSaveData = data;
                    GBAMod.LOGGER.info("Save data ready for loading ({} bytes)", data.length);
                    // launchEmulator catches its own exceptions and sets ERROR itself; this catch
                    // only covers the lines around it.
                    launchEmulator();
                } catch (Exception e) {
                    errorMessage = "Failed to prepare save: " + e.getMessage();
                    state = State.ERROR;
                    GBAMod.LOGGER.error(errorMessage, e);
                }
            } else {
                GBAMod.LOGGER.debug("Still waiting for save data for {}", cartridgeUuid);
            }
            return;
        }

        // Handle SAVING state - continue sending chunks
        if (state == State.SAVING) {
            // Null when no upload is active; the confirmation callback clears it before running
            // onDone.
            if (uploadChunks == null) {
                return;
            }

            long currentTime = System.currentTimeMillis();

            // Check for timeout
            if (currentTime - uploadStartTime > UPLOAD_TIMEOUT_MS) {
                GBAMod.LOGGER.warn("Save upload timed out after {}ms", UPLOAD_TIMEOUT_MS);
                uploadChunks = null;
                pendingUploadCallbacks.remove(cartridgeUuid);
                if (emulator.isRunning()) emulator.resume();
                state = State.PLAYING;
                return;
            }

            // Send chunks with retry logic
            if (currentTime - lastChunkSendTime > UPLOAD_RETRY_INTERVAL_MS) {
                lastChunkSendTime = currentTime;

                // Send multiple chunks per tick for faster upload
                int chunksPerTick = 5;
                int sentCount = 0;

                for (int i = 0; i < uploadChunks.size() && sentCount < chunksPerTick; i++) {
                    if (!uploadChunkSent[i]) {
                        byte[] chunk = uploadChunks.get(i);
                        ModPackets.CHANNEL.sendToServer(new ModPackets.SaveUploadChunkPacket(cartridgeUuid, i, chunk));
                        uploadChunkSent[i] = true;
                        sentCount++;
                    }
                }

                // Once everything has been sent, resend one chunk in rotation after 2 seconds
                if (sentCount == 0 && currentTime - uploadStartTime > 2000) {
                    int retryIndex = (int) ((currentTime - uploadStartTime) / 2000) % uploadChunks.size();
                    byte[] chunk = uploadChunks.get(retryIndex);
                    ModPackets.CHANNEL.sendToServer(new ModPackets.SaveUploadChunkPacket(cartridgeUuid, retryIndex, chunk));
                    GBAMod.LOGGER.debug("Retrying chunk {} for upload {}", retryIndex, cartridgeUuid);
                }

                if (sentCount > 0) {
                    int totalSent = 0;
                    for (boolean sent : uploadChunkSent) {
                        if (sent) totalSent++;
                    }
                    GBAMod.LOGGER.debug("Sent {} chunks for upload {} (total: {}/{})",
                        sentCount, cartridgeUuid, totalSent, uploadChunks.size());
                }
            }
            return;
        }

        // Poll controller for remapping (needed for controller setup mode)
        if (state == State.CONTROLLER_SETUP && listeningGbaMask != 0) {
            captureControllerRemap();
        }

        // Check shared emulator health
        if (state == State.PLAYING) {
            // An emulator that stopped on its own moves the screen to ERROR; frames and input are
            // no longer processed.
            if (emulator == null || !emulator.isRunning()) {
                errorMessage = "Emulator died";
                state = State.ERROR;
                return;
            }

            // Update audio position to match player position
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            if (player != null) {
                emulator.setAudioPosition(player.m_20182_());
            }

            // Polling before setKeys lets controller edges from this call reach the emulator in
            // the same step.
            pollGamepad();

            // keyMask has bits set for released buttons; the emulator gets the pressed set
            emulator.setKeys(keyMask ^ 0x3FF);

            // Get video buffer
            byte[] buf = emulator.getVideoBuffer();
            if (buf != null && nativeImage != null) {
                try {
                    // Converts into the shared static buffer and then writes it to native memory
                    // in one bulk put of 153600 bytes.
                    convertXRGBtoRGBA(buf, tmpPixelBuf);
                    long ptr = (Long) nativeImagePixelsField.get(nativeImage);
                    MemoryUtil.memByteBuffer(ptr, GBA_WIDTH * GBA_HEIGHT * 4).put(tmpPixelBuf);
                    texture.m_117985_();
                } catch (IllegalAccessException e) {
                    GBAMod.LOGGER.error("Failed to update framebuffer", e);
                }
                frameCount++;
            }

            // Pump outgoing netplay data
            if (relayConnected) {
                pumpRelay();
                // Feed the emulator an empty packet every 500ms if nothing has been received
                long now = System.currentTimeMillis();
                // After 500 ms without a real packet, an empty one is pushed so the emulator is
                // not left waiting; pushNetplayData resets the same timer.
                if (now - lastNetplayPacketTime > 500) {
                    emulator.pushNetpacketRecvData(new byte[0]); // Empty packet
                    lastNetplayPacketTime = now;
                    GBAMod.LOGGER.debug("[Netplay] Sent fake keepalive packet ({}ms since last real packet)", now - lastNetplayPacketTime);
                }
            }
        }
    }

    // NativeImage pixels field for direct memory write
    private static Field nativeImagePixelsField;
    // Reusable buffer for RGBA pixel conversion
    private static final byte[] tmpPixelBuf = new byte[GBA_WIDTH * GBA_HEIGHT * 4];
    static {
        // Takes the first long field getDeclaredFields returns; that order is not specified by
        // Java, so the match relies on NativeImage having a single long field.
        try {
            // Find the 'long' field (the pixel pointer) by type instead of name
            for (var f : NativeImage.class.getDeclaredFields()) {
                if (f.getType() == long.class) {
                    nativeImagePixelsField = f;
                    nativeImagePixelsField.setAccessible(true);
                    break;
                }
            }
            if (nativeImagePixelsField == null) {
                GBAMod.LOGGER.error("Cannot find NativeImage pixel pointer field (long)");
            }
        } catch (Exception e) {
            GBAMod.LOGGER.error("Cannot find NativeImage pixel pointer field", e);
        }
    }

    /**
     * Convert libretro XRGB8888 (640-stride) to RGBA (240-stride) for NativeImage.
     * Writes directly to destination array.
     */
    private static void convertXRGBtoRGBA(byte[] src, byte[] dst) {
        // Example for x = 10, y = 2: si = (2*640 + 10)*4 = 5160 and di = (2*240 + 10)*4 = 1960.
        // Source bytes are B, G, R, X and are written as R, G, B with alpha 0xFF. Pixels past the
        // end of a short source buffer are skipped, leaving last frame's bytes in dst.
        for (int y = 0; y < GBA_HEIGHT; y++) {
            for (int x = 0; x < GBA_WIDTH; x++) {
                int si = (y * FB_STRIDE + x) * 4;
                int di = (y * GBA_WIDTH + x) * 4;
                if (si + 3 < src.length && di + 3 < dst.length) {
                    byte b = src[si], g = src[si + 1], r = src[si + 2];
                    dst[di] = r; dst[di + 1] = g; dst[di + 2] = b; dst[di + 3] = (byte) 0xFF;
                }
            }
        }
    }

    // ==================== CONTROLLER ====================

    private void captureControllerRemap() {
        // Does nothing when the selected id has no gamepad, so the rebind prompt stays until a
        // gamepad button or key is pressed, or ESC cancels.
        if (!GLFW.glfwJoystickPresent(selectedControllerJid)
                || !GLFW.glfwJoystickIsGamepad(selectedControllerJid)) return;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            GLFWGamepadState gs = GLFWGamepadState.malloc(stack);
            if (!GLFW.glfwGetGamepadState(selectedControllerJid, gs)) return;
            ByteBuffer buttons = gs.buttons();
            // The lowest-indexed pressed button wins. The GBA button's old binding is removed
            // first, so one GBA button keeps a single controller button; put then overwrites
            // whatever that controller button drove before.
            for (int i = 0; i < Math.min(buttons.capacity(), 15); i++) {
                if (buttons.get(i) == GLFW.GLFW_PRESS) {
                    // Remove old mapping for this GBA button
                    controllerMapping.entrySet().removeIf(e -> e.getValue() == listeningGbaMask);
                    controllerMapping.put(i, listeningGbaMask);
                    listeningGbaMask = 0;
                    // Persisted right away, so the new binding survives restarts without leaving
                    // the setup screen.
                    saveMappings();
                    return;
                }
            }
        }
    }

    /**
     * Changes keyMask only on edges: a press clears the mapped bit and a release sets it. A held
     * keyboard key is therefore not undone by an idle controller.
     */
    private void pollGamepad() {
        if (!GLFW.glfwJoystickPresent(selectedControllerJid)
                || !GLFW.glfwJoystickIsGamepad(selectedControllerJid)) return;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            GLFWGamepadState gs = GLFWGamepadState.malloc(stack);
            if (!GLFW.glfwGetGamepadState(selectedControllerJid, gs)) return;
            ByteBuffer buttons = gs.buttons();
            for (int i = 0; i < Math.min(buttons.capacity(), prevGamepadButtons.length); i++) {
                boolean pressed = buttons.get(i) == GLFW.GLFW_PRESS;
                if (pressed != prevGamepadButtons[i]) {
                    prevGamepadButtons[i] = pressed;
                    Integer mask = controllerMapping.get(i);
                    if (mask != null) {
                        if (pressed) keyMask &= ~mask;
                        else keyMask |= mask;
                    }
                }
            }
            // Analog stick -> D-pad
            FloatBuffer axes = gs.axes();
            // Axes 0 and 1 are the left stick's X and Y; negative Y is up. Beyond ±0.5, a
            // direction counts as pushed.
            if (axes.capacity() >= 4) {
                float threshold = 0.5f;
                float lx = axes.get(0), ly = axes.get(1);
                int stick = (lx < -threshold ? 0x20 : 0)   // Left
                        | (lx > threshold ? 0x10 : 0)      // Right
                        | (ly < -threshold ? 0x40 : 0)     // Up
                        | (ly > threshold ? 0x80 : 0);     // Down
                // Only the directions the stick just pushed or let go change, so keys and D-pad stay held
                keyMask &= ~(stick & ~prevStickMask);
                keyMask |= prevStickMask & ~stick;
                prevStickMask = stick;
            }
        }
    }

    // ==================== RENDERING ====================

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);

        // Every state other than ERROR, LOADING_SAVE, SAVING and CONTROLLER_SETUP draws the
        // emulator view.
        if (state == State.ERROR) {
            renderError(graphics);
        } else if (state == State.LOADING_SAVE) {
            renderLoadingSave(graphics);
        } else if (state == State.SAVING) {
            renderSaving(graphics);
        } else if (state == State.CONTROLLER_SETUP) {
            renderControllerSetup(graphics);
        } else {
            renderEmulator(graphics);
        }

        // Pump netplay send data outside m_86600_ — ensures it runs
        // regardless of screen state machine transitions
        if (relayConnected && emulator != null) {
            byte[] data;
            int sent = 0;
            while ((data = emulator.takeNetpacketSendData()) != null) {
                sent++;
                ModPackets.CHANNEL.sendToServer(new ModPackets.GbaNetplayDataPacket(data, sendSequence++));
            }
            if (sent > 0) GBAMod.LOGGER.info("[NET] renderPump sent {} packets", sent);
        }
    }

    private void renderLoadingSave(GuiGraphics graphics) {
        // Text is centred by subtracting half its measured width from the midpoint; the other
        // status screens do the same.
        int cx = f_96543_ / 2;
        int y = f_96544_ / 2 - 10;
        graphics.m_280056_(f_96547_, "Loading save data...", cx - f_96547_.m_92895_("Loading save data...") / 2, y, 0xAAAAAA, false);
        graphics.m_280056_(f_96547_, "Press ESC to cancel", cx - f_96547_.m_92895_("Press ESC to cancel") / 2, y + 16, 0x808080, false);
    }

    private void renderSaving(GuiGraphics graphics) {
        int cx = f_96543_ / 2;
        int y = f_96544_ / 2 - 10;
        graphics.m_280056_(f_96547_, "Saving...", cx - f_96547_.m_92895_("Saving...") / 2, y, 0xFFFFAA, false);
    }

    /**
     * Header, one line per newline-separated message part at 12 px spacing, then the close hint 10
     * px lower.
     */
    private void renderError(GuiGraphics graphics) {
        int cx = f_96543_ / 2;
        int y = f_96544_ / 2 - 30;
        graphics.m_280056_(f_96547_, "Error", cx - f_96547_.m_92895_("Error") / 2, y, 0xFF5555, false);
        y += 15;
        if (errorMessage != null) {
            for (String line : errorMessage.split("\n")) {
                graphics.m_280056_(f_96547_, line, cx - f_96547_.m_92895_(line) / 2, y, 0xFF8888, false);
                y += 12;
            }
        }
        graphics.m_280056_(f_96547_, "Press ESC to close", cx - f_96547_.m_92895_("Press ESC to close") / 2, y + 10, 0x808080, false);
    }

    /**
     * Parallel to GBA_BUTTON_MASKS; index i in one array names bit i in the other.
     */
    private static final String[] GBA_BUTTON_LABELS = {"A", "B", "Select", "Start", "Right", "Left", "Up", "Down", "R", "L"};
    // One bit per button, in the same order as GBA_BUTTON_LABELS
    private static final int[] GBA_BUTTON_MASKS = {0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200};
    /**
     * Y of each binding row from the last render; m_6375_ accepts clicks from that y to 10 px
     * below.
     */
    private final int[] remapEntryY = new int[10];

    /**
     * Draws the list and records click targets as it goes, so each click uses the positions of the
     * most recent frame.
     */
    private void renderControllerSetup(GuiGraphics graphics) {
        int cx = f_96543_ / 2;
        int y = 20;
        graphics.m_280056_(f_96547_, "Controller Setup", cx - f_96547_.m_92895_("Controller Setup") / 2, y, 0xFFFFFF, false);
        y += 30;

        // --- Controller Selection ---
        graphics.m_280056_(f_96547_, "Connected Controllers:",
                cx - f_96547_.m_92895_("Connected Controllers:") / 2, y, 0xAAAAAA, false);
        y += 15;
        controllerEntryBounds.clear();

        boolean any = false;
        // Scans every GLFW joystick id and lists only those recognised as gamepads, falling back
        // from gamepad name to joystick name to a numbered label.
        for (int j = 0; j <= GLFW.GLFW_JOYSTICK_LAST; j++) {
            if (GLFW.glfwJoystickPresent(j) && GLFW.glfwJoystickIsGamepad(j)) {
                any = true;
                String name = GLFW.glfwGetGamepadName(j);
                if (name == null) name = GLFW.glfwGetJoystickName(j);
                if (name == null) name = "Controller " + (j + 1);
                boolean sel = j == selectedControllerJid;
                String text = (sel ? "> " : "  ") + name;
                graphics.m_280056_(f_96547_, text, cx - 150, y,
                        sel ? 0xFFFFAA : 0xCCCCCC, false);
                // Hit box covers 10 px from the text's y, with the joystick id as the third
                // element.
                controllerEntryBounds.add(new int[]{y, y + 10, j});
                y += 14;
            }
        }
        if (!any) {
            graphics.m_280056_(f_96547_, "No controllers detected",
                    cx - f_96547_.m_92895_("No controllers detected") / 2, y, 0xFF5555, false);
            y += 14;
        }
        y += 6;

        // --- Remap prompt ---
        if (listeningGbaMask != 0) {
            String listen = ">>> Press a key or controller button for " + getButtonLabel(listeningGbaMask) + " <<<";
            graphics.m_280056_(f_96547_, listen, cx - f_96547_.m_92895_(listen) / 2, y, 0xFFFF00, false);
            y += 16;
        }

        // --- Button mappings ---
        graphics.m_280056_(f_96547_, "Key Bindings (click to rebind):",
                cx - f_96547_.m_92895_("Key Bindings (click to rebind):") / 2, y, 0xAAAAAA, false);
        y += 14;

        for (int i = 0; i < GBA_BUTTON_MASKS.length; i++) {
            int mask = GBA_BUTTON_MASKS[i];
            String label = GBA_BUTTON_LABELS[i];
            // The row being rebound shows "..." in both columns until input arrives.
            String kb = listeningGbaMask == mask ? "..." : getKeyName(mask);
            String cb = listeningGbaMask == mask ? "..." : getControllerButtonName(mask);
            boolean isListening = listeningGbaMask == mask;
            String text = String.format("  %-7s  KBD: %-7s  CTRL: %s", label, kb, cb);
            int color = isListening ? 0xFFFF00 : 0xCCCCCC;
            graphics.m_280056_(f_96547_, text, cx - 180, y, color, false);
            remapEntryY[i] = y;
            y += 12;
        }

        // --- Cancel ---
        if (listeningGbaMask != 0) {
            y += 4;
            String esc = "Press ESC to cancel remapping";
            graphics.m_280056_(f_96547_, esc, cx - f_96547_.m_92895_(esc) / 2, y, 0x808080, false);
            y += 14;
        }

        // --- Instructions ---
        y += 10;
        graphics.m_280056_(f_96547_, "Click a controller above or a key binding row. Press ESC to go back.",
                cx - f_96547_.m_92895_("Click a controller above or a key binding row. Press ESC to go back.") / 2, y, 0x808080, false);
    }

    /**
     * Returns "?" for any value that is not exactly one of the ten masks.
     */
    private static String getButtonLabel(int mask) {
        for (int i = 0; i < GBA_BUTTON_MASKS.length; i++)
            if (GBA_BUTTON_MASKS[i] == mask) return GBA_BUTTON_LABELS[i];
        return "?";
    }

    /**
     * By default the framebuffer is centred and raised 20 px, and the overlay is scaled and
     * shifted so its detected cut-out lands on it. Example: a 480x320 cut-out at (400, 200) in a
     * 1280x720 image gives scale min(240/480, 160/320) = 0.5, overlay 640x360, placed 200 px left
     * of and 100 px above the framebuffer.
     */
    private void renderEmulator(GuiGraphics graphics) {
        // Compute screen position so the overlay's screen area aligns with the emulator framebuffer
        int screenX = (f_96543_ - GBA_WIDTH) / 2;
        int screenY = (f_96544_ - GBA_HEIGHT) / 2 - 20;
        int screenW = GBA_WIDTH;
        int screenH = GBA_HEIGHT;

        // Draw overlay so its screen area aligns with the emulator framebuffer
        float overlayScale;
        int overlayW, overlayH;
        int overlayX, overlayY;
        if (overlayScreenDetected && OVERLAY_SCREEN_W > 0 && OVERLAY_SCREEN_H > 0) {
            // The smaller ratio keeps the cut-out within 240x160 on both axes.
            overlayScale = Math.min((float) screenW / OVERLAY_SCREEN_W, (float) screenH / OVERLAY_SCREEN_H);
            overlayW = (int) (OVERLAY_W * overlayScale);
            overlayH = (int) (OVERLAY_H * overlayScale);
            overlayX = screenX - (int)(OVERLAY_SCREEN_X * overlayScale);
            overlayY = screenY - (int)(OVERLAY_SCREEN_Y * overlayScale);
        } else {
            // Fallback: fit overlay into the window with a 20px margin and center it
            overlayScale = Math.min((float) (f_96543_ - 40) / OVERLAY_W, (float) (f_96544_ - 40) / OVERLAY_H);
            overlayW = (int) (OVERLAY_W * overlayScale);
            overlayH = (int) (OVERLAY_H * overlayScale);
            overlayX = (f_96543_ - overlayW) / 2;
            overlayY = (f_96544_ - overlayH) / 2;
            screenX = overlayX + (int)(475 * overlayScale);
            screenY = overlayY + (int)(100 * overlayScale);
            screenW = (int)(330 * overlayScale);
            screenH = (int)(220 * overlayScale);
        }
        graphics.m_280411_(OVERLAY, overlayX, overlayY, overlayW, overlayH,
                0, 0, OVERLAY_W, OVERLAY_H, OVERLAY_W, OVERLAY_H);
        // Draw the emulator framebuffer over the overlay's screen area.
        // Force NEAREST filtering for crisp upscaled pixels.
        if (texture != null) {
            // Both filter calls precede the blit, so the upscaled frame keeps hard pixel edges.
            RenderSystem.texParameter(
                org.lwjgl.opengl.GL11.GL_TEXTURE_2D, org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER, org.lwjgl.opengl.GL11.GL_NEAREST);
            RenderSystem.texParameter(
                org.lwjgl.opengl.GL11.GL_TEXTURE_2D, org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER, org.lwjgl.opengl.GL11.GL_NEAREST);
            graphics.m_280411_(textureLocation, screenX, screenY, screenW, screenH,
                    0, 0, GBA_WIDTH, GBA_HEIGHT, GBA_WIDTH, GBA_HEIGHT);
        }

        // Power button in top-left corner of overlay
        powerBtnX = overlayX + Math.max(1, (int)(15 * overlayScale));
        powerBtnY = overlayY + Math.max(1, (int)(10 * overlayScale));
        graphics.m_280509_(powerBtnX, powerBtnY, powerBtnX + powerBtnW, powerBtnY + powerBtnH, 0xCC663333);
        graphics.m_280056_(f_96547_, "\u23FB", powerBtnX + 2, powerBtnY + 1, 0xFFCCCC, false);

        // F1 toggles this help panel; the controller column appears only when the selected id is a
        // connected gamepad.
        if (showOverlay) {
            boolean ctrlPresent = GLFW.glfwJoystickPresent(selectedControllerJid) && GLFW.glfwJoystickIsGamepad(selectedControllerJid);

            String[] lines;
            if (ctrlPresent) {
                String ctrlName = GLFW.glfwGetGamepadName(selectedControllerJid);
                if (ctrlName == null) ctrlName = GLFW.glfwGetJoystickName(selectedControllerJid);
                if (ctrlName == null) ctrlName = "Controller";
                lines = new String[]{
                    "D-Pad: WASD / Left Stick",
                    "A: " + getKeyName(0x01) + " / " + getControllerButtonName(0x01),
                    "B: " + getKeyName(0x02) + " / " + getControllerButtonName(0x02),
                    "Start: " + getKeyName(0x08) + " / " + getControllerButtonName(0x08),
                    "Select: " + getKeyName(0x04) + " / " + getControllerButtonName(0x04),
                    "L: " + getKeyName(0x200) + " / " + getControllerButtonName(0x200),
                    "R: " + getKeyName(0x100) + " / " + getControllerButtonName(0x100),
                    "Ctrl: " + ctrlName,
                    "Esc: Exit",
                };
            } else {
                lines = new String[]{
                    "D-Pad: WASD",
                    "A: " + getKeyName(0x01),
                    "B: " + getKeyName(0x02),
                    "Start: " + getKeyName(0x08),
                    "Select: " + getKeyName(0x04),
                    "L: " + getKeyName(0x200),
                    "R: " + getKeyName(0x100),
                    "Esc: Exit",
                };
            }

            // Fixed 260x185 panel, centred horizontally and placed 10 px below the overlay's
            // bottom edge.
            int ox = (f_96543_ - 260) / 2, oy = overlayY + overlayH + 10, ow = 260, oh = 185;
            graphics.m_280509_(ox, oy, ox + ow, oy + oh, 0xCC111111);
            int ty = oy + 10;
            graphics.m_280056_(f_96547_, "Controls", ox + 8, ty, 0xFFFFFF, false);
            ty += 14;
            for (String line : lines) {
                graphics.m_280056_(f_96547_, line, ox + 8, ty, 0xCCCCCC, false);
                ty += 12;
            }
            ty += 4;
            graphics.m_280056_(f_96547_, "T or /: open chat", ox + 8, ty, 0x808080, false);
            ty += 12;
            graphics.m_280056_(f_96547_, "F1: toggle overlay", ox + 8, ty, 0x808080, false);
        }

        renderLinkUI(graphics);
    }

    /**
     * When connected, only a status line is drawn. Otherwise the Host button, name box and Join
     * button are drawn, and their hit boxes are stored for m_6375_.
     */
    private void renderLinkUI(GuiGraphics graphics) {
        if (relayConnected) {
            if (netplayPeerName != null) {
                graphics.m_280056_(f_96547_, "Netplay: " + netplayPeerName, f_96543_ - 130, 20, 0x55FF55, false);
            } else {
                graphics.m_280056_(f_96547_, "Netplay: waiting...", f_96543_ - 130, 20, 0xFFFF55, false);
            }
            return;
        }

        int uiX = f_96543_ - 150;
        int uiY = f_96544_ - 80;

        // Host button
        hostBtnX = uiX;
        hostBtnY = uiY;
        graphics.m_280509_(hostBtnX, hostBtnY, hostBtnX + hostBtnW, hostBtnY + hostBtnH, 0xCC663333);
        int labelX = hostBtnX + (hostBtnW - f_96547_.m_92895_("Host Netplay")) / 2;
        graphics.m_280056_(f_96547_, "Host Netplay", labelX, hostBtnY + 6, 0xFFCCCC, false);

        // Host name input
        if (netplayHostNameInput != null) {
            // Draws the box at the same uiX/uiY + 24 used when initLinkUI created it.
            netplayHostNameInput.m_88315_(graphics, uiX, uiY + 24, 120f);
        }

        // Join button
        joinBtnX = uiX + 60;
        joinBtnY = uiY + 40;
        graphics.m_280509_(joinBtnX, joinBtnY, joinBtnX + joinBtnW, joinBtnY + joinBtnH, 0xCC663333);
        labelX = joinBtnX + (joinBtnW - f_96547_.m_92895_("Join")) / 2;
        graphics.m_280056_(f_96547_, "Join", labelX, joinBtnY + 6, 0xFFCCCC, false);
    }

    /**
     * Returns the first key in HashMap order bound to the mask, so with both arrows and WASD
     * bound, which name appears depends on map order. When glfwGetKeyName gives null, as for
     * non-printable keys, the fixed names below apply, and other codes show as KEY_<code>.
     */
    private String getKeyName(int mask) {
        for (var e : keyMapping.entrySet())
            if (e.getValue() == mask) {
                int kc = e.getKey();
                String name = GLFW.glfwGetKeyName(kc, 0);
                if (name != null) return name.toUpperCase();
                if (kc == GLFW.GLFW_KEY_ENTER) return "ENTER";
                if (kc == GLFW.GLFW_KEY_LEFT_SHIFT || kc == GLFW.GLFW_KEY_RIGHT_SHIFT) return "SHIFT";
                if (kc == GLFW.GLFW_KEY_UP) return "UP";
                if (kc == GLFW.GLFW_KEY_DOWN) return "DOWN";
                if (kc == GLFW.GLFW_KEY_LEFT) return "LEFT";
                if (kc == GLFW.GLFW_KEY_RIGHT) return "RIGHT";
                if (kc == GLFW.GLFW_KEY_W) return "W";
                if (kc == GLFW.GLFW_KEY_A) return "A";
                if (kc == GLFW.GLFW_KEY_S) return "S";
                if (kc == GLFW.GLFW_KEY_D) return "D";
                return "KEY_" + kc;
            }
        return "???";
    }

    /**
     * Like getKeyName, it names the first controller button found for the mask; indices without a
     * label show as Btn<index>.
     */
    private String getControllerButtonName(int mask) {
        for (var e : controllerMapping.entrySet())
            if (e.getValue() == mask) {
                int btn = e.getKey();
                return switch (btn) {
                    case GLFW.GLFW_GAMEPAD_BUTTON_A -> "A";
                    case GLFW.GLFW_GAMEPAD_BUTTON_B -> "B";
                    case GLFW.GLFW_GAMEPAD_BUTTON_X -> "X";
                    case GLFW.GLFW_GAMEPAD_BUTTON_Y -> "Y";
                    case GLFW.GLFW_GAMEPAD_BUTTON_LEFT_BUMPER -> "LB";
                    case GLFW.GLFW_GAMEPAD_BUTTON_RIGHT_BUMPER -> "RB";
                    case GLFW.GLFW_GAMEPAD_BUTTON_BACK -> "Back";
                    case GLFW.GLFW_GAMEPAD_BUTTON_START -> "Start";
                    case GLFW.GLFW_GAMEPAD_BUTTON_DPAD_UP -> "D-Up";
                    case GLFW.GLFW_GAMEPAD_BUTTON_DPAD_RIGHT -> "D-Right";
                    case GLFW.GLFW_GAMEPAD_BUTTON_DPAD_DOWN -> "D-Down";
                    case GLFW.GLFW_GAMEPAD_BUTTON_DPAD_LEFT -> "D-Left";
                    default -> "Btn" + btn;
                };
            }
        return "???";
    }

    // ==================== INPUT ====================

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (state == State.CONTROLLER_SETUP) {
                // The first ESC cancels a pending rebind; the next one returns to the state saved
                // by openControllerSetup.
                if (listeningGbaMask != 0) listeningGbaMask = 0; else state = prevState;
                return true;
            }
            m_7379_();
            return true;
        }

        // Always pass chat keys through to the default handling
        if (keyCode == GLFW.GLFW_KEY_T || keyCode == GLFW.GLFW_KEY_SLASH) {
            return super.m_7933_(keyCode, scanCode, modifiers);
        }

        // Handle netplay start mode
        if (state == State.NETPLAY_START) {
            if (netplayHostNameInput != null && netplayHostNameInput.m_93696_()) {
                return netplayHostNameInput.m_7933_(keyCode, scanCode, modifiers);
            }
            if (keyCode == GLFW.GLFW_KEY_ENTER && netplayHostNameInput.m_94155_().length() > 0) {
                joinNetplay();
                return true;
            }
            return super.m_7933_(keyCode, scanCode, modifiers);
        }

        // Handle controller setup mode
        if (state == State.CONTROLLER_SETUP) {
            // ESC is handled above, so it can never be bound. Only the pressed key's entry is
            // replaced; other keys already bound to the same GBA button stay bound.
            if (keyCode >= GLFW.GLFW_KEY_SPACE && keyCode <= GLFW.GLFW_KEY_LAST) {
                if (listeningGbaMask != 0) {
                    keyMapping.put(keyCode, listeningGbaMask);
                    GBAMod.LOGGER.info("Mapped key {} to GBA mask {}", keyCode, listeningGbaMask);
                    listeningGbaMask = 0;
                    saveMappings();
                    return true;
                }
            }
            return super.m_7933_(keyCode, scanCode, modifiers);
        }

        // Only handle other inputs when game is running
        if (state == State.PLAYING) {
            // F1 and C are checked before the key map, so binding either to a GBA button has no
            // effect while playing.
            if (keyCode == GLFW.GLFW_KEY_F1) { showOverlay = !showOverlay; return true; }
            if (keyCode == GLFW.GLFW_KEY_C) {
                openControllerSetup();
                return true;
            }
            // Apply the press to the emulator right away
            Integer mask = mapGbaKey(keyCode);
            if (mask != null) {
                keyMask &= ~mask;
                if (emulator != null) emulator.setKeys(keyMask ^ 0x3FF);
                return true;
            }
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        // A release sets the bit again only in PLAYING; a key released during another state leaves
        // its bit cleared until the next press and release.
        if (state == State.PLAYING) {
            Integer mask = mapGbaKey(keyCode);
            if (mask != null) {
                keyMask |= mask;
                if (emulator != null) emulator.setKeys(keyMask ^ 0x3FF);
                return true;
            }
        }
        return super.m_7920_(keyCode, scanCode, modifiers);
    }

    private Integer mapGbaKey(int keyCode) {
        return keyMapping.get(keyCode);
    }

    /**
     * Records the current state so ESC can return to it; m_86600_ stops feeding frames and keys
     * while in setup.
     */
    private void openControllerSetup() {
        prevState = state;
        state = State.CONTROLLER_SETUP;
        controllerEntryBounds.clear();
    }

    /**
     * Writes both maps as JSON with string keys, such as
     * {"keyboard":{"90":1},"controller":{"0":1}} for Z and gamepad button 0 bound to A; IO
     * failures are only logged.
     */
    private void saveMappings() {
        try {
            Path path = getMappingsPath();
            Files.createDirectories(path.getParent());
            Map<String, Map<String, Integer>> data = new HashMap<>();
            Map<String, Integer> kb = new HashMap<>();
            for (var e : keyMapping.entrySet()) kb.put(String.valueOf(e.getKey()), e.getValue());
            Map<String, Integer> cb = new HashMap<>();
            for (var e : controllerMapping.entrySet()) cb.put(String.valueOf(e.getKey()), e.getValue());
            data.put("keyboard", kb);
            data.put("controller", cb);
            Files.writeString(path, new Gson().toJson(data));
        } catch (IOException e) {
            GBAMod.LOGGER.error("Failed to save mappings", e);
        }
    }

    /**
     * Reads the format saveMappings writes and converts the string keys back to integers; a
     * missing file or a null parse result keeps the current maps.
     */
    private void loadMappings() {
        try {
            Path path = getMappingsPath();
            if (!Files.exists(path)) return;
            String json = Files.readString(path);
            Type type = new TypeToken<Map<String, Map<String, Integer>>>(){}.getType();
            Map<String, Map<String, Integer>> data = new Gson().fromJson(json, type);
            if (data == null) return;
            Map<String, Integer> kb = data.get("keyboard");
            if (kb != null) {
                keyMapping.clear();
                for (var e : kb.entrySet()) keyMapping.put(Integer.parseInt(e.getKey()), e.getValue());
            }
            Map<String, Integer> cb = data.get("controller");
            if (cb != null) {
                controllerMapping.clear();
                for (var e : cb.entrySet()) controllerMapping.put(Integer.parseInt(e.getKey()), e.getValue());
            }
        } catch (IOException e) {
            GBAMod.LOGGER.error("Failed to load mappings", e);
        }
    }

    /**
     * Stored under the game directory, so bindings apply to every world and cartridge.
     */
    private Path getMappingsPath() {
        return Minecraft.m_91087_().f_91069_.toPath().resolve("config/gba-mod/mappings.json");
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // In PLAYING, the power button is tested first, then Host, then Join, using bounds from
        // the last render.
        if (button == 0 && state == State.PLAYING) {
            // Check power button
            if (mouseX >= powerBtnX && mouseX <= powerBtnX + powerBtnW && mouseY >= powerBtnY && mouseY <= powerBtnY + powerBtnH) {
                powerOff();
                return true;
            }
            // Check Host button
            if (mouseX >= hostBtnX && mouseX <= hostBtnX + hostBtnW && mouseY >= hostBtnY && mouseY <= hostBtnY + hostBtnH) {
                hostNetplay();
                return true;
            }
            // Check Join button
            if (mouseX >= joinBtnX && mouseX <= joinBtnX + joinBtnW && mouseY >= joinBtnY && mouseY <= joinBtnY + joinBtnH) {
                joinNetplay();
                return true;
            }
        }
        if (button == 0 && state == State.CONTROLLER_SETUP) {
            // Check controller selection
            for (int[] entry : controllerEntryBounds) {
                int y0 = entry[0], y1 = entry[1], jid = entry[2];
                // Only the vertical range is tested, so a click anywhere across the row selects
                // that controller.
                if (mouseX >= 0 && mouseY >= y0 && mouseY <= y1) {
                    selectedControllerJid = jid;
                    // A fresh array makes buttons already held on the new controller register as
                    // presses on the next poll.
                    prevGamepadButtons = new boolean[15];
                    return true;
                }
            }
            // Check key binding rows
            for (int i = 0; i < GBA_BUTTON_MASKS.length; i++) {
                int ey = remapEntryY[i];
                if (mouseY >= ey && mouseY <= ey + 10) {
                    // Clicking the row already listening cancels it; clicking another row switches
                    // the prompt to that button.
                    listeningGbaMask = (listeningGbaMask == GBA_BUTTON_MASKS[i]) ? 0 : GBA_BUTTON_MASKS[i];
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    public boolean m_7043_() { return false; }

    // ==================== CLOSE ====================

    @Override
    public void m_7379_() {
        if (instance == this) instance = null;
        // The two-argument remove leaves the entry alone if a newer screen for the same cartridge
        // has replaced this one.
        activeScreens.remove(cartridgeUuid, this);
        disconnectRelay();
        // Pause (don't stop) the emulator so reopening the screen resumes it
        if (emulator != null && emulator.isRunning()) {
            emulator.pause();
        }
        if (linkId != null) {
            ModPackets.CHANNEL.sendToServer(new ModPackets.LinkDisconnectPacket());
        }
        if (texture != null) {
            Minecraft.m_91087_().m_91097_().m_118513_(textureLocation);
        }
        super.m_7379_();
    }

    /**
     * Only acts from PLAYING. Locally, the save is written straight to disk by doKill; with
     * isRemote, the save RAM is uploaded first and doKill runs when the server confirms, or never
     * if the upload times out.
     */
    private void powerOff() {
        if (state != State.PLAYING || emulator == null) return;
        if (emulator.isRunning()) emulator.pause();
        if (!isRemote) {
            doKill();
            return;
        }
        // SAVING stops input and frame handling in m_86600_ and drives the chunk sender.
        state = State.SAVING;
        byte[] saveData = emulator.getSaveRAM();
        if (saveData == null || saveData.length == 0) {
            doKill();
        } else {
            startChunkedUpload(saveData, this::doKill);
        }
    }

    /**
     * Writes the save RAM to saveFilePath, also as a backup in remote mode, then stops and
     * unregisters the emulator so the next open starts a new one.
     */
    private void doKill() {
        activeScreens.remove(cartridgeUuid, this);
        disconnectRelay();
        byte[] saveData = null;
        if (emulator != null) {
            saveData = emulator.getSaveRAM();
            if (saveFilePath != null && saveData != null && saveData.length > 0) {
                try {
                    Files.write(saveFilePath, saveData);
                    GBAMod.LOGGER.info("Saved backup to file: {} ({} bytes)", saveFilePath, saveData.length);
                } catch (Exception e) {
                    GBAMod.LOGGER.error("Failed to write backup save file", e);
                }
            }
        }
        // Removing from activeEmulators makes launchEmulator create a new emulator next time
        // instead of resuming this one.
        LibretroEmulator emu = activeEmulators.remove(cartridgeUuid);
        if (emu != null) {
            emu.stop();
        }
        if (instance == this) instance = null;
        if (texture != null) {
            Minecraft.m_91087_().m_91097_().m_118513_(textureLocation);
        }
        Minecraft.m_91087_().m_91152_(null);
        if (isRemote && state != State.SAVING && saveData != null && saveData.length > 0) {
            startChunkedUpload(saveData, () -> {});
        }
    }

    /**
     * Splits data into CHUNK_SIZE pieces, announces the total size and chunk count, and leaves
     * sending to the SAVING branch of m_86600_. onDone runs once, on confirmation, on empty input
     * or on an exception here.
     */
    private void startChunkedUpload(byte[] data, Runnable onDone) {
        try {
            if (data == null || data.length == 0) {
                onDone.run();
                return;
            }
            // Stored under the cartridge UUID, replacing any earlier callback for it;
            // onUploadConfirmed runs it on either outcome.
            pendingUploadCallbacks.put(cartridgeUuid, success -> {
                uploadChunks = null;
                onDone.run();
            });

            // Split into chunks right away
            int totalChunks = (data.length + CHUNK_SIZE - 1) / CHUNK_SIZE;
            uploadChunks = new ArrayList<>(totalChunks);
            uploadChunkIndex = 0;
            uploadChunkSent = new boolean[totalChunks];
            uploadStartTime = System.currentTimeMillis();
            lastChunkSendTime = 0; // Will be set on first tick

            for (int i = 0; i < totalChunks; i++) {
                int offset = i * CHUNK_SIZE;
                int size = Math.min(CHUNK_SIZE, data.length - offset);
                byte[] chunk = new byte[size];
                System.arraycopy(data, offset, chunk, 0, size);
                uploadChunks.add(chunk);
            }

            // Send upload start packet
            ModPackets.CHANNEL.sendToServer(new ModPackets.SaveUploadStartPacket(cartridgeUuid, data.length, totalChunks));

            GBAMod.LOGGER.info("Starting save upload for {} ({} bytes, {} chunks)", cartridgeUuid, data.length, totalChunks);
        } catch (Exception e) {
            // Any failure while preparing ends the upload and still runs onDone, so power-off
            // proceeds.
            uploadChunks = null;
            onDone.run();
        }
    }

    /**
     * With a screen open, this goes through powerOff, which does nothing unless that screen is
     * PLAYING. With no screen, the cached and paused emulator is stopped directly, without writing
     * its save RAM to the file.
     */
    public static void killProcess(UUID cartridgeUuid) {
        GBAScreen screen = activeScreens.get(cartridgeUuid);
        if (screen != null) {
            screen.powerOff();
        } else {
            LibretroEmulator emu = activeEmulators.remove(cartridgeUuid);
            if (emu != null) {
                emu.stop();
            }
        }
    }
}
