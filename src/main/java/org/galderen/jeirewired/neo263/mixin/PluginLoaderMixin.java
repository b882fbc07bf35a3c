/*
 * Sends the plugin-calling phases of JEI's PluginLoader through AsyncJeiStart, the same redirect
 * that JeiStarterMixin places on start.
 */
package org.galderen.jeirewired.neo263.mixin;

import java.util.List;
import java.util.function.Consumer;

import mezz.jei.api.IModPlugin;
import mezz.jei.library.load.PluginLoader;

import org.galderen.jeirewired.neo263.shared.jeirewired.AsyncJeiStart;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = PluginLoader.class, remap = false)
public abstract class PluginLoaderMixin {
    /**
     * Covers registerSubtypes, registerIngredients and createRecipeManager; the title, the plugin
     * list and the per-plugin action reach AsyncJeiStart.callOnPlugins unchanged.
     */
    @Redirect(method = {"registerSubtypes", "registerIngredients", "createRecipeManager"}, at = @At(value = "INVOKE", target = "Lmezz/jei/library/load/PluginCaller;callOnPlugins(Ljava/lang/String;Ljava/util/List;Ljava/util/function/Consumer;)V"))
    private static void jeirewired$pluginPhase(String title, List<IModPlugin> plugins, Consumer<IModPlugin> call) {
        AsyncJeiStart.callOnPlugins(title, plugins, call);
    }
}
