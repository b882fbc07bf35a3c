/*
 * Takes over FocusGroup.create completely, so its original body never runs. Each incoming focus is
 * mapped through Focus.checkOne with the given ingredient manager. The resulting list then decides
 * between the shared empty group and a new group built through FocusGroupConstructorInvoker.
 */
package org.galderen.jeirewired.fabric1211.mixin;

import java.util.Collection;
import java.util.List;

import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.library.focus.Focus;
import mezz.jei.library.focus.FocusGroup;

import org.galderen.jeirewired.fabric1211.shared.jeirewired.NonNullMapping;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces focus group creation: each focus is checked via {@link Focus#checkOne}, null results are
 * dropped, and an empty result yields the shared empty group.
 */
@Mixin(value = FocusGroup.class, remap = false)
public abstract class FocusGroupMixin {

	@Inject(method = "create", at = @At("HEAD"), cancellable = true)
	private static void jeirewired$normalize(
		Collection<? extends IFocus<?>> focuses,
		IIngredientManager ingredientManager,
		CallbackInfoReturnable<IFocusGroup> callback
	) {
		List<Focus<?>> filtered = NonNullMapping.map(focuses, focus -> Focus.checkOne(focus, ingredientManager));
		// Returning the shared FocusGroup.EMPTY for an empty list keeps the identity check in
		// EmptyLayoutFocusMixin working; a freshly constructed empty group would not match it.
		callback.setReturnValue(filtered.isEmpty() ? FocusGroup.EMPTY : FocusGroupConstructorInvoker.jeirewired$create(filtered));
	}
}
