package org.galderen.jeirewired.fabric1211.mixin;

import java.util.List;
import java.util.function.Consumer;

import mezz.jei.api.IModPlugin;
import mezz.jei.library.load.PluginLoader;

import org.galderen.jeirewired.fabric1211.shared.jeirewired.AsyncJeiStart;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = PluginLoader.class, remap = false)
public abstract class PluginLoaderMixin {
    /**
     * Passes each plugin phase, with its title, plugin list and per-plugin call, to
     * AsyncJeiStart.callOnPlugins.
     */
    private static void jeirewired$pluginPhase(
            String title,
            List<IModPlugin> plugins,
            Consumer<IModPlugin> call) {
        AsyncJeiStart.callOnPlugins(title, plugins, call);
    }
}
