/*
 * Replaces FocusGroup.create. Each focus is passed through Focus.checkOne with the ingredient
 * manager and collected by NonNullMapping.map, and the resulting list decides which group is
 * returned.
 */
package org.galderen.jeirewired.fabric12111.mixin;

import java.util.Collection;
import java.util.List;

import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.library.focus.Focus;
import mezz.jei.library.focus.FocusGroup;

import org.galderen.jeirewired.fabric12111.shared.jeirewired.NonNullMapping;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = FocusGroup.class, remap = false)
public abstract class FocusGroupMixin {

    /**
     * Always cancels, so the original create body never runs.
     */
    @Inject(method = "create", at = @At("HEAD"), cancellable = true)
    private static void jeirewired$normalize(Collection<? extends IFocus<?>> focuses, IIngredientManager manager, CallbackInfoReturnable<IFocusGroup> callback) {
        List<Focus<?>> normalized = NonNullMapping.map(
                focuses,
                focus -> Focus.checkOne(focus, manager));
        // An empty list maps to the shared FocusGroup.EMPTY, which the identity check in
        // EmptyLayoutFocusMixin relies on. Any other list gets a new group through the constructor
        // invoker.
        callback.setReturnValue(normalized.isEmpty()
                ? FocusGroup.EMPTY
                : FocusGroupConstructorInvoker.jeirewired$create(normalized));
    }
}
