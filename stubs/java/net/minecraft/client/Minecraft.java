// Stand-in for Minecraft's client: game directory, player, connection, screen, textures, resources, and a sound
// engine that opens an OpenAL device at start as the game's does. The stand-in host runs one per
// player and makes the acting player's the instance.
package net.minecraft.client;

import java.io.File;
import java.nio.ByteBuffer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Minecraft {
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;
    private static final Logger LOGGER = LoggerFactory.getLogger(Minecraft.class);
    private static volatile Minecraft instance;
    private static boolean soundEngineStarted;

    public final File f_91069_;
    public final Font font = new Font();
    public final Level f_91073_ = new Level(true);
    public LocalPlayer f_91074_;
    public Screen f_91080_;
    private final MinecraftServer singleplayerServer;
    private final ClientPacketListener connection = new ClientPacketListener();
    private final ResourceManager resourceManager = new ResourceManager();
    private final TextureManager textureManager = new TextureManager(resourceManager);

    /**
     * The game's constructor sets the static instance itself; this one leaves that to setInstance.
     */
    public Minecraft(File gameDirectory, MinecraftServer singleplayerServer) {
        this.f_91069_ = gameDirectory;
        this.singleplayerServer = singleplayerServer;
        startSoundEngine();
    }

    public static Minecraft m_91087_() { return instance; }

    public static void setInstance(Minecraft minecraft) { instance = minecraft; }

    public MinecraftServer m_91092_() { return singleplayerServer; }
    public ClientPacketListener m_91403_() { return f_91074_ != null ? connection : null; }
    public boolean m_91090_() { return singleplayerServer != null; }
    public TextureManager m_91097_() { return textureManager; }
    public ResourceManager m_91098_() { return resourceManager; }

    /**
     * A null screen stays null here; the game shows its title or death screen instead.
     */
    public void m_91152_(Screen screen) {
        if (f_91080_ != null) f_91080_.m_7861_();
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, GUI_WIDTH, GUI_HEIGHT);
    }

    /** Moves the OpenAL listener to the player, as the game's sound engine does each frame. */
    public void updateSoundListener() {
        if (f_91074_ == null || ALC10.alcGetCurrentContext() == 0L) return;
        Vec3 p = f_91074_.m_20182_();
        AL10.alListener3f(AL10.AL_POSITION, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_);
    }

    /** Opens the default OpenAL device with a context, once per JVM; the game runs on without sound when there is none. */
    private static synchronized void startSoundEngine() {
        if (soundEngineStarted) return;
        soundEngineStarted = true;
        long device = ALC10.alcOpenDevice((ByteBuffer) null);
        if (device == 0L) {
            LOGGER.warn("Sound engine: no OpenAL device, running without sound");
            return;
        }
        ALCCapabilities caps = ALC.createCapabilities(device);
        long context = ALC10.alcCreateContext(device, (int[]) null);
        ALC10.alcMakeContextCurrent(context);
        AL.createCapabilities(caps);
        LOGGER.info("Sound engine started: {}", ALC10.alcGetString(device, ALC10.ALC_DEVICE_SPECIFIER));
    }
}
