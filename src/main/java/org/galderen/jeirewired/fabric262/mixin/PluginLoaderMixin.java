/*
 * Sends each plugin phase run by JEI's plugin loader through AsyncJeiStart instead of
 * PluginCaller, matching the start-phase redirect in the starter mixin.
 */
package org.galderen.jeirewired.fabric262.mixin;

import java.util.List;
import java.util.function.Consumer;

import mezz.jei.api.IModPlugin;
import mezz.jei.library.load.PluginLoader;

import org.galderen.jeirewired.fabric262.shared.jeirewired.AsyncJeiStart;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = PluginLoader.class, remap = false)
public abstract class PluginLoaderMixin {
	/**
	 * All six listed loader methods share this redirect, so each registration and manager-creation
	 * phase uses the same dispatch.
	 */
	@Redirect(method = {"registerSubtypes", "registerIngredients", "createRecipeCategories", "createGuiScreenHelper", "createRecipeTransferManager", "createRecipeManager"}, at = @At(value = "INVOKE", target = "Lmezz/jei/library/load/PluginCaller;callOnPlugins(Ljava/lang/String;Ljava/util/List;Ljava/util/function/Consumer;)V"))
	private static void jeirewired$pluginPhase(String phase, List<IModPlugin> plugins,
			Consumer<IModPlugin> task) {
		AsyncJeiStart.callOnPlugins(phase, plugins, task);
	}
}
