// Stand-in for Minecraft 1.20.1's GuiGraphics: draws text, fills and texture blits into a BufferedImage at a GUI scale; not Mojang's code.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.NativeImage;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    private final TextureManager textures;
    private final Font font;
    private final BufferedImage target;
    private final int scale;
    /** The strings drawn so far, for the host to read what a screen shows. */
    public final java.util.List<String> drawnText = new java.util.ArrayList<>();

    public GuiGraphics(TextureManager textures, Font font, BufferedImage target, int scale) {
        this.textures = textures;
        this.font = font;
        this.target = target;
        this.scale = Math.max(1, scale);
    }

    /** drawString: colour 0xRRGGBB (alpha 0 = opaque); returns the x just after the text. */
    public int m_280056_(Font font, String text, int x, int y, int colour, boolean shadow) {
        Font f = font != null ? font : this.font;
        drawnText.add(text);
        Graphics2D g = target.createGraphics();
        try {
            g.scale(scale, scale);
            f.draw(g, text, x, y, colour, shadow);
        } finally {
            g.dispose();
        }
        // Gives x plus the text width even with a shadow; the game's adds 1 px for the shadow.
        return x + f.m_92895_(text);
    }

    /** blit: region (u, v, uW, vH) of a texW x texH texture, scaled into (x, y, w, h), nearest-neighbour, alpha-blended. */
    public void m_280411_(ResourceLocation id, int x, int y, int w, int h, float u, float v,
                          int uW, int vH, int texW, int texH) {
        NativeImage image = textures == null ? null : textures.image(id);
        // A missing texture draws nothing here; the game draws its missing-texture pattern.
        if (image == null || w <= 0 || h <= 0 || texW <= 0 || texH <= 0) {
            return;
        }
        int imgW = image.m_84982_();
        int imgH = image.m_85084_();
        int px0 = Math.max(0, x * scale);
        int py0 = Math.max(0, y * scale);
        int px1 = Math.min(target.getWidth(), (x + w) * scale);
        int py1 = Math.min(target.getHeight(), (y + h) * scale);
        for (int py = py0; py < py1; py++) {
            double fy = ((py + 0.5) / scale - y) / h;
            int ty = clamp((int) Math.floor((v + fy * vH) / texH * imgH), imgH);
            for (int px = px0; px < px1; px++) {
                double fx = ((px + 0.5) / scale - x) / w;
                int tx = clamp((int) Math.floor((u + fx * uW) / texW * imgW), imgW);
                blend(px, py, image.getPixelARGB(tx, ty));
            }
        }
    }

    /** fill: the rectangle between the two corners in 0xAARRGGBB, alpha-blended. */
    public void m_280509_(int x1, int y1, int x2, int y2, int argb) {
        int px0 = Math.max(0, Math.min(x1, x2) * scale);
        int py0 = Math.max(0, Math.min(y1, y2) * scale);
        int px1 = Math.min(target.getWidth(), Math.max(x1, x2) * scale);
        int py1 = Math.min(target.getHeight(), Math.max(y1, y2) * scale);
        for (int py = py0; py < py1; py++) {
            for (int px = px0; px < px1; px++) {
                blend(px, py, argb);
            }
        }
    }

    private void blend(int px, int py, int argb) {
        int a = argb >>> 24;
        if (a == 0) {
            return;
        }
        if (a == 255) {
            target.setRGB(px, py, argb);
            return;
        }
        int dst = target.getRGB(px, py);
        int da = dst >>> 24;
        int r = mix(argb >> 16, dst >> 16, a);
        int g = mix(argb >> 8, dst >> 8, a);
        int b = mix(argb, dst, a);
        int outA = a + da * (255 - a) / 255;
        target.setRGB(px, py, outA << 24 | r << 16 | g << 8 | b);
    }

    private static int mix(int src, int dst, int a) {
        return ((src & 0xFF) * a + (dst & 0xFF) * (255 - a) + 127) / 255;
    }

    private static int clamp(int i, int size) {
        return i < 0 ? 0 : Math.min(i, size - 1);
    }
}
