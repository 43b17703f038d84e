// Stand-in for Minecraft 1.20.1's AbstractTexture: base of textures a TextureManager holds; not Mojang's code.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {
    }
}
