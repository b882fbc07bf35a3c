/*
 * Short-circuits DisplayIngredientAcceptor.getMatches when the focus group is the shared
 * FocusGroup.EMPTY instance, returning an empty set without running JEI's matching.
 */
package org.galderen.jeirewired.fabric2612.mixin;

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
            cancellable = true)
    private void jeirewired$emptyFocus(IFocusGroup focus, RecipeIngredientRole role,
            CallbackInfoReturnable<IntSet> callback) {
        // The test is by identity, so a separately built group with no focuses still goes through
        // JEI's code; each call gets its own new empty IntArraySet.
        if (focus == FocusGroup.EMPTY) {
            callback.setReturnValue(new IntArraySet(0));
        }
    }
}
