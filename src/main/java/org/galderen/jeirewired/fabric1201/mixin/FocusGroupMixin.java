/*
 * Replaces FocusGroup.create entirely: each incoming focus is run through Focus.checkOne with the
 * ingredient manager, and the results are mapped into a list by NonNullMapping. An empty list
 * gives the shared EMPTY group, and any other list gives a new group through the constructor
 * invoker. Because a return value is always set at the head, the original body never runs.
 */
package org.galderen.jeirewired.fabric1201.mixin;

import java.util.Collection;
import java.util.List;

import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.library.focus.Focus;
import mezz.jei.library.focus.FocusGroup;

import org.galderen.jeirewired.fabric1201.shared.jeirewired.NonNullMapping;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = FocusGroup.class, remap = false)
public abstract class FocusGroupMixin {
    @Inject(method = "create", at = @At("HEAD"), cancellable = true)
    private static void jeirewired$normalize(
            Collection<? extends IFocus<?>> focuses,
            IIngredientManager ingredientManager,
            CallbackInfoReturnable<IFocusGroup> callback
    ) {
        List<Focus<?>> normalized = NonNullMapping.map(focuses, ingredient -> Focus.checkOne(ingredient, ingredientManager));
        // Returning the shared EMPTY instance for empty input is what lets the identity check in
        // EmptyLayoutFocusMixin match.
        callback.setReturnValue(normalized.isEmpty() ? FocusGroup.EMPTY : FocusGroupConstructorInvoker.jeirewired$create(normalized));
    }
}
