/*
 * Replaces JEI's smithing output builder. Each template and base stack pair, together with the
 * first addition stack, is assembled into a preview result and added to the acceptor. Inputs go
 * into a three-slot class_1277. That input is assembled through RecipePreviewSafety with the
 * client level when one exists, or directly through RecipeUtil when it is null. A failure is
 * logged at most once per recipe class.
 */
package org.galderen.jeirewired.fabric1201.mixin;

import com.mojang.logging.LogUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mezz.jei.api.gui.builder.IIngredientAcceptor;
import mezz.jei.common.platform.IPlatformRecipeHelper;
import mezz.jei.library.plugins.vanilla.anvil.SmithingCategoryExtension;
import mezz.jei.library.util.RecipeUtil;

import net.minecraft.class_1263;
import net.minecraft.class_1277;
import net.minecraft.class_1799;
import net.minecraft.class_1856;
import net.minecraft.class_1860;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_8059;

import org.galderen.jeirewired.fabric1201.shared.jeirewired.RecipePreviewSafety;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = SmithingCategoryExtension.class, remap = false)
public abstract class SmithingRecipePreviewMixin {
    @Unique
    private static final Logger JEIREWIRED_LOGGER = LogUtils.getLogger();

    /**
     * Holds each recipe class already warned about; add returns false on a repeat, which
     * suppresses a second warning.
     */
    @Unique
    private static final Set<Class<?>> JEIREWIRED_REPORTED_RECIPE_CLASSES =
            ConcurrentHashMap.newKeySet();

    @Shadow
    @Final
    private IPlatformRecipeHelper recipeHelper;

    @Overwrite
    public <T extends IIngredientAcceptor<T>> void setOutput(class_8059 recipe, T ingredients) {
        List<class_1799> templates = jeirewired$itemsOrEmpty(recipeHelper.getTemplate(recipe));
        List<class_1799> bases = jeirewired$itemsOrEmpty(recipeHelper.getBase(recipe));
        class_1799 addition = jeirewired$firstOrEmpty(recipeHelper.getAddition(recipe));

        for (class_1799 template : templates) {
            for (class_1799 base : bases) {
                class_1263 craftingInventory = jeirewired$createInput(template, base, addition);
                class_1799 resultItem = jeirewired$assemblePreview(craftingInventory, recipe);
                ingredients.addItemStack(resultItem);
            }
        }
    }

    @Unique
    private static List<class_1799> jeirewired$itemsOrEmpty(class_1856 ingredient) {
        List<class_1799> stacks = Arrays.asList(ingredient.method_8105());
        // An empty list becomes a single field_8037 entry so the nested loops still run; without
        // it, no templates would mean no outputs at all. Arrays.asList wraps the array without
        // copying it.
        return stacks.isEmpty() ? List.of(class_1799.field_8037) : stacks;
    }

    @Unique
    private static class_1799 jeirewired$firstOrEmpty(class_1856 ingredient) {
        class_1799[] stacks = ingredient.method_8105();
        // Only the first addition stack is used; for example, stacks [a, b] give a, and none gives
        // field_8037.
        return stacks.length == 0 ? class_1799.field_8037 : stacks[0];
    }

    @Unique
    private static class_1263 jeirewired$createInput(
            class_1799 template, class_1799 base, class_1799 addition) {
        class_1277 input = new class_1277(3);
        input.method_5447(0, template);
        input.method_5447(1, base);
        input.method_5447(2, addition);
        return input;
    }

    @Unique
    private static class_1799 jeirewired$assemblePreview(
            class_1263 craftingInventory, class_1860 recipe) {
        class_638 level = class_310.method_1551().field_1687;
        // Without a level, method_8115 cannot be called, so RecipeUtil assembles the result
        // directly.
        if (level == null) {
            return RecipeUtil.assembleResultItem(craftingInventory, recipe);
        }
        // resolve is given method_8115 with the level, RecipeUtil's assembly, field_8037 as a
        // default, and the warning callback.
        return RecipePreviewSafety.resolve(
                () -> recipe.method_8115(craftingInventory, level),
                () -> RecipeUtil.assembleResultItem(craftingInventory, recipe),
                class_1799.field_8037,
                error -> {
                    if (JEIREWIRED_REPORTED_RECIPE_CLASSES.add(recipe.getClass())) {
                        JEIREWIRED_LOGGER.warn(
                                "Could not assemble a JEI smithing preview for {}; leaving its output empty: {}",
                                recipe.getClass().getName(),
                                error.toString());
                    }
                });
    }
}
