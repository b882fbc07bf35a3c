/*
 * Replaces FocusGroup.create entirely: the head injection always sets a return value, so JEI's
 * body never runs. Each focus goes through Focus.checkOne with the ingredient manager, and
 * NonNullMapping gathers the results. An empty list returns the shared FocusGroup.EMPTY, which
 * EmptyLayoutFocusMixin recognizes by identity. Otherwise the list is wrapped through the
 * constructor invoker without further checks.
 */
package org.galderen.jeirewired.neo12111.mixin;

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
    private static void jeirewired$normalize(
            Collection<? extends IFocus<?>> focuses,
            IIngredientManager ingredientManager,
            CallbackInfoReturnable<IFocusGroup> cir) {
        List<Focus<?>> normalized = NonNullMapping.map(
                focuses,
                focus -> Focus.checkOne(focus, ingredientManager));
        cir.setReturnValue(normalized.isEmpty()
                ? FocusGroup.EMPTY
                : FocusGroupConstructorInvoker.jeirewired$create(normalized));
    }
}
