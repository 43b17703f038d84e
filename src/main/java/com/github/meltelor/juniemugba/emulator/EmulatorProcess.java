/*
 * Runs the emulator as a separate headless process and talks to it three ways: command-line
 * arguments at launch, a read-only memory-mapped file for video, and line-based text over stdin
 * and stdout. start extracts the binary from the jar and launches it, expects the shared-memory
 * file path and then READY on stdout, maps the file, and starts a reader thread that hands "sio"
 * lines to the callback and logs the rest. Send methods write one command per line and do nothing
 * until start succeeds. stop, a startup failure and a JVM shutdown hook all funnel into cleanup,
 * which kills the process and drops the mapping.
 */
package com.github.meltelor.juniemugba.emulator;

import com.github.meltelor.juniemugba.GBAMod;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class EmulatorProcess {

    /**
     * Shared memory holds a 4-byte little-endian frame counter at offset 0, then 240x160 pixels of
     * 4 bytes each.
     */
    private static final int FB_SIZE = 240 * 160 * 4; // 153600
    private static final int COUNT_SIZE = 4;
    private static final int SHM_SIZE = FB_SIZE + COUNT_SIZE; // 153604

    private Process process;
    private MappedByteBuffer shm;
    private BufferedWriter stdin;
    private boolean running = false;
    private String error;
    private String binaryPath;
    private Thread shutdownHook;
    private Thread stdoutThread;
    /**
     * The reader thread reads this field afresh on every sio line, so it can be set before or
     * after start.
     */
    private Consumer<Integer> sioCallback;

    private static final int FB_PIXELS = 240 * 160; // 38400
    private static final int FB_INTS = 240 * 160; // 38400

    /**
     * On any failure it sets error and returns without throwing; callers tell success from
     * isRunning and the reason from getError.
     */
    public void start(File instanceDir, String biosPath, String romPath, String savePath, boolean skipBios) {
        try {
            // Extraction happens on every start, overwriting any earlier copy.
            binaryPath = findOrExtractBinary(instanceDir);
            if (binaryPath == null) {
                error = "gba-emu binary not found for platform " + getPlatform();
                GBAMod.LOGGER.error(error);
                return;
            }

            File emuDir = new File(instanceDir, "emulators");
            emuDir.mkdirs();

            String libsDir = NativeLibLoader.getLibsDir(instanceDir);

            ProcessBuilder pb = new ProcessBuilder(binaryPath);
            // With a BIOS and a save the command becomes: binary -b bios rom --headless --shm-dir
            // emulators-dir --savegame save. skipBios drops the first pair, and a null or empty
            // savePath drops the last.
            if (!skipBios) {
                pb.command().add("-b");
                pb.command().add(biosPath);
            }
            pb.command().add(romPath);
            pb.command().add("--headless");
            pb.command().add("--shm-dir");
            pb.command().add(emuDir.getAbsolutePath());

            if (savePath != null && !savePath.isEmpty()) {
                pb.command().add("--savegame");
                pb.command().add(savePath);
            }

            // The libraries folder is prepended to the platform's library-path variable: an
            // existing "/usr/lib" on Linux yields "libsDir:/usr/lib", and an unset variable yields
            // just libsDir.
            Map<String, String> env = pb.environment();
            String envKey = NativeLibLoader.getLdPathEnv();
            String separator = NativeLibLoader.getPlatform().equals("windows") ? ";" : ":";
            String currentPath = env.getOrDefault(envKey, "");
            env.put(envKey, libsDir + (currentPath.isEmpty() ? "" : separator + currentPath));
            // Merging stderr into stdout lets the single reader see error output, both in the
            // failure dump and in the log thread.
            pb.redirectErrorStream(true);

            GBAMod.LOGGER.info("Starting gba-emu: {} ({}={})", String.join(" ", pb.command()), envKey, env.get(envKey));
            process = pb.start();

            BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String shmLine = stdout.readLine();
            // No first line means the emulator exited or printed nothing usable. The rest of its
            // output is read to end of stream and the exit code is awaited for the error text; an
            // interrupt restores the flag and reports -1.
            if (shmLine == null || shmLine.isEmpty()) {
                StringBuilder dump = new StringBuilder();
                String line;
                while ((line = stdout.readLine()) != null) {
                    dump.append(line).append("\n");
                }
                int exitCode;
                try {
                    exitCode = process.waitFor();
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    exitCode = -1;
                }
                error = "emulator did not provide shm path (exit=" + exitCode + ")\n" + dump;
                GBAMod.LOGGER.error(error);
                process.destroy();
                return;
            }

            GBAMod.LOGGER.info("Emulator shm: {}", shmLine);
            Path shmPath = Path.of(shmLine);
            // The mapping stays valid after the channel is closed, and little-endian order also
            // applies to the int views made from it later.
            FileChannel ch = FileChannel.open(shmPath, StandardOpenOption.READ);
            shm = ch.map(FileChannel.MapMode.READ_ONLY, 0, SHM_SIZE);
            shm.order(ByteOrder.LITTLE_ENDIAN);
            ch.close();

            String ready = stdout.readLine();
            // The second line must be exactly READY; anything else, including end of stream,
            // aborts start.
            if (!"READY".equals(ready)) {
                error = "emulator did not signal ready (got: " + ready + ")";
                process.destroy();
                return;
            }

            stdin = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
            running = true;
            GBAMod.LOGGER.info("Emulator process ready");

            // Consumes stdout until running is false or the stream ends. A line "sio 00FF" is
            // parsed as hex and passes 255 to the callback, and malformed hex is ignored.
            stdoutThread = new Thread(() -> {
                try {
                    String line;
                    while (running && (line = stdout.readLine()) != null) {
                        if (line.startsWith("sio ")) {
                            try {
                                int mask = Integer.parseInt(line.substring(4).trim(), 16);
                                GBAMod.LOGGER.info("[SIO-OUT] stdout read sio {}", String.format("%04X", mask));
                                Consumer<Integer> cb = sioCallback;
                                if (cb != null) cb.accept(mask);
                                else GBAMod.LOGGER.warn("[SIO-OUT] sioCallback is null!");
                            } catch (NumberFormatException ignored) {}
                        } else {
                            GBAMod.LOGGER.info("[gba-emu] {}", line);
                        }
                    }
                } catch (IOException ignored) {}
            }, "emu-stdout");
            stdoutThread.start();

            // The hook runs cleanup if the JVM exits while the emulator is still up, so the child
            // process gets force-killed.
            shutdownHook = new Thread(this::cleanup, "emu-shutdown");
            Runtime.getRuntime().addShutdownHook(shutdownHook);

        } catch (Exception e) {
            error = "Failed to start emulator: " + e.getMessage();
            GBAMod.LOGGER.error(error, e);
            // Undoes whatever part of startup already ran, such as a launched process.
            cleanup();
        }
    }

    public void setSioCallback(Consumer<Integer> callback) {
        this.sioCallback = callback;
    }

    /** Frame counter stored at the start of the shared memory; -1 if not mapped. */
    public int readFrameCount() {
        if (shm == null) return -1;
        return shm.getInt(0);
    }

    /** Returns a read-only int view of the framebuffer that follows the frame counter. */
    public IntBuffer getFramebuffer() {
        if (shm == null) return null;
        // Positioning at byte 4 makes asIntBuffer start after the counter. The view covers (153604
        // - 4) / 4 = 38400 ints, and the duplicate is capped at FB_PIXELS. The result is a live
        // view of the mapping, not a copy.
        shm.position(COUNT_SIZE);
        IntBuffer full = shm.asIntBuffer();
        IntBuffer sliced = full.duplicate();
        sliced.limit(FB_PIXELS);
        return sliced;
    }

    /** Audio is not read from shared memory; always returns 0. */
    public int readAudioSamples(short[] dest) {
        return 0;
    }

    public void sendKeys(int mask) {
        if (!running || stdin == null) return;
        try {
            // The mask goes out as four uppercase hex digits: 0x3FF becomes "keys 03FF".
            stdin.write(String.format("keys %04X\n", mask));
            stdin.flush();
        } catch (IOException e) {
            GBAMod.LOGGER.warn("Failed to send keys to emulator: {}", e.getMessage());
            // A write failure marks the process as not running, so later sends become no-ops and
            // isRunning reports false.
            running = false;
        }
    }

    public void sendSioData(int data) {
        if (!running || stdin == null) return;
        try {
            GBAMod.LOGGER.info("[SIO-IN] writing sio {} to stdin", String.format("%04X", data));
            // Unlike in sendKeys, a failed write here is ignored and leaves running unchanged.
            stdin.write(String.format("sio %04X\n", data));
            stdin.flush();
        } catch (IOException ignored) {}
    }

    public void sendRelayConnect(String host, int port, boolean isMaster) {
        GBAMod.LOGGER.info("[Relay] sendRelayConnect called: running={} stdin={}", running, stdin);
        if (!running || stdin == null) {
            GBAMod.LOGGER.error("[Relay] Cannot send relay connect: running={} stdin={}", running, stdin);
            return;
        }
        try {
            String role = isMaster ? "master" : "slave";
            // Example: host "localhost" and port 5000 as master sends "relay connect localhost
            // 5000 master".
            String cmd = String.format("relay connect %s %d %s\n", host, port, role);
            GBAMod.LOGGER.info("[Relay] Writing to stdin: {}", cmd.trim());
            stdin.write(cmd);
            stdin.flush();
            GBAMod.LOGGER.info("[Relay] Flush done");
        } catch (IOException e) {
            GBAMod.LOGGER.error("[Relay] IOException writing relay connect", e);
        }
    }

    public void sendCommand(String cmd) {
        if (!running || stdin == null) return;
        try {
            stdin.write(cmd + "\n");
            stdin.flush();
        } catch (IOException ignored) {}
    }

    public void sendVolume(int percent) {
        if (!running || stdin == null) return;
        try {
            // The percentage is clamped to 0..100 before sending: 150 is sent as 100 and -5 as 0.
            stdin.write("volume " + Math.min(100, Math.max(0, percent)) + "\n");
            stdin.flush();
        } catch (IOException e) {
            GBAMod.LOGGER.warn("Failed to send volume: {}", e.getMessage());
        }
    }

    public void pause() {
        if (!running || stdin == null) return;
        try {
            stdin.write("pause\n");
            stdin.flush();
        } catch (IOException ignored) {}
    }

    public void resume() {
        if (!running || stdin == null) return;
        try {
            stdin.write("resume\n");
            stdin.flush();
        } catch (IOException ignored) {}
    }

    public boolean isRunning() {
        // This also checks that the process is alive, so it turns false once the emulator exits on
        // its own.
        return running && process != null && process.isAlive();
    }

    public String getError() {
        return error;
    }

    public void stop() {
        // quit is written first; cleanup then force-kills the process if it is still alive and
        // waits up to two seconds.
        if (running && stdin != null) {
            try {
                stdin.write("quit\n");
                stdin.flush();
            } catch (IOException ignored) {
            }
        }
        cleanup();
    }

    private void cleanup() {
        running = false;
        if (shutdownHook != null) {
            try {
                // removeShutdownHook throws IllegalStateException once JVM shutdown has begun, as
                // when cleanup runs from the hook itself; that case is ignored.
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
            } catch (IllegalStateException ignored) {
            }
            shutdownHook = null;
        }
        if (stdoutThread != null && stdoutThread.isAlive()) {
            stdoutThread.interrupt();
        }
        if (process != null && process.isAlive()) {
            process.destroyForcibly();
            try {
                process.waitFor(2, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        // Clearing these makes every send method and both shared-memory reads return early after
        // cleanup.
        process = null;
        shm = null;
        stdin = null;
    }

    private String findOrExtractBinary(File instanceDir) {
        String os = getPlatform();
        String binName = os.equals("windows") ? "gba-emu.exe" : "gba-emu";

        File emuDir = new File(instanceDir, "emulators");
        File binary = new File(emuDir, binName);

        // The binary is copied from the jar resource /natives/<platform>/<name>, for example
        // /natives/windows/gba-emu.exe, into instanceDir/emulators. A missing resource returns
        // null.
        String resourcePath = "/natives/" + os + "/" + binName;
        URL url = EmulatorProcess.class.getResource(resourcePath);
        if (url == null) {
            GBAMod.LOGGER.error("Resource not found: {}", resourcePath);
            return null;
        }

        try {
            emuDir.mkdirs();
            try (InputStream in = url.openStream()) {
                Files.copy(in, binary.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            binary.setExecutable(true);
            GBAMod.LOGGER.info("Extracted gba-emu to {}", binary);
            return binary.getAbsolutePath();
        } catch (IOException e) {
            GBAMod.LOGGER.error("Failed to extract gba-emu binary", e);
            return null;
        }
    }

    private static String getPlatform() {
        String os = System.getProperty("os.name").toLowerCase();
        // Linux is checked first; anything that is neither Linux nor Windows maps to "unknown".
        if (os.contains("linux")) return "linux";
        if (os.contains("win")) return "windows";
        return "unknown";
    }
}
