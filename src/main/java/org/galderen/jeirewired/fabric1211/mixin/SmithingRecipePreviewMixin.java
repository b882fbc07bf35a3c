/*
 * Wraps the RecipeUtil.assembleResultItem call in SmithingCategoryExtension.setOutput with
 * RecipePreviewSafety.resolve. It passes a primary supplier calling method_8115 with the current
 * level, a supplier for the original call, class_1799.field_8037 as a value, and an error
 * callback. The callback logs a warning once per recipe class. Which supplier or value ends up
 * used is decided by RecipePreviewSafety.
 */
package org.galderen.jeirewired.fabric1211.mixin;

import com.mojang.logging.LogUtils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mezz.jei.library.plugins.vanilla.anvil.SmithingCategoryExtension;
import mezz.jei.library.util.RecipeUtil;

import net.minecraft.class_1799;
import net.minecraft.class_1860;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_9695;

import org.galderen.jeirewired.fabric1211.shared.jeirewired.RecipePreviewSafety;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = SmithingCategoryExtension.class, remap = false)
public abstract class SmithingRecipePreviewMixin {
    @Unique
    private static final Logger JEIREWIRED_LOGGER = LogUtils.getLogger();
    /**
     * A concurrent key set, so add is safe from any thread and returns true only the first time a
     * class is seen.
     */
    @Unique
    private static final Set<Class<?>> JEIREWIRED_REPORTED_RECIPE_CLASSES = ConcurrentHashMap.newKeySet();

    @Redirect(method = "setOutput", at = @At(value = "INVOKE", target = "Lmezz/jei/library/util/RecipeUtil;assembleResultItem(Lnet/minecraft/class_9695;Lnet/minecraft/class_1860;)Lnet/minecraft/class_1799;"))
    private static class_1799 jeirewired$keepBrokenPreviewFromDiscardingRecipe(
            class_9695 input,
            class_1860 recipe) {
        // The level is read from the client singleton on each call.
        class_638 level = class_310.method_1551().field_1687;
        // Without a level, the original call runs directly with none of the error handling below.
        if (level == null) {
            return RecipeUtil.assembleResultItem(input, recipe);
        }

        return RecipePreviewSafety.resolve(
                () -> recipe.method_8115(input, level),
                () -> RecipeUtil.assembleResultItem(input, recipe),
                class_1799.field_8037,
                error -> {
                    // Example: three failing recipes of one class produce one warning; later
                    // failures are silent for the rest of the run.
                    if (JEIREWIRED_REPORTED_RECIPE_CLASSES.add(recipe.getClass())) {
                        JEIREWIRED_LOGGER.warn(
                                "Could not assemble a JEI smithing preview for {}; leaving its output empty: {}",
                                recipe.getClass().getName(),
                                error.toString());
                    }
                });
    }
}
