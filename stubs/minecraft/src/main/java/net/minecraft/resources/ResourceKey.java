package net.minecraft.resources;

import net.minecraft.class_5321;

/**
 * Stand-in for Minecraft's ResourceKey. Registry keys are made once, so keys are compared by
 * identity as the game does.
 */
public class ResourceKey<T> extends class_5321<T> {
    private static final ResourceLocation ROOT = ResourceLocation.fromNamespaceAndPath("minecraft", "root");

    protected ResourceKey(ResourceLocation registry, ResourceLocation location) {
        super(registry, location);
    }

    public static <T> ResourceKey<net.minecraft.core.Registry<T>> createRegistryKey(ResourceLocation location) {
        return new ResourceKey<>(ROOT, location);
    }
}
