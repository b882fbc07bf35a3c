/*
 * Takes over PluginManager's per-plugin recipe and recipe-type queries when the focuses come from
 * JEI's own FocusGroup. Each focus is queried on its own through shadowed private helpers. A
 * single focus returns the plugin's stream directly; several focuses are joined with flatMap. Any
 * other IFocusGroup implementation returns early and the original methods run.
 */
package org.galderen.jeirewired.neo262.mixin;

import java.util.List;
import java.util.stream.Stream;

import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.advanced.IRecipeManagerPlugin;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.library.focus.FocusGroup;
import mezz.jei.library.recipes.PluginManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = PluginManager.class, remap = false)
public abstract class PluginFocusStreamMixin {

 /**
  * These bodies never run, because Mixin binds the shadowed methods to PluginManager's private
  * methods of the same signature.
  */
 @Shadow
 private Stream<IRecipeType<?>> getRecipeTypes(final IRecipeManagerPlugin plugin, final IFocus<?> focus) {
  throw new AssertionError();
 }

 @Shadow
 private <T> Stream<T> getRecipes(final IRecipeManagerPlugin plugin, final IRecipeType<T> category) {
  throw new AssertionError();
 }

 @Shadow
 private <T> Stream<T> getRecipes(final IRecipeManagerPlugin plugin, final IRecipeType<T> category, final IFocus<?> focus) {
  throw new AssertionError();
 }

 @Inject(method = "getPluginRecipeStream", at = @At("HEAD"), cancellable = true)
 private <T> void jeirewired$recipeFocus(
  final IRecipeManagerPlugin plugin,
  final IRecipeType<T> category,
  final IFocusGroup focuses,
  final CallbackInfoReturnable<Stream<T>> cir
 ) {
  // Only JEI's own focus group implementation is handled here.
  if (focuses.getClass() != FocusGroup.class) {
   return;
  }
  // An empty group means no focus, so every recipe the plugin has for the category is returned.
  if (focuses.isEmpty()) {
   cir.setReturnValue(this.getRecipes(plugin, category));
   return;
  }
  List<IFocus<?>> all = focuses.getAllFocuses();
  // With two or more focuses, the results are concatenated in focus order and not deduplicated, so
  // a recipe matching two focuses appears twice.
  cir.setReturnValue(
   all.size() == 1 ? this.getRecipes(plugin, category, all.get(0))
    : all.stream().flatMap(focus -> this.getRecipes(plugin, category, focus))
  );
 }

 @Inject(method = "getPluginRecipeTypeStream", at = @At("HEAD"), cancellable = true)
 private void jeirewired$categoryFocus(
  final IRecipeManagerPlugin plugin,
  final IFocusGroup focuses,
  final CallbackInfoReturnable<Stream<IRecipeType<?>>> cir
 ) {
  if (focuses.getClass() != FocusGroup.class) {
   return;
  }
  // No empty check is needed here; an empty group gives an empty list, flatMap over no elements
  // gives an empty stream, and so no recipe types are returned.
  List<IFocus<?>> all = focuses.getAllFocuses();
  cir.setReturnValue(
   all.size() == 1 ? this.getRecipeTypes(plugin, all.get(0))
    : all.stream().flatMap(focus -> this.getRecipeTypes(plugin, focus))
  );
 }
}
