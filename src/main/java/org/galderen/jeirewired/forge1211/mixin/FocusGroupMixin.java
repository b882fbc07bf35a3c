/*
 * Replaces FocusGroup.create outright: the HEAD hook always sets a return value, so JEI's own body
 * never runs.
 */
package org.galderen.jeirewired.forge1211.mixin;

import java.util.Collection;
import java.util.List;

import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.library.focus.Focus;
import mezz.jei.library.focus.FocusGroup;

import org.galderen.jeirewired.forge1211.shared.jeirewired.NonNullMapping;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = FocusGroup.class, remap = false)
public abstract class FocusGroupMixin {
    @Inject(method = "create", at = @At("HEAD"), cancellable = true)
    private static void jeirewired$normalize(
            Collection<? extends IFocus<?>> focuses,
            IIngredientManager manager,
            CallbackInfoReturnable<IFocusGroup> callback
    ) {
        // Each focus is passed through Focus.checkOne with the manager before the group is built.
        List<Focus<?>> normalized = NonNullMapping.map(focuses, focus -> Focus.checkOne(focus, manager));
        // An empty normalised list yields the shared EMPTY instance, which EmptyLayoutFocusMixin
        // recognises by identity. Otherwise the group is built through the constructor invoker.
        callback.setReturnValue(normalized.isEmpty()
                ? FocusGroup.EMPTY
                : FocusGroupConstructorInvoker.jeirewired$create(normalized));
    }
}
