/*
 * Replaces FocusGroup.create outright: the HEAD hook always sets a return value, so the original
 * body never runs for any input.
 */
package org.galderen.jeirewired.neo262.mixin;

import java.util.Collection;
import java.util.List;

import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.library.focus.Focus;
import mezz.jei.library.focus.FocusGroup;

import org.galderen.jeirewired.neo262.shared.jeirewired.NonNullMapping;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Builds the focus group from the checked focuses, using the shared empty group when none remain.
 */
@Mixin(value = FocusGroup.class, remap = false)
public abstract class FocusGroupMixin {

    @Inject(at = @At("HEAD"), method = "create", cancellable = true)
    private static void jeirewired$normalize(Collection<? extends IFocus<?>> focuses, IIngredientManager manager,
            CallbackInfoReturnable<IFocusGroup> callback) {
        // Each incoming focus goes through Focus.checkOne with the given ingredient manager, and
        // NonNullMapping collects the mapped results into the list.
        List<Focus<?>> normalized = NonNullMapping.map(focuses, focus -> Focus.checkOne(focus, manager));
        // An empty list maps to the shared EMPTY instance, which EmptyLayoutFocusMixin detects by
        // identity; otherwise the invoker constructs the group straight from the checked list.
        callback.setReturnValue(normalized.isEmpty()
                ? FocusGroup.EMPTY
                : FocusGroupConstructorInvoker.jeirewired$create(normalized));
    }
}
