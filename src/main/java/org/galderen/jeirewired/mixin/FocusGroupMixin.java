/*
 * Replaces FocusGroup.create: each focus is checked with Focus.checkOne through NonNullMapping,
 * and the resulting list builds a group through FocusGroupConstructorInvoker.
 */
package org.galderen.jeirewired.mixin;

import java.util.Collection;
import java.util.List;

import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.library.focus.Focus;
import mezz.jei.library.focus.FocusGroup;

import org.galderen.shared.jeirewired.NonNullMapping;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = FocusGroup.class, remap = false)
public abstract class FocusGroupMixin {

    @Inject(method = "create", at = @At("HEAD"), cancellable = true)
    private static void jeirewired$normalize(Collection<? extends IFocus<?>> focuses, IIngredientManager im, CallbackInfoReturnable<IFocusGroup> cir) {
        List<Focus<?>> result = NonNullMapping.map(focuses, focus -> Focus.checkOne(focus, im));
        // An empty list yields the shared EMPTY instance, which is what the identity check in
        // EmptyLayoutFocusMixin matches.
        cir.setReturnValue((result.isEmpty()) ? FocusGroup.EMPTY : FocusGroupConstructorInvoker.jeirewired$create(result));
    }
}
