/*
 * Short-circuits DisplayIngredientAcceptor.getMatches when the focus group is the shared
 * FocusGroup.EMPTY instance, returning an empty int set without running JEI's matching; any other
 * group runs the original method.
 */
package org.galderen.jeirewired.mixin;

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
    private void jeirewired$emptyFocus(IFocusGroup focusGroup, RecipeIngredientRole role, CallbackInfoReturnable<IntSet> cir) {
        // An identity check, so only the EMPTY constant takes this path; another empty group runs
        // normally.
        if (focusGroup == FocusGroup.EMPTY) {
            cir.setReturnValue(new IntArraySet(0));
        }
    }
}
