/*
 * Gives back an empty match set at once when getMatches is asked about the shared empty focus
 * group, so the original method does not run for that group. FocusGroupMixin hands out that shared
 * instance for every create call that leaves no focuses.
 */
package org.galderen.jeirewired.neo1211.mixin;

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
    /** Returns an empty match set right away when the focus group is empty. */
    @Inject(
        method = "getMatches(Lmezz/jei/api/recipe/IFocusGroup;Lmezz/jei/api/recipe/RecipeIngredientRole;)Lit/unimi/dsi/fastutil/ints/IntSet;",
        at = @At("HEAD"),
        cancellable = true
    )
    private void jeirewired$emptyFocus(
        IFocusGroup focuses,
        RecipeIngredientRole role,
        CallbackInfoReturnable<IntSet> callback
    ) {
        // The check uses identity, so only the shared EMPTY instance takes this path, and any
        // other empty group runs the original method.
        if (focuses == FocusGroup.EMPTY) {
            // A new set is built on each call, so a caller that changes it affects no other call.
            callback.setReturnValue(new IntArraySet(0));
        }
    }
}
