package org.galderen.jeirewired.fabric263.mixin;

import java.util.List;
import java.util.function.Consumer;

import mezz.jei.api.IModPlugin;
import mezz.jei.library.load.PluginLoader;

import org.galderen.jeirewired.fabric263.shared.jeirewired.AsyncJeiStart;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = PluginLoader.class, remap = false)
public abstract class PluginLoaderMixin {
    /**
     * Every loader plugin phase goes through AsyncJeiStart.callOnPlugins with its phase title.
     */
    private static void jeirewired$pluginPhase(
            final String title,
            final List<IModPlugin> plugins,
            final Consumer<IModPlugin> call
    ) {
        AsyncJeiStart.callOnPlugins(title, plugins, call);
    }
}
