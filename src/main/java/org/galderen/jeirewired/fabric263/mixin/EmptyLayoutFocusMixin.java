/*
 * When a recipe's display ingredients are matched against the shared empty focus group, an empty
 * int set is returned at once, skipping JEI's own matching.
 */
package org.galderen.jeirewired.fabric263.mixin;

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
    private void jeirewired$emptyFocus(IFocusGroup focusGroup, RecipeIngredientRole role, CallbackInfoReturnable<IntSet> cir) {
        // An identity check against FocusGroup.EMPTY, the instance that FocusGroupMixin returns
        // whenever no focuses survive normalization.
        if (focusGroup == FocusGroup.EMPTY) {
            cir.setReturnValue(new IntArraySet(0));
        }
    }
}
