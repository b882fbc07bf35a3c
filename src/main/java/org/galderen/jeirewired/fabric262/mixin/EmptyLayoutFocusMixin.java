/*
 * Short-circuits DisplayIngredientAcceptor.getMatches for the shared empty focus group, returning
 * an empty set without running the matching code.
 */
package org.galderen.jeirewired.fabric262.mixin;

import it.unimi.dsi.fastutil.ints.IntArraySet;
import it.unimi.dsi.fastutil.ints.IntSet;

import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.library.focus.FocusGroup;
import mezz.jei.library.ingredients.DisplayIngredientAcceptor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = DisplayIngredientAcceptor.class, remap = false)
public abstract class EmptyLayoutFocusMixin {
    @Inject(method = "getMatches(Lmezz/jei/api/recipe/IFocusGroup;Lmezz/jei/api/recipe/RecipeIngredientRole;)Lit/unimi/dsi/fastutil/ints/IntSet;", at = @At("HEAD"), cancellable = true)
    private void jeirewired$emptyFocus(IFocusGroup focuses, RecipeIngredientRole role, CallbackInfoReturnable<IntSet> callback) {
        // This is an identity test, which works because FocusGroupMixin returns the
        // FocusGroup.EMPTY instance whenever the normalized list is empty. A new set is made on
        // each call, so callers never share one.
        if (focuses == FocusGroup.EMPTY) {
            callback.setReturnValue(new IntArraySet(0));
        }
    }
}
