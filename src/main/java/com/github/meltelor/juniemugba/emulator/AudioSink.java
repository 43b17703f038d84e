/*
 * Wraps a javax.sound SourceDataLine: open picks the first usable sample rate, write feeds PCM
 * without blocking the caller, and close drains and releases the line. These three methods are
 * synchronized on the instance, while the atomic flag lets isOpen be read without the lock.
 */
package com.github.meltelor.juniemugba.emulator;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Plays 16-bit signed little-endian stereo PCM audio via javax.sound.
 */
public class AudioSink {

    private final AtomicBoolean open = new AtomicBoolean(false);
    private SourceDataLine line;
    private AudioFormat format;

    public synchronized void open(double sampleRate) {
        if (open.get()) return;
        // Candidates are tried in order: the requested rate, then 48000, then 44100. A rate of 0
        // or below is skipped, a LineUnavailableException moves on to the next rate, and any other
        // exception ends the attempt with the sink still closed.
        float[] rates = {(float) sampleRate, 48000, 44100};
        for (float rate : rates) {
            if (rate <= 0) continue;
            try {
                format = new AudioFormat(rate, 16, 2, true, false);
                DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
                if (AudioSystem.isLineSupported(info)) {
                    line = (SourceDataLine) AudioSystem.getLine(info);
                    // The line buffer is 8192 bytes, which is 2048 stereo frames at 4 bytes each.
                    line.open(format, 8192);
                    line.start();
                    open.set(true);
                    return;
                }
            } catch (LineUnavailableException e) {
                // try next rate
            } catch (Exception e) {
                System.err.println("[AudioSink] Error: " + e.getMessage());
                return;
            }
        }
        System.err.println("[AudioSink] No supported audio format found");
    }

    /**
     * Write 16-bit PCM bytes to the line.
     * Drops the whole chunk if the line can't take it without blocking.
     */
    public synchronized void write(byte[] pcmData, int offset, int length) {
        if (!open.get() || line == null || length <= 0) return;
        int avail = line.available();
        // Example: with 4096 bytes free and a 6000-byte chunk, nothing is written.
        if (avail >= length) {
            line.write(pcmData, offset, length);
        }
    }

    public synchronized void close() {
        if (!open.get()) return;
        open.set(false);
        if (line != null) {
            // drain blocks until buffered audio has played, so close can wait on playback.
            line.drain();
            line.stop();
            line.close();
            line = null;
        }
    }

    public boolean isOpen() { return open.get(); }
}
