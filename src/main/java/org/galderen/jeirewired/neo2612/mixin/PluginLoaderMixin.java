/*
 * Sends the plugin phases of JEI's PluginLoader through AsyncJeiStart.callOnPlugins instead of
 * PluginCaller.callOnPlugins, with the same title, plugin list and per-plugin call.
 */
package org.galderen.jeirewired.neo2612.mixin;

import java.util.List;
import java.util.function.Consumer;

import mezz.jei.api.IModPlugin;
import mezz.jei.library.load.PluginLoader;

import org.galderen.jeirewired.neo2612.shared.jeirewired.AsyncJeiStart;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = PluginLoader.class, remap = false)
public abstract class PluginLoaderMixin {
    /**
     * Covers subtype registration, ingredient registration and recipe manager creation. The same
     * routing that JeiStarterMixin applies to start is applied to these three loader methods.
     */
    @Redirect(method = {"registerSubtypes", "registerIngredients", "createRecipeManager"}, at = @At(value = "INVOKE", target = "Lmezz/jei/library/load/PluginCaller;callOnPlugins(Ljava/lang/String;Ljava/util/List;Ljava/util/function/Consumer;)V"))
    private static void jeirewired$pluginPhase(final String title, final List<IModPlugin> plugins, final Consumer<IModPlugin> call) {
        AsyncJeiStart.callOnPlugins(title, plugins, call);
    }
}
