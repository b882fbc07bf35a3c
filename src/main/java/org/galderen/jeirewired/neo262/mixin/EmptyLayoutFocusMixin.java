/*
 * Short-circuits DisplayIngredientAcceptor.getMatches for the shared empty focus group, returning
 * an empty int set without running the matching code. The test is by identity, so only
 * FocusGroup.EMPTY itself triggers it; FocusGroupMixin returns that instance whenever no focuses
 * remain after checking.
 */
package org.galderen.jeirewired.neo262.mixin;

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

    @Inject(
            method = "getMatches(Lmezz/jei/api/recipe/IFocusGroup;Lmezz/jei/api/recipe/RecipeIngredientRole;)Lit/unimi/dsi/fastutil/ints/IntSet;",
            at = @At("HEAD"),
            cancellable = true
    )
    private void jeirewired$emptyFocus(IFocusGroup focuses, RecipeIngredientRole role,
            CallbackInfoReturnable<IntSet> callback) {
        if (focuses == FocusGroup.EMPTY) {
            // A new IntArraySet is made on each call rather than reusing one instance.
            callback.setReturnValue(new IntArraySet(0));
        }
    }
}
