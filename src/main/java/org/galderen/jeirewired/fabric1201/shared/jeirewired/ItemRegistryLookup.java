/*
 * Memoises the registry that JEI's platform helper returns for the class_7924.field_41197 key
 * while RegistrationWork.enabled() is true, keyed by the helper instance; any other key goes
 * straight to the helper.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

import mezz.jei.common.platform.IPlatformHelper;
import mezz.jei.common.platform.IPlatformRegistry;

import net.minecraft.class_2378;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

public final class ItemRegistryLookup {
    private volatile Binding binding;

    public <T> IPlatformRegistry<T> resolve(
            IPlatformHelper platform,
            class_5321<? extends class_2378<T>> key
    ) {
        if (RegistrationWork.enabled() && key == class_7924.field_41197) {
            Binding current = this.binding;

            // The binding is reused only for the same helper instance; a different helper falls
            // through and, if its class is one of the two known helpers, replaces the binding.
            if (current != null && current.platform == platform) {
                @SuppressWarnings("unchecked")
                IPlatformRegistry<T> registry = (IPlatformRegistry<T>) current.registry;
                return registry;
            }

            String name = platform.getClass().getName();

            if (name.equals("mezz.jei.forge.platform.PlatformHelper")
                    || name.equals("mezz.jei.fabric.platform.PlatformHelper")) {
                IPlatformRegistry<T> registry = platform.getRegistry(key);
                // A single volatile record publishes helper and registry together, so a reader
                // never pairs one with the other's predecessor.
                this.binding = new Binding(platform, registry);
                return registry;
            }
        }

        return platform.getRegistry(key);
    }

    private record Binding(IPlatformHelper platform, IPlatformRegistry<?> registry) {
    }
}
