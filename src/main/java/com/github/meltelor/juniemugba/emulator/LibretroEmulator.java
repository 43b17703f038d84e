/*
 * Runs one libretro core instance through a native bridge library and drives it from a daemon
 * thread aiming at 60 frames per second. start loads the bridge, unpacks the core from bundled
 * resources into a libs directory, then calls nativeInit; the id it returns replaces the
 * provisional one for every later native call. The frame thread publishes the latest video and
 * audio arrays through volatile fields for other threads to read. When an OpenAL context existed
 * at start, it also feeds audio to a PositionalAudioPlayer. pause, resume and stop coordinate with
 * that thread through the running and paused flags and frameLock.
 */
package com.github.meltelor.juniemugba.emulator;

import com.github.meltelor.juniemugba.GBAMod;

import java.io.File;

/**
 * A libretro emulator instance.
 *
 * Native calls go through the libretro-bridge. The instance ID is returned
 * by nativeInit and used for all subsequent calls.
 */
public class LibretroEmulator {

    /**
     * Source of provisional ids: each constructor call takes the next value, and a successful
     * start overwrites it with the id nativeInit returns.
     */
    private static int nextInstanceId = 0;
    private int instanceId;

    private final String romFileName;
    private final String coreName; // "gpsp" by default
    private volatile Thread frameThread;
    private volatile boolean running;
    private volatile boolean paused;
    /**
     * Both arrays keep the last non-null result from native code, so readers see the previous
     * frame's data when a frame yields none.
     */
    private volatile byte[] videoBuffer;
    private volatile byte[] audioBuffer;
    /**
     * Incremented only by the frame thread, once per unpaused iteration.
     */
    private volatile int frameCount;
    private volatile String error;
    /**
     * Last mask passed to setKeys, kept so getKeys can answer without a native call.
     */
    private int keys;
    private int stalledFrames;
    /**
     * lastFrameCount and lastFrameTime are used only by the frame thread to notice when frameCount
     * stops advancing.
     */
    private int lastFrameCount;
    private long lastFrameTime;
    private final Object frameLock = new Object();

    private static final int TARGET_FPS = 60;
    /**
     * 1_000_000_000 / 60 truncates to 16_666_666 ns per frame.
     */
    private static final int TARGET_NS = 1_000_000_000 / TARGET_FPS;
    private static final int STALL_THRESHOLD_MS = 2000; // warn if no frame progress for 2s

    private volatile net.minecraft.world.phys.Vec3 audioPosition;
    /**
     * Null unless start found a current OpenAL context, so every use checks for null.
     */
    private PositionalAudioPlayer audioPlayer;

    public LibretroEmulator(String romFileName, String coreName) {
        this.instanceId = nextInstanceId++;
        this.romFileName = romFileName;
        this.coreName = coreName;
    }

    public LibretroEmulator(String romFileName) {
        this(romFileName, "gpsp");
    }

    // --- Library loading ---

    private static boolean nativeLibLoaded = false;

