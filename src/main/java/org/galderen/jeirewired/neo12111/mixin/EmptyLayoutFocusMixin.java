/*
 * Short-circuits DisplayIngredientAcceptor.getMatches when the focus group is the shared
 * FocusGroup.EMPTY instance and returns a new empty IntArraySet without running JEI's matching.
 * The check compares identity, so other empty groups still take the normal path. FocusGroupMixin
 * maps every empty normalized input to that instance.
 */
package org.galderen.jeirewired.neo12111.mixin;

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

    @Inject(method = "getMatches(Lmezz/jei/api/recipe/IFocusGroup;Lmezz/jei/api/recipe/RecipeIngredientRole;)Lit/unimi/dsi/fastutil/ints/IntSet;",
            at = @At("HEAD"), cancellable = true)
    private void jeirewired$emptyFocus(IFocusGroup focuses, RecipeIngredientRole role, CallbackInfoReturnable<IntSet> cir) {
        if (focuses == FocusGroup.EMPTY) {
            cir.setReturnValue(new IntArraySet(0));
        }
    }
}
