package net.minecraft;

import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for Minecraft's ResourceKey, intermediary name: a registry name and a location.
 */
public class class_5321<T> {
    private final ResourceLocation registry;
    private final ResourceLocation location;

    /**
     * Not interned, unlike the game's keys, which are cached.
     */
    protected class_5321(ResourceLocation registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    public ResourceLocation registryName() {
        return registry;
    }

    public ResourceLocation location() {
        return location;
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + location + "]";
    }
}