    /**
     * Once System.load has succeeded, the static flag makes later calls no-ops. A failure is only
     * logged and leaves the flag false, so the next call retries, and callers such as start must
     * check the flag.
     */
    public static void loadNativeLib(File libsDir) {
        if (nativeLibLoaded) return;
        try {
            String os = getPlatform();
            String libName = switch (os) {
                case "windows" -> "libretro-bridge.dll";
                default -> "libretro-bridge.so";
            };
            File libFile = new File(libsDir, libName);
            // A file already at that path is loaded as is; the bundled copy is written only when
            // nothing exists there yet.
            if (!libFile.exists()) {
                String resourcePath = "/natives/" + os + "/" + libName;
                java.net.URL url = LibretroEmulator.class.getResource(resourcePath);
                if (url == null) throw new java.io.IOException("Resource not found: " + resourcePath);
                libsDir.mkdirs();
                try (java.io.InputStream in = url.openStream()) {
                    java.nio.file.Files.copy(in, libFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
                libFile.setExecutable(true);
            }
            System.load(libFile.getAbsolutePath());
            nativeLibLoaded = true;
            GBAMod.LOGGER.info("Loaded libretro-bridge from {}", libFile);
        } catch (Exception e) {
            GBAMod.LOGGER.error("Failed to load libretro-bridge", e);
        }
    }

    /**
     * Uses the same unpack-on-first-use scheme as loadNativeLib, but per core: coreName gpsp on
     * Linux becomes gpsp_libretro.so under libsDir. Returns the absolute path, or null after
     * logging when the resource is missing or copying fails.
     */
    public static String extractCore(File libsDir, String coreName) {
        try {
            String os = getPlatform();
            String coreFile = switch (os) {
                case "windows" -> coreName + "_libretro.dll";
                default -> coreName + "_libretro.so";
            };
            File coreFileObj = new File(libsDir, coreFile);
            if (!coreFileObj.exists()) {
                String resourcePath = "/natives/" + os + "/" + coreFile;
                java.net.URL url = LibretroEmulator.class.getResource(resourcePath);
                if (url == null) {
                    GBAMod.LOGGER.error("Core resource not found: {}", resourcePath);
                    return null;
                }
                libsDir.mkdirs();
                try (java.io.InputStream in = url.openStream()) {
                    java.nio.file.Files.copy(in, coreFileObj.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
                coreFileObj.setExecutable(true);
            }
            return coreFileObj.getAbsolutePath();
        } catch (Exception e) {
            GBAMod.LOGGER.error("Failed to extract core", e);
            return null;
        }
    }

    // --- Lifecycle ---

    public boolean start(File instanceDir, String romPath, String savePath) {
        // Returns false with error set at the first step that fails: bridge load, core extraction,
        // nativeInit, or any exception. The frame thread starts only after all of these succeed.
        try {
            String libsDirPath = NativeLibLoader.getLibsDir(instanceDir);
            File libsDir = new File(libsDirPath);
            loadNativeLib(libsDir);
            if (!nativeLibLoaded) {
                error = "Failed to load libretro-bridge";
                return false;
            }

            String corePath = extractCore(libsDir, coreName);
            if (corePath == null) {
                error = "Failed to extract " + coreName + " core";
                return false;
            }

            // A null or empty save path reaches native code as null, and no core options are
            // passed.
            int result = nativeInit(instanceId, corePath, romPath,
                savePath != null && !savePath.isEmpty() ? savePath : null, null);
            // A negative result means failure, and the bridge's last error text is appended to the
            // message.
            if (result < 0) {
                error = "nativeInit failed: " + result + " - " + nativeGetLastError();
                GBAMod.LOGGER.error(error);
                return false;
            }

            instanceId = result; // native returns actual instance ID
            // running must be true before the thread starts, or frameLoop would exit on its first
            // check.
            running = true;
            // Sound at the player's position, where the client has an OpenAL context
            if (org.lwjgl.openal.ALC10.alcGetCurrentContext() != 0L) {
                audioPlayer = new PositionalAudioPlayer();
                // The rate is read from the initialized core, so this must follow nativeInit; the
                // cast drops any fractional part.
                audioPlayer.setSampleRate((int) getAudioSampleRate());
                audioPlayer.start();
            }
            frameThread = new Thread(this::frameLoop, "gba-frame-" + instanceId);
            // As a daemon, the thread does not keep the JVM alive if stop is never called.
            frameThread.setDaemon(true);
            frameThread.start();

            GBAMod.LOGGER.info("LibretroEmulator {} started: core={} rom={}", instanceId, corePath, romPath);
            return true;
        } catch (Exception e) {
            error = "Failed to start: " + e.getMessage();
            GBAMod.LOGGER.error(error, e);
            return false;
        }
    }

    /**
     * Each iteration runs one frame unless paused, then sleeps until the next deadline. nextFrame
     * advances by a fixed step rather than from the current time. A late frame therefore leaves
     * sleepNs negative and the next frame runs at once, so the loop catches up instead of
     * drifting.
     */
    private void frameLoop() {
        long nextFrame = System.nanoTime();
        lastFrameTime = System.currentTimeMillis();
        while (running) {
            if (!paused) {
                nativeRunFrame(instanceId);

                byte[] vb = nativeGetVideoBuffer(instanceId);
                if (vb != null) {
                    videoBuffer = vb;
                }
                byte[] ab = nativeGetAudioBuffer(instanceId);
                if (ab != null) {
                    audioBuffer = ab;
                    // Checking paused under frameLock pairs with pause: once pause returns, no
                    // play call can begin on the stopped player.
                    synchronized (frameLock) {
                        if (audioPlayer != null && !paused) {
                            audioPlayer.setPosition(audioPosition);
                            audioPlayer.play(ab, getAudioFrames());
                        }
                    }
                }
                frameCount++;
            }
            long now = System.currentTimeMillis();
            // While paused, frameCount does not change but the else branch is skipped, so pausing
            // never logs a stall. Once the 2000 ms limit is passed, the warning repeats on every
            // iteration.
            if (frameCount != lastFrameCount) {
                lastFrameCount = frameCount;
                lastFrameTime = now;
            } else if (!paused && now - lastFrameTime > STALL_THRESHOLD_MS) {
                GBAMod.LOGGER.warn("[Emu {}] Stall detected — no frame progress for {}ms (frame={})",
                    instanceId, now - lastFrameTime, frameCount);
            }

            nextFrame += TARGET_NS;
            long sleepNs = nextFrame - System.nanoTime();
            if (sleepNs > 0) {
                try {
                    long sleepMs = sleepNs / 1_000_000;
                    // Example: sleepNs of 10_500_000 gives sleepMs 10. On Windows the thread
                    // sleeps 8 ms, then yields until 2 ms before nextFrame; elsewhere it sleeps 10
                    // ms plus 500_000 ns. With sleepMs of 2 or less, Windows also takes the plain
                    // sleep.
                    if (getPlatform().equals("windows") && sleepMs > 2) {
                        Thread.sleep(sleepMs - 2);
                        // Busy-wait the last ~2ms for precision
                        while (System.nanoTime() < nextFrame - 2_000_000) {
                            Thread.yield();
                        }
                    } else {
                        Thread.sleep(sleepMs, (int)(sleepNs % 1_000_000));
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the loop even while running is still true.
                    break;
                }
            }
        }
    }

    /**
     * The mask goes to the core right away rather than being picked up by the frame thread.
     */
    public void setKeys(int mask) {
        this.keys = mask;
        nativeSetInput(instanceId, mask);
    }

    /**
     * Only stored here; the frame thread hands it to the player just before each audio chunk it
     * plays.
     */
    public void setAudioPosition(net.minecraft.world.phys.Vec3 pos) {
        this.audioPosition = pos;
    }

    public int getKeys() { return keys; }
    public byte[] getVideoBuffer() { return videoBuffer; }
    /**
     * Width, height, audio frame count and sample rate are queried from native code on every call,
     * not cached.
     */
    public int getVideoWidth() { return nativeGetVideoWidth(instanceId); }
    public int getVideoHeight() { return nativeGetVideoHeight(instanceId); }
    public byte[] getAudioBuffer() { return audioBuffer; }
    public int getAudioFrames() { return nativeGetAudioFrames(instanceId); }
    public double getAudioSampleRate() { return nativeGetAudioSampleRate(instanceId); }
    public int getFrameCount() { return frameCount; }
    public int getInstanceId() { return instanceId; }
    public String getError() { return error; }
    public boolean isRunning() { return running; }

    /**
     * Holding frameLock makes setting the flag and stopping the player one step as seen by the
     * frame thread's audio block.
     */
    public void pause() {
        synchronized (frameLock) {
            paused = true;
            if (audioPlayer != null) audioPlayer.stop();
        }
    }

    /**
     * The player is reactivated before paused clears, so the first resumed frame's audio is not
     * dropped by an inactive player.
     */
    public void resume() {
        if (audioPlayer != null) audioPlayer.start();
        paused = false;
    }

    /**
     * The order matters: running is cleared, the thread is joined, then the player and native
     * instance are released. An interrupt during the join is remembered and the join retried, and
     * the interrupt flag is set again on the calling thread afterwards.
     */
    public void stop() {
        running = false;
        if (frameThread != null) {
            // The frame in progress must end before its player and native instance are freed
            boolean interrupted = false;
            while (frameThread.isAlive()) {
                try { frameThread.join(); } catch (InterruptedException e) { interrupted = true; }
            }
            if (interrupted) Thread.currentThread().interrupt();
            frameThread = null;
        }
        if (audioPlayer != null) {
            audioPlayer.destroy();
            audioPlayer = null;
        }
        nativeDestroy(instanceId);
    }

    /**
     * Save RAM access and the netplay calls below go straight to native code with this instance's
     * id.
     */
    public byte[] getSaveRAM() { return nativeGetSaveRAM(instanceId); }
    public void setSaveRAM(byte[] data) { nativeSetSaveRAM(instanceId, data); }
    public void saveSaveFile(String path) { nativeSaveSaveFile(instanceId, path); }

    // --- Netplay ---

    public boolean startNetplay(int clientId) { return nativeStartNetplay(instanceId, clientId); }
    public byte[] takeNetpacketSendData() { return nativeTakeNetpacketSendData(instanceId); }
    public void pushNetpacketRecvData(byte[] data) { nativePushNetpacketRecvData(instanceId, data); }
    public void stopNetplay() { nativeStopNetplay(instanceId); }

    // --- Platform ---

    private static String getPlatform() {
        // linux is tested before win. Any other os.name yields unknown, which maps to the .so
        // names and a /natives/unknown/ resource path.
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("linux")) return "linux";
        if (os.contains("win")) return "windows";
        return "unknown";
    }

    // --- Native methods ---

    private static native int nativeInit(int instanceId, String corePath, String romPath, String savePath, String options);
    /**
     * Every native method is static and takes the instance id first, so one bridge library serves
     * all emulator instances.
     */
    private static native String nativeGetLastError();
    private static native void nativeRunFrame(int instanceId);
    private static native byte[] nativeGetVideoBuffer(int instanceId);
    private static native int nativeGetVideoWidth(int instanceId);
    private static native int nativeGetVideoHeight(int instanceId);
    private static native byte[] nativeGetAudioBuffer(int instanceId);
    private static native int nativeGetAudioFrames(int instanceId);
    private static native double nativeGetAudioSampleRate(int instanceId);
    private static native void nativeSetInput(int instanceId, int mask);
    private static native byte[] nativeGetSaveRAM(int instanceId);
    private static native boolean nativeSetSaveRAM(int instanceId, byte[] data);
    private static native void nativeSaveSaveFile(int instanceId, String path);
    private static native void nativeDestroy(int instanceId);
    private static native boolean nativeStartNetplay(int instanceId, int clientId);
    private static native byte[] nativeTakeNetpacketSendData(int instanceId);
    private static native void nativePushNetpacketRecvData(int instanceId, byte[] data);
    private static native void nativeStopNetplay(int instanceId);
}
