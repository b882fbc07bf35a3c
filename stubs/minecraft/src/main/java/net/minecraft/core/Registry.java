package net.minecraft.core;

import net.minecraft.class_2378;
import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for Minecraft's Registry, under its Mojang and SRG names: values by location and
 * locations by value.
 */
public interface Registry<T> extends class_2378<T> {
    ResourceLocation getKey(T value);

    T get(ResourceLocation location);

    default ResourceLocation m_7981_(T value) {
        return getKey(value);
    }

    default ResourceLocation method_10221(T value) {
        return getKey(value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation location, T value) {
        ((MappedRegistry<V>) registry).put(location, value);
        return value;
    }
}
