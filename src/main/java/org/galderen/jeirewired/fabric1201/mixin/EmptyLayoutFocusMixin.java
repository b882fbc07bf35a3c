/*
 * Short-circuits JEI's per-slot match lookup when the focus group is the shared empty instance,
 * returning an empty int set instead of running the original matching.
 */
package org.galderen.jeirewired.fabric1201.mixin;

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
    private void jeirewired$emptyFocus(IFocusGroup focuses, RecipeIngredientRole role, CallbackInfoReturnable<IntSet> callback) {
        // An identity check, so only the FocusGroup.EMPTY instance takes this path; any other
        // empty group still runs the original method.
        if (focuses == FocusGroup.EMPTY) {
            // A new set with capacity 0 is created on every call rather than reusing one.
            callback.setReturnValue(new IntArraySet(0));
        }
    }
}
