/*
 * Mixin into PluginCaller, not remapped, that at the head of callOnPlugins replaces the per-plugin
 * consumer argument with the one returned by AsyncJeiStart.watch. Each plugin call made through
 * that consumer then goes through the returned wrapper.
 */
package org.galderen.jeirewired.fabric1201.mixin;

import java.util.function.Consumer;

import mezz.jei.api.IModPlugin;
import mezz.jei.library.load.PluginCaller;

import org.galderen.jeirewired.fabric1201.shared.jeirewired.AsyncJeiStart;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(value = PluginCaller.class, remap = false)
public abstract class PluginCallerMixin {

	@ModifyVariable(method = "callOnPlugins", at = @At("HEAD"), argsOnly = true)
	private static Consumer<IModPlugin> jeirewired$watchPluginErrors(Consumer<IModPlugin> call) {
		return AsyncJeiStart.watch(call);
	}
}
