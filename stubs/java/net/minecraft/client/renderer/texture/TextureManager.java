// Stand-in for Minecraft 1.20.1's TextureManager: registered textures by id, and PNGs read from assets; not Mojang's code.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class TextureManager {
    private final ResourceManager resources;
    private final Map<ResourceLocation, AbstractTexture> registered = new HashMap<>();
    // PNGs read so far; a null value remembers that the id has no readable image.
    private final Map<ResourceLocation, NativeImage> loaded = new HashMap<>();

    public TextureManager(ResourceManager resources) {
        this.resources = resources;
    }

    /** register: replaces (and closes) any texture registered under that id. */
    public synchronized void m_118495_(ResourceLocation id, AbstractTexture texture) {
        AbstractTexture old = registered.put(id, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    /** release: forgets and closes the texture registered under that id. */
    public synchronized void m_118513_(ResourceLocation id) {
        AbstractTexture old = registered.remove(id);
        if (old != null) {
            old.close();
        }
    }

    /** The image to draw for an id: a registered DynamicTexture's, else assets/ns/path as PNG, else null. */
    public synchronized NativeImage image(ResourceLocation id) {
        if (registered.get(id) instanceof DynamicTexture dynamic) {
            NativeImage image = dynamic.m_117991_();
            return image.isClosed() ? null : image;
        }
        if (!loaded.containsKey(id)) {
            // A failed read stays null; the game stores its missing texture for the id instead.
            loaded.put(id, read(id));
        }
        return loaded.get(id);
    }

    private NativeImage read(ResourceLocation id) {
        Optional<Resource> resource = resources == null ? Optional.empty() : resources.m_213713_(id);
        if (resource.isEmpty()) {
            return null;
        }
        try {
            return NativeImage.m_85058_(resource.get().m_215507_());
        } catch (Exception e) {
            return null;
        }
    }
}
