// Stand-in for Forge's IForgeRegistry: ids to entries and back, one registry per kind of entry.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public class IForgeRegistry<V> {
    private static final Map<ResourceLocation, IForgeRegistry<?>> BY_NAME = new ConcurrentHashMap<>();
    private final ResourceLocation name;
    private final Map<ResourceLocation, V> entries = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> keys = new ConcurrentHashMap<>();

    IForgeRegistry(String name) {
        this.name = new ResourceLocation(name);
        BY_NAME.put(this.name, this);
    }

    @SuppressWarnings("unchecked")
    static <V> IForgeRegistry<V> byName(ResourceLocation name) {
        return (IForgeRegistry<V>) BY_NAME.get(name);
    }

    public void register(ResourceLocation key, V value) {
        entries.put(key, value);
        keys.put(value, key);
    }

    public V getValue(ResourceLocation key) { return entries.get(key); }
    public ResourceLocation getKey(V value) { return keys.get(value); }
    /**
     * Forge's getEntries gives a set of entries keyed by ResourceKey. This stub hands out its own
     * map, keyed by ResourceLocation.
     */
    public Map<ResourceLocation, V> getEntries() { return entries; }
}
