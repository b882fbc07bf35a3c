/*
 * Makes hasValidInputsAndOutputs get its input count from VanillaRecipeInputCounter instead of
 * JEI's own getInputCount, passing the ingredient list through unchanged.
 */
package org.galderen.jeirewired.mixin;

import java.util.List;

import mezz.jei.library.plugins.vanilla.crafting.CategoryRecipeValidator;

import net.minecraft.world.item.crafting.Ingredient;

import org.galderen.shared.jeirewired.VanillaRecipeInputCounter;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = CategoryRecipeValidator.class, remap = false)
public abstract class CategoryRecipeValidatorMixin {
    @Redirect(method = "hasValidInputsAndOutputs", at = @At(value = "INVOKE", target = "Lmezz/jei/library/plugins/vanilla/crafting/CategoryRecipeValidator;getInputCount(Ljava/util/List;)I"))
    private int jeirewired$countDeclaredInputs(List<Ingredient> inputs) {
        // The original getInputCount never runs here, so only the counter's result decides the
        // count the validator checks.
        return VanillaRecipeInputCounter.count(inputs);
    }
}
