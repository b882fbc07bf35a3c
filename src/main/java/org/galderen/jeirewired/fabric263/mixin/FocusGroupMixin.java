/*
 * Replaces FocusGroup.create with its own body. Each incoming focus is checked against the
 * ingredient manager and the results are collected through NonNullMapping. The shared EMPTY group
 * is returned when that list is empty; otherwise a new group is built from the list.
 */
package org.galderen.jeirewired.fabric263.mixin;

import java.util.Collection;
import java.util.List;

import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.library.focus.Focus;
import mezz.jei.library.focus.FocusGroup;

import org.galderen.jeirewired.neo2612.shared.jeirewired.NonNullMapping;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = FocusGroup.class, remap = false)
public abstract class FocusGroupMixin {
    /**
     * Always sets a return value, so the original create never runs.
     */
    @Inject(method = "create", at = @At("HEAD"), cancellable = true)
    private static void jeirewired$normalize(Collection<? extends IFocus<?>> originalFocuses,
                                             IIngredientManager ingredientManager,
                                             CallbackInfoReturnable<IFocusGroup> cir) {
        List<Focus<?>> focuses = NonNullMapping.map(originalFocuses,
                focus -> Focus.checkOne(focus, ingredientManager));
        // Reusing the shared EMPTY instance lets EmptyLayoutFocusMixin recognize empty groups by
        // reference.
        cir.setReturnValue(focuses.isEmpty() ? FocusGroup.EMPTY : FocusGroupConstructorInvoker.jeirewired$create(focuses));
    }
}
