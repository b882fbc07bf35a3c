/*
 * Replaces FocusGroup.create entirely: each input focus is passed through Focus.checkOne with the
 * ingredient manager, the results are gathered by NonNullMapping, and the group is built through
 * the constructor invoker. JEI's own create body never runs, since the callback always sets a
 * return value.
 */
package org.galderen.jeirewired.fabric2612.mixin;

import java.util.Collection;
import java.util.List;

import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.library.focus.Focus;
import mezz.jei.library.focus.FocusGroup;

import org.galderen.jeirewired.fabric2612.shared.jeirewired.NonNullMapping;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = FocusGroup.class, remap = false)
public abstract class FocusGroupMixin {
    @Inject(method = "create", at = @At("HEAD"), cancellable = true)
    private static void jeirewired$normalize(Collection<? extends IFocus<?>> input, IIngredientManager manager,
            CallbackInfoReturnable<IFocusGroup> callback) {
        List<Focus<?>> normalized = NonNullMapping.map(input,
                slot -> Focus.checkOne(slot, manager));
        // Returning the shared EMPTY instance for an empty list, rather than a new group, is what
        // lets the identity check on FocusGroup.EMPTY in EmptyLayoutFocusMixin skip matching.
        callback.setReturnValue(normalized.isEmpty()
                ? FocusGroup.EMPTY
                : FocusGroupConstructorInvoker.jeirewired$create(normalized));
    }
}
