package com.github.meltelor.juniemugba.emulator;

import com.github.meltelor.juniemugba.GBAMod;

import java.io.File;

/**
 * Extracts native libraries (gpSP core + libretro bridge) from mod resources.
 * The extraction directory is cached after the first call to getLibsDir.
 */
public class NativeLibLoader {

    private static String libsDir = null;

    public static void load() {
        // Nothing to do; extraction happens in getLibsDir(instanceDir)
    }

    public static String getPlatform() {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("linux")) return "linux";
        if (os.contains("win")) return "windows";
        return "unknown";
    }

    private static String[] getLibNames() {
        return switch (getPlatform()) {
            case "linux" -> new String[]{"gpsp_libretro.so", "libretro-bridge.so"};
            case "windows" -> new String[]{"gpsp_libretro.dll", "libretro-bridge.dll"};
            // On an unknown platform nothing is extracted, but the folder is still created.
            default -> new String[]{};
        };
    }

    /** Returns the directory where native libs are extracted. */
    public static String getLibsDir(File instanceDir) {
        // Cached after the first call, so later calls return the first directory even when given a
        // different instanceDir.
        if (libsDir != null) return libsDir;

        String platform = getPlatform();
        File libsFolder = new File(instanceDir, "gba-libs");
        libsFolder.mkdirs();

        for (String lib : getLibNames()) {
            String resourcePath = "/natives/" + platform + "/" + lib;
            java.net.URL url = NativeLibLoader.class.getResource(resourcePath);
            // A missing resource is only logged, and the directory is still returned.
            if (url == null) {
                GBAMod.LOGGER.warn("Native lib not bundled: {} (not a problem if static linking)", resourcePath);
                continue;
            }

            File target = new File(libsFolder, lib);
            try {
                try (java.io.InputStream in = url.openStream()) {
                    // Unlike LibretroEmulator, which skips files already present, this overwrites
                    // them on the first call.
                    java.nio.file.Files.copy(in, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
                // Readable by the owner only.
                target.setReadable(true, true);
                GBAMod.LOGGER.info("Extracted {} to {}", lib, target);
            } catch (java.io.IOException e) {
                GBAMod.LOGGER.error("Failed to extract {}", lib, e);
            }
        }

        libsDir = libsFolder.getAbsolutePath();
        return libsDir;
    }

    public static String getLdPathEnv() {
        return switch (getPlatform()) {
            case "linux" -> "LD_LIBRARY_PATH";
            case "windows" -> "PATH";
            // Unknown platforms fall back to LD_LIBRARY_PATH.
            default -> "LD_LIBRARY_PATH";
        };
    }
}
