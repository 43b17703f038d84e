/*
 * Plays streamed 16-bit stereo PCM through one OpenAL source placed in world coordinates, rotating
 * four buffers through its queue. play first reclaims the buffers the source has finished with. It
 * then fills free ones in round-robin order and restarts the source if it has stopped. The active
 * flag, set by start and cleared by stop, gates playback. valid records whether OpenAL setup
 * succeeded and is cleared by destroy; every AL call needs a current OpenAL context.
 */
package com.github.meltelor.juniemugba.emulator;

import com.github.meltelor.juniemugba.GBAMod;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import net.minecraft.world.phys.Vec3;

import org.lwjgl.BufferUtils;

import static org.lwjgl.openal.AL10.*;

/**
 * OpenAL-based positional audio player.
 * Streams PCM audio through a single positional source in the 3D world.
 */
public class PositionalAudioPlayer {

    private int sourceId;
    private final int[] bufferIds;
    /**
     * Indexed like bufferIds; play and stop keep the two arrays in step.
     */
    private final int[] bufferStatus; // 0=free, 1=queued
    /**
     * play starts its search for a free buffer here and moves it past each buffer it takes, so
     * buffers are reused in rotation.
     */
    private int writeIndex;
    private int sampleRate = 44100;
    private Vec3 position;
    private boolean active;
    private boolean valid;

    private static final int NUM_BUFFERS = 4;
    /**
     * At 4 bytes per stereo 16-bit frame, one buffer holds at most 16384 bytes.
     */
    private static final int BUFFER_SAMPLES = 4096; // stereo samples per buffer

    public PositionalAudioPlayer() {
        bufferIds = new int[NUM_BUFFERS];
        bufferStatus = new int[NUM_BUFFERS];
        valid = init();
    }

    /**
     * Returns false if creating the source fails or any AL error is pending after setup, which
     * leaves every playback call a no-op.
     */
    private boolean init() {
        try {
            sourceId = alGenSources();
            int err = alGetError();
            if (err != AL_NO_ERROR) {
                return false;
            }

            // Positional audio settings
            alSourcef(sourceId, AL_ROLLOFF_FACTOR, 0.5f);
            alSourcef(sourceId, AL_REFERENCE_DISTANCE, 2.0f);
            alSourcef(sourceId, AL_MAX_DISTANCE, 30.0f); // no further attenuation beyond 30 blocks
            alSourcei(sourceId, AL_LOOPING, AL_FALSE);
            // Because the source is not listener-relative, AL_POSITION is read as an absolute
            // position and attenuates with distance to the listener.
            alSourcei(sourceId, AL_SOURCE_RELATIVE, AL_FALSE);

            // Create buffers
            IntBuffer buf = BufferUtils.createIntBuffer(NUM_BUFFERS);
            alGenBuffers(buf);
            buf.get(bufferIds);
            for (int i = 0; i < NUM_BUFFERS; i++) {
                bufferStatus[i] = 0;
            }
            writeIndex = 0;
            bufferCount = 0;
            return alGetError() == AL_NO_ERROR;
        } catch (Exception e) {
            GBAMod.LOGGER.error("Failed to init positional audio", e);
            return false;
        }
    }

    public void setSampleRate(int rate) {
        this.sampleRate = rate;
    }

