package org.galderen.jeirewired.neo1211.mixin;

import java.util.List;
import java.util.function.Consumer;

import mezz.jei.api.IModPlugin;
import mezz.jei.library.load.PluginLoader;

import org.galderen.jeirewired.neo1211.shared.jeirewired.AsyncJeiStart;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = PluginLoader.class, remap = false)
public abstract class PluginLoaderMixin {
    /**
     * Runs one named plugin phase through AsyncJeiStart.callOnPlugins, passing the phase name, the
     * plugin list and the per-plugin call.
     */
    private static void jeirewired$pluginPhase(String name, List<IModPlugin> plugins, Consumer<IModPlugin> call) {
        AsyncJeiStart.callOnPlugins(name, plugins, call);
    }
}
