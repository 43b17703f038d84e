/*
 * Keeps one save file per player UUID under a GBAsaves folder in the world directory, and
 * assembles saves that arrive over the network in chunks. init must run first, because loadSave
 * and saveSave do nothing while baseDir is null. An upload is driven by handleUploadStart, then
 * handleUploadChunk for each chunk, then isUploadComplete and finishUpload, which writes the
 * joined bytes through saveSave. Pending uploads live in a concurrent map keyed by UUID, and
 * cleanupStaleUploads drops the idle ones.
 */
package com.github.meltelor.juniemugba.network;

import com.github.meltelor.juniemugba.GBAMod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SaveManager {
    private static SaveManager instance;
    /**
     * 1 << 20 is 1,048,576 bytes, the largest totalSize handleUploadStart accepts.
     */
    private static final int MAX_SAVE_SIZE = 1 << 20; // well above the largest GBA save (128 KiB flash)
    private Path baseDir;
    /**
     * Holds at most one upload per UUID, because a new start replaces any earlier entry.
     */
    private final Map<UUID, PendingUpload> pendingUploads = new ConcurrentHashMap<>();

    /**
     * Chunk bytes are appended to buffer in arrival order, not placed by index, so the file is the
     * chunks in the order they were accepted.
     */
    private static class PendingUpload {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final int totalSize;
        final int totalChunks;
        int receivedChunks;
        /**
         * One flag per chunk index, used only to reject duplicates.
         */
        final boolean[] receivedChunkFlags;
        long lastChunkTime;

        PendingUpload(int totalSize, int totalChunks) {
            this.totalSize = totalSize;
            this.totalChunks = totalChunks;
            this.receivedChunkFlags = new boolean[totalChunks];
            this.lastChunkTime = System.currentTimeMillis();
        }
    }

    public static SaveManager getInstance() {
        // Created lazily on first call, with no locking.
        if (instance == null) instance = new SaveManager();
        return instance;
    }

    public void init(Path worldDir) {
        baseDir = worldDir.resolve("GBAsaves");
        try {
            Files.createDirectories(baseDir);
        } catch (IOException e) {
            GBAMod.LOGGER.error("Failed to create GBAsaves dir", e);
        }
    }

    public byte[] loadSave(UUID uuid) {
        // Reads before init, a missing file and a failed read all give an empty array, so callers
        // cannot tell these cases apart.
        if (baseDir == null) return new byte[0];
        Path file = baseDir.resolve(uuid.toString()).resolve("save.sav");
        if (Files.exists(file)) {
            try {
                return Files.readAllBytes(file);
            } catch (IOException e) {
                GBAMod.LOGGER.warn("Failed to read save for {}: {}", uuid, e.getMessage());
            }
        }
        return new byte[0];
    }

    public void saveSave(UUID uuid, byte[] data) {
        if (baseDir == null) return;
        Path dir = baseDir.resolve(uuid.toString());
        try {
            Files.createDirectories(dir);
            Files.write(dir.resolve("save.sav"), data);
            GBAMod.LOGGER.info("Saved save for {} ({} bytes)", uuid, data.length);
        } catch (IOException e) {
            GBAMod.LOGGER.error("Failed to write save for {}: {}", uuid, e.getMessage());
        }
    }

    public void handleUploadStart(UUID uuid, int totalSize, int totalChunks) {
        // Requiring totalChunks <= totalSize lets each chunk carry at least one byte. Zero bytes
        // with zero chunks is accepted, counts as complete at once and saves an empty file.
        if (totalSize < 0 || totalSize > MAX_SAVE_SIZE || totalChunks < 0 || totalChunks > totalSize) {
            GBAMod.LOGGER.warn("Refused upload for {} ({} bytes, {} chunks)", uuid, totalSize, totalChunks);
            return;
        }
        pendingUploads.put(uuid, new PendingUpload(totalSize, totalChunks));
        GBAMod.LOGGER.info("Upload start for {} ({} bytes, {} chunks)", uuid, totalSize, totalChunks);
    }

    public void handleUploadChunk(UUID uuid, int chunkIndex, byte[] data) {
        PendingUpload upload = pendingUploads.get(uuid);
        if (upload == null) {
            GBAMod.LOGGER.warn("Received chunk {} for unknown upload {}", chunkIndex, uuid);
            return;
        }
        if (chunkIndex < 0 || chunkIndex >= upload.totalChunks) {
            GBAMod.LOGGER.warn("Received chunk {} out of range for {} (total: {})", chunkIndex, uuid, upload.totalChunks);
            return;
        }
        if (upload.receivedChunkFlags[chunkIndex]) {
            GBAMod.LOGGER.debug("Duplicate chunk {} for {}, ignoring", chunkIndex, uuid);
            return;
        }
        // Example: totalSize 100, and chunks of 40 and 40 are already in, so a 30-byte chunk is
        // refused because 80 + 30 > 100.
        if (upload.buffer.size() + data.length > upload.totalSize) {
            GBAMod.LOGGER.warn("Received chunk {} past the declared {} bytes for {}", chunkIndex, upload.totalSize, uuid);
            return;
        }
        // The flag is set only after every check passes, so a refused chunk can be sent again
        // under the same index.
        upload.receivedChunkFlags[chunkIndex] = true;
        // Only accepted chunks reset the idle timer that cleanupStaleUploads reads.
        upload.lastChunkTime = System.currentTimeMillis();
        try {
            upload.buffer.write(data);
            upload.receivedChunks++;
            GBAMod.LOGGER.debug("Received chunk {}/{} for {} ({} bytes)",
                    chunkIndex + 1, upload.totalChunks, uuid, data.length);
        } catch (IOException e) {
            GBAMod.LOGGER.error("Failed to buffer chunk {} for {}", chunkIndex, uuid);
        }
    }

    /** Returns true when all chunks have been received. */
    public boolean isUploadComplete(UUID uuid) {
        PendingUpload upload = pendingUploads.get(uuid);
        // Only the count is compared, not whether the buffer reached totalSize.
        return upload != null && upload.receivedChunks >= upload.totalChunks;
    }

    /** Completes the upload — writes buffered data to disk. */
    public void finishUpload(UUID uuid) {
        // Removing first means a second finishUpload for the same UUID finds nothing. The write
        // below goes ahead whether or not every chunk arrived.
        PendingUpload upload = pendingUploads.remove(uuid);
        if (upload == null) {
            GBAMod.LOGGER.warn("finishUpload called for unknown upload {}", uuid);
            return;
        }
        GBAMod.LOGGER.info("Finishing upload for {} (received {}/{}, buffer size: {} bytes)",
                uuid, upload.receivedChunks, upload.totalChunks, upload.buffer.size());
        saveSave(uuid, upload.buffer.toByteArray());
    }

    /** Removes uploads that have been pending for more than 30 seconds without a new chunk. */
    public void cleanupStaleUploads() {
        long now = System.currentTimeMillis();
        long timeoutMs = 30_000;

        pendingUploads.entrySet().removeIf(entry -> {
            PendingUpload upload = entry.getValue();
            // Idle time is counted from the start or from the last accepted chunk, whichever is
            // later.
            if (now - upload.lastChunkTime > timeoutMs) {
                GBAMod.LOGGER.warn("Upload {} timed out after {}ms (received {}/{})",
                        entry.getKey(), timeoutMs, upload.receivedChunks, upload.totalChunks);
                return true;
            }
            return false;
        });
    }
}
