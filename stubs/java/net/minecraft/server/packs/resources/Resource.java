// Stand-in for Minecraft 1.20.1's Resource: one file found by the ResourceManager; not Mojang's code.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class Resource {
    private final URL url;

    public Resource(URL url) {
        this.url = url;
    }

    /** open: a new stream over the file's bytes; the caller closes it. */
    public InputStream m_215507_() throws IOException {
        return url.openStream();
    }
}
