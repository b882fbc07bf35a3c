/*
 * Replaces FocusGroup.create outright: every call is cancelled with a group built here, so the
 * original body never runs.
 */
package org.galderen.jeirewired.neo2612.mixin;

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

    @Inject(method = "create", at = @At("HEAD"), cancellable = true)
    private static void jeirewired$normalize(final Collection<? extends IFocus<?>> focuses,
                                             final IIngredientManager ingredientManager,
                                             final CallbackInfoReturnable<IFocusGroup> cir) {
        // Each focus is checked through Focus.checkOne against the ingredient manager, and the
        // results are collected by NonNullMapping.
        final List<Focus<?>> internal = NonNullMapping.map(
                focuses,
                focus -> Focus.checkOne(focus, ingredientManager)
        );
        // When no focuses remain, the result is the shared FocusGroup.EMPTY, which
        // EmptyLayoutFocusMixin recognizes by identity; otherwise the group is built through the
        // constructor invoker.
        cir.setReturnValue(internal.isEmpty()
                ? FocusGroup.EMPTY
                : FocusGroupConstructorInvoker.jeirewired$create(internal));
    }
}
