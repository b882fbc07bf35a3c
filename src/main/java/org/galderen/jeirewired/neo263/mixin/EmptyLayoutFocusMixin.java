/*
 * Makes DisplayIngredientAcceptor.getMatches return an empty index set straight away when the
 * focus group is JEI's shared empty group, skipping the matching.
 */
package org.galderen.jeirewired.neo263.mixin;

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
        // An identity check suffices because FocusGroupMixin returns this very instance whenever
        // normalizing leaves no focus.
        if (focuses == FocusGroup.EMPTY) {
            callback.setReturnValue(new IntArraySet(0));
        }
    }
}