    public void setPosition(Vec3 pos) {
        this.position = pos;
        // While inactive or invalid, the position is only stored; play applies the stored value on
        // its next call.
        if (active && valid && pos != null) {
            alSource3f(sourceId, AL_POSITION, (float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_);
        }
    }

    // Number of buffers currently queued on the source
    private int bufferCount;

    /** Queue PCM audio data. Non-blocking; drops data if no buffer available. */
    public void play(byte[] pcmData, int frames) {
        if (!valid || !active || frames <= 0 || pcmData == null) return;

        try {
            // Reclaim processed buffers
            int processed = alGetSourcei(sourceId, AL_BUFFERS_PROCESSED);
            // processed counts buffers the source has finished playing; each unqueued id is
            // matched back to its slot so that slot can be refilled.
            while (processed > 0) {
                int bufId = alSourceUnqueueBuffers(sourceId);
                // Find and mark this buffer as free
                for (int i = 0; i < NUM_BUFFERS; i++) {
                    if (bufferIds[i] == bufId) {
                        bufferStatus[i] = 0;
                        bufferCount--;
                        break;
                    }
                }
                processed--;
            }

            // Update position
            if (position != null) {
                alSource3f(sourceId, AL_POSITION, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_);
            }

            // Split 16-bit interleaved stereo data into buffer-sized chunks
            int bytesPerFrame = 2 * 2; // stereo 16-bit
            // Example: 800 frames is 3200 bytes and fits one buffer; 10000 frames is 40000 bytes,
            // split into 16384, 16384 and 7232 if three buffers are free.
            int totalBytes = frames * bytesPerFrame;
            int offset = 0;
            while (offset < totalBytes) {
                int bufIdx = -1;
                for (int i = 0; i < NUM_BUFFERS; i++) {
                    int tryIdx = (writeIndex + i) % NUM_BUFFERS;
                    if (bufferStatus[tryIdx] == 0) {
                        bufIdx = tryIdx;
                        writeIndex = (tryIdx + 1) % NUM_BUFFERS;
                        break;
                    }
                }
                // The remainder is lost, so input that arrives faster than playback drops audio
                // instead of blocking.
                if (bufIdx < 0) break; // no free buffer, drop rest

                int chunkBytes = Math.min(totalBytes - offset, BUFFER_SAMPLES * bytesPerFrame);
                ByteBuffer audioData = BufferUtils.createByteBuffer(chunkBytes);
                audioData.put(pcmData, offset, chunkBytes);
                audioData.flip();

                // Each chunk is uploaded at the current sampleRate, so setSampleRate affects only
                // chunks queued after it.
                alBufferData(bufferIds[bufIdx], AL_FORMAT_STEREO16, audioData, sampleRate);
                alSourceQueueBuffers(sourceId, bufferIds[bufIdx]);
                bufferStatus[bufIdx] = 1;
                bufferCount++;

                offset += chunkBytes;
            }

            // Ensure source is playing
            int state = alGetSourcei(sourceId, AL_SOURCE_STATE);
            // Restarts the source when it has run dry and stopped, or was never started.
            if (state != AL_PLAYING) {
                alSourcePlay(sourceId);
            }
        } catch (Exception e) {
            GBAMod.LOGGER.error("Positional audio play error", e);
        }
    }

    public void start() {
        this.active = true;
    }

    /**
     * Stopping the source marks all its queued buffers processed, so each can be unqueued and
     * every slot reset to free. AL errors here are swallowed, but the slots are reset anyway.
     */
    public void stop() {
        this.active = false;
        if (!valid) return;
        try {
            alSourceStop(sourceId);
            int queued = alGetSourcei(sourceId, AL_BUFFERS_QUEUED);
            while (queued > 0) {
                alSourceUnqueueBuffers(sourceId);
                queued--;
            }
        } catch (Exception e) { /* context may already be invalid — ignore */ }
        for (int i = 0; i < NUM_BUFFERS; i++) {
            bufferStatus[i] = 0;
        }
        bufferCount = 0;
    }

    /** Releases the OpenAL source and buffers. After this, play()/stop() are no-ops. */
    public void destroy() {
        // stop runs first so the buffers are detached from the source before they are deleted.
        stop();
        if (!valid) return;
        try {
            alDeleteSources(sourceId);
            IntBuffer buf = BufferUtils.createIntBuffer(NUM_BUFFERS);
            buf.put(bufferIds);
            buf.flip();
            alDeleteBuffers(buf);
        } catch (Exception e) { /* context already destroyed — ignore */ }
        valid = false;
    }
}
