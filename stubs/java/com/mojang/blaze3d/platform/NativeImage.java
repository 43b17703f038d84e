// Stand-in for Minecraft 1.20.1's NativeImage: RGBA pixels (ints 0xAABBGGRR) in native memory; not Mojang's code.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;
import org.lwjgl.system.MemoryUtil;

public class NativeImage implements AutoCloseable {
    // Must stay the first declared long field: callers find the pixel address by reflection.
    private long pixels;
    private final int width;
    private final int height;

    public NativeImage(int width, int height, boolean zero) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Bad image size: " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        // The zero flag is ignored: memory is always zeroed here, unlike Minecraft, which clears
        // it only when zero is true.
        this.pixels = MemoryUtil.nmemCalloc(1, (long) width * height * 4);
        if (this.pixels == 0) {
            throw new OutOfMemoryError("Cannot allocate " + width + "x" + height + " image");
        }
    }

    /** Reads a PNG (or any ImageIO format) and closes the stream. */
    public static NativeImage m_85058_(InputStream in) throws IOException {
        BufferedImage src;
        try (in) {
            src = ImageIO.read(in);
        }
        if (src == null) {
            throw new IOException("Not a readable image");
        }
        int w = src.getWidth();
        int h = src.getHeight();
        int[] argb = src.getRGB(0, 0, w, h, null, 0, w);
        NativeImage image = new NativeImage(w, h, false);
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            int abgr = (c & 0xFF00FF00) | ((c >> 16) & 0xFF) | ((c & 0xFF) << 16);
            MemoryUtil.memPutInt(image.pixels + 4L * i, abgr);
        }
        return image;
    }

    public int m_84982_() {
        return width;
    }

    public int m_85084_() {
        return height;
    }

    /** getPixelRGBA: the pixel as 0xAABBGGRR. */
    public int m_84985_(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
        }
        if (pixels == 0) {
            throw new IllegalStateException("Image is closed");
        }
        return MemoryUtil.memGetInt(pixels + 4L * ((long) y * width + x));
    }

    /** The pixel as 0xAARRGGBB (java.awt order). */
    public int getPixelARGB(int x, int y) {
        int c = m_84985_(x, y);
        return (c & 0xFF00FF00) | ((c >> 16) & 0xFF) | ((c & 0xFF) << 16);
    }

    public boolean isClosed() {
        return pixels == 0;
    }

    @Override
    public void close() {
        if (pixels != 0) {
            MemoryUtil.nmemFree(pixels);
            pixels = 0;
        }
    }
}
