package org.galderen.jeirewired.neo2612.mixin;

import java.util.List;
import java.util.function.Consumer;

import mezz.jei.api.IModPlugin;
import mezz.jei.library.load.PluginLoader;

import org.galderen.jeirewired.neo2612.shared.jeirewired.AsyncJeiStart;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = PluginLoader.class, remap = false)
public abstract class PluginLoaderMixin {
    /**
     * Forwards unchanged to AsyncJeiStart.callOnPlugins, so plugin-phase handling is shared with
     * JeiStarterMixin.
     */
    private static void jeirewired$pluginPhase(final String title, final List<IModPlugin> plugins, final Consumer<IModPlugin> call) {
        AsyncJeiStart.callOnPlugins(title, plugins, call);
    }
}
