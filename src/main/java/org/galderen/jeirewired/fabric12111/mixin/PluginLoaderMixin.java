package org.galderen.jeirewired.fabric12111.mixin;

import java.util.List;
import java.util.function.Consumer;

import mezz.jei.api.IModPlugin;
import mezz.jei.library.load.PluginLoader;

import org.galderen.jeirewired.fabric12111.shared.jeirewired.AsyncJeiStart;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = PluginLoader.class, remap = false)
public abstract class PluginLoaderMixin {

    /**
     * Routes every named plugin phase through AsyncJeiStart, which hands callbacks to the client
     * thread when they are reached on the background worker.
     */
    private static void jeirewired$pluginPhase(String name, List<IModPlugin> plugins, Consumer<IModPlugin> call) {
        AsyncJeiStart.callOnPlugins(name, plugins, call);
    }
}
