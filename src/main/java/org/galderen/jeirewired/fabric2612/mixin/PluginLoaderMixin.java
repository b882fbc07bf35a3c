/*
 * Diverts the PluginCaller.callOnPlugins call inside seven JEI PluginLoader phase methods to
 * AsyncJeiStart, passing on the phase name, plugin list and per-plugin action unchanged, so plugin
 * calls can be sent back to the client thread while loading runs on the background worker.
 */
package org.galderen.jeirewired.fabric2612.mixin;

import java.util.List;
import java.util.function.Consumer;

import mezz.jei.api.IModPlugin;
import mezz.jei.library.load.PluginLoader;

import org.galderen.jeirewired.fabric2612.shared.jeirewired.AsyncJeiStart;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * routes JEI plugin phases through AsyncJeiStart
 */
@Mixin(value = PluginLoader.class, remap = false)
public abstract class PluginLoaderMixin {

    /**
     * The target descriptor must match PluginCaller.callOnPlugins exactly; if that signature
     * changes, this redirect finds no call to replace.
     */
    @Redirect(method = { "registerSubtypes", "registerIngredients", "registerModAliases", "createRecipeCategories",
            "createGuiScreenHelper", "createRecipeTransferManager", "createRecipeManager" },
            at = @At(value = "INVOKE", target = "Lmezz/jei/library/load/PluginCaller;callOnPlugins(Ljava/lang/String;Ljava/util/List;Ljava/util/function/Consumer;)V"))
    private static void jeirewired$pluginPhase(String phase, List<IModPlugin> plugins, Consumer<IModPlugin> action) {
        AsyncJeiStart.callOnPlugins(phase, plugins, action);
    }

}
