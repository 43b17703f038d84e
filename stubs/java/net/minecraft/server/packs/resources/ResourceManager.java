// Stand-in for Minecraft 1.20.1's ResourceManager: finds assets/<namespace>/<path> on the classpath; not Mojang's code.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public class ResourceManager {
    public ResourceManager() {
    }

    /** getResource: present when the classpath has assets/<namespace>/<path>. */
    public Optional<Resource> m_213713_(ResourceLocation id) {
        String name = "assets/" + id.getNamespace() + "/" + id.getPath();
        URL url = null;
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (context != null) {
            url = context.getResource(name);
        }
        if (url == null) {
            url = ResourceManager.class.getClassLoader().getResource(name);
        }
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    }
}
