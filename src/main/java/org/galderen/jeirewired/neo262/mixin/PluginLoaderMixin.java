package org.galderen.jeirewired.neo262.mixin;

import java.util.List;
import java.util.function.Consumer;

import mezz.jei.api.IModPlugin;
import mezz.jei.library.load.PluginLoader;

import org.galderen.jeirewired.neo262.shared.jeirewired.AsyncJeiStart;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = PluginLoader.class, remap = false)
public abstract class PluginLoaderMixin {

 /**
  * Delegates a titled plugin phase to AsyncJeiStart.callOnPlugins, the same helper JeiStarterMixin
  * uses.
  */
 private static void jeirewired$pluginPhase(final String title, final List<IModPlugin> plugins, final Consumer<IModPlugin> call) {
  AsyncJeiStart.callOnPlugins(title, plugins, call);
 }
}
