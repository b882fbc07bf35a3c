/*
 * Replaces the input count that CategoryRecipeValidator uses inside hasValidInputsAndOutputs with
 * the count from VanillaRecipeInputCounter.
 */
package org.galderen.jeirewired.neo1211.mixin;

import java.util.List;

import mezz.jei.library.plugins.vanilla.crafting.CategoryRecipeValidator;

import net.minecraft.world.item.crafting.Ingredient;

import org.galderen.jeirewired.neo1211.shared.jeirewired.VanillaRecipeInputCounter;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = CategoryRecipeValidator.class, remap = false)
public abstract class CategoryRecipeValidatorMixin {

    /**
     * Only the getInputCount call made inside hasValidInputsAndOutputs is redirected. Other
     * callers of getInputCount keep JEI's own count.
     */
    @Redirect(method = "hasValidInputsAndOutputs", at = @At(value = "INVOKE", target = "Lmezz/jei/library/plugins/vanilla/crafting/CategoryRecipeValidator;getInputCount(Ljava/util/List;)I"))
    private int jeirewired$countDeclaredInputs(final List<Ingredient> ingredients) {
        return VanillaRecipeInputCounter.count(ingredients);
    }
}
