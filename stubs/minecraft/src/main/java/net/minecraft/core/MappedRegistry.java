package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for Minecraft's registry implementation, kept in registration order.
 */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byLocation = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /**
     * Overwrites a repeated location or value, whereas MappedRegistry throws on duplicates and
     * once frozen.
     */
    synchronized void put(ResourceLocation location, T value) {
        byLocation.put(location, value);
        byValue.put(value, location);
    }

    @Override
    public synchronized ResourceLocation getKey(T value) {
        return byValue.get(value);
    }

    @Override
    public synchronized T get(ResourceLocation location) {
        return byLocation.get(location);
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return java.util.List.copyOf(byLocation.values()).iterator();
    }
}
