/*
 * Makes JEI's input and output validation count a recipe's inputs with VanillaRecipeInputCounter
 * in place of the validator's own getInputCount. The count that decides whether a recipe is
 * accepted therefore comes entirely from that counter.
 */
package org.galderen.jeirewired.fabric1211.mixin;

import java.util.List;

import mezz.jei.library.plugins.vanilla.crafting.CategoryRecipeValidator;

import net.minecraft.class_1856;

import org.galderen.jeirewired.fabric1211.shared.jeirewired.VanillaRecipeInputCounter;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = CategoryRecipeValidator.class, remap = false)
public abstract class CategoryRecipeValidatorMixin {
    @Redirect(method = "hasValidInputsAndOutputs", at = @At(value = "INVOKE", target = "Lmezz/jei/library/plugins/vanilla/crafting/CategoryRecipeValidator;getInputCount(Ljava/util/List;)I"))
    private int jeirewired$countDeclaredInputs(List<class_1856> ingredients) {
        return VanillaRecipeInputCounter.count(ingredients);
    }
}
