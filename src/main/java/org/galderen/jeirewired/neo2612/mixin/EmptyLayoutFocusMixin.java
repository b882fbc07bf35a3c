/*
 * Short-circuits DisplayIngredientAcceptor.getMatches when it is given the shared empty focus
 * group, returning a new empty IntArraySet instead of running the original matching.
 */
package org.galderen.jeirewired.neo2612.mixin;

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
            at = @At("HEAD"),
            cancellable = true)
    private void jeirewired$emptyFocus(final IFocusGroup focuses,
                                       final RecipeIngredientRole role,
                                       final CallbackInfoReturnable<IntSet> cir) {
        // The check is by identity, so an empty group that is not FocusGroup.EMPTY still goes
        // through the original. FocusGroupMixin returns that constant whenever normalizing leaves
        // no focuses.
        if (focuses == FocusGroup.EMPTY) {
            cir.setReturnValue(new IntArraySet(0));
        }
    }
}
