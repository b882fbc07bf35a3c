/*
 * Resolves a JEI platform registry, caching it only for the key Registries.f_256913_ when
 * RegistrationWork is enabled and the platform helper is one of the two named JEI loader classes.
 * Every other key or platform goes straight to getRegistry on each call.
 */
package org.galderen.shared.jeirewired;

import mezz.jei.common.platform.IPlatformHelper;
import mezz.jei.common.platform.IPlatformRegistry;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;

public final class ItemRegistryLookup {
    /**
     * volatile so a Binding stored by one thread is seen by others; it holds a single platform and
     * registry pair.
     */
    private volatile Binding binding;

    @SuppressWarnings("unchecked")
    public <T> IPlatformRegistry<T> resolve(IPlatformHelper platform, ResourceKey<? extends Registry<T>> key) {
        if (!RegistrationWork.enabled() || key != Registries.f_256913_) return platform.getRegistry(key);
        Binding current = binding;
        // Reused only for the same platform instance; another platform replaces the binding.
        if (current != null && current.platform == platform) return (IPlatformRegistry<T>) current.registry;
        String name = platform.getClass().getName();
        if (!name.equals("mezz.jei.forge.platform.PlatformHelper")
                && !name.equals("mezz.jei.fabric.platform.PlatformHelper")) return platform.getRegistry(key);

        IPlatformRegistry<T> registry = platform.getRegistry(key);
        // Racing threads may each fetch and store a binding; the last write stays.
        binding = new Binding(platform, registry);
        return registry;
    }

    private record Binding(IPlatformHelper platform, IPlatformRegistry<?> registry) {
    }
}
