// Stand-in for Minecraft 1.20.1's DynamicTexture: a texture whose pixels are a NativeImage drawn as they are; not Mojang's code.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;

    public DynamicTexture(int width, int height, boolean zero) {
        this.pixels = new NativeImage(width, height, zero);
    }

    /** getPixels. */
    public NativeImage m_117991_() {
        return pixels;
    }

    /** upload: nothing to copy, GuiGraphics reads the NativeImage itself. */
    public void m_117985_() {
    }

    @Override
    public void close() {
        pixels.close();
    }
}
