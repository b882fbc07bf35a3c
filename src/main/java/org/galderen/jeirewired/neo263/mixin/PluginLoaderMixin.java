package org.galderen.jeirewired.neo263.mixin;

import java.util.List;
import java.util.function.Consumer;

import mezz.jei.api.IModPlugin;
import mezz.jei.library.load.PluginLoader;

import org.galderen.jeirewired.neo263.shared.jeirewired.AsyncJeiStart;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = PluginLoader.class, remap = false)
public abstract class PluginLoaderMixin {
    /**
     * Routes every plugin phase through AsyncJeiStart.callOnPlugins, the same path JeiStarterMixin
     * uses.
     */
    private static void jeirewired$pluginPhase(String title, List<IModPlugin> plugins, Consumer<IModPlugin> call) {
        AsyncJeiStart.callOnPlugins(title, plugins, call);
    }
}
