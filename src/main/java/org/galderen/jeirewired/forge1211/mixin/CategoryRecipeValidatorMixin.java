/*
 * Changes the input count used by JEI's CategoryRecipeValidator in hasValidInputsAndOutputs. Its
 * call to its own getInputCount is redirected to VanillaRecipeInputCounter.count on the same
 * ingredient list, and the validity check then works from that count.
 */
package org.galderen.jeirewired.forge1211.mixin;

import java.util.List;

import mezz.jei.library.plugins.vanilla.crafting.CategoryRecipeValidator;

import net.minecraft.world.item.crafting.Ingredient;

import org.galderen.jeirewired.forge1211.shared.jeirewired.VanillaRecipeInputCounter;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = CategoryRecipeValidator.class, remap = false)
public abstract class CategoryRecipeValidatorMixin {
    @Redirect(method = "hasValidInputsAndOutputs", at = @At(value = "INVOKE", target = "Lmezz/jei/library/plugins/vanilla/crafting/CategoryRecipeValidator;getInputCount(Ljava/util/List;)I"))
    private int jeirewired$countDeclaredInputs(List<Ingredient> ingredients) {
        return VanillaRecipeInputCounter.count(ingredients);
    }
}
