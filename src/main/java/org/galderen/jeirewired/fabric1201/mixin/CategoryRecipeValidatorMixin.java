/*
 * Makes hasValidInputsAndOutputs in JEI's CategoryRecipeValidator take its input count from
 * VanillaRecipeInputCounter instead of the validator's own getInputCount.
 */
package org.galderen.jeirewired.fabric1201.mixin;

import java.util.List;

import mezz.jei.library.plugins.vanilla.crafting.CategoryRecipeValidator;

import net.minecraft.class_1856;

import org.galderen.jeirewired.fabric1201.shared.jeirewired.VanillaRecipeInputCounter;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = CategoryRecipeValidator.class, remap = false)
public abstract class CategoryRecipeValidatorMixin {
    @Redirect(method = "hasValidInputsAndOutputs", at = @At(value = "INVOKE", target = "Lmezz/jei/library/plugins/vanilla/crafting/CategoryRecipeValidator;getInputCount(Ljava/util/List;)I"))
    private int jeirewired$countDeclaredInputs(List<class_1856> inputIngredients) {
        // The ingredient list is passed through as received, and getInputCount itself is never
        // called here.
        return VanillaRecipeInputCounter.count(inputIngredients);
    }
}
