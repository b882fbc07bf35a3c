/*
 * Guards the smithing category's output preview. The assembleResultItem call in
 * SmithingCategoryExtension.setOutput is routed through RecipePreviewSafety.resolve with a match
 * test, the real assembly, ItemStack.EMPTY and a failure reporter. A concurrent set shared by all
 * calls records recipe classes already reported, so each class is logged at most once.
 */
package org.galderen.jeirewired.forge1211.mixin;

import com.mojang.logging.LogUtils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mezz.jei.library.plugins.vanilla.anvil.SmithingCategoryExtension;
import mezz.jei.library.util.RecipeUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;

import org.galderen.jeirewired.forge1211.shared.jeirewired.RecipePreviewSafety;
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
     * add returns true only for a class not yet present, which gates the warning below. The
     * concurrent set keeps that check-and-insert atomic across threads.
     */
    @Unique
    private static final Set<Class<?>> JEIREWIRED_REPORTED_RECIPE_CLASSES = ConcurrentHashMap.newKeySet();

    @Redirect(method = "setOutput", at = @At(value = "INVOKE", target = "Lmezz/jei/library/util/RecipeUtil;assembleResultItem(Lnet/minecraft/world/item/crafting/RecipeInput;Lnet/minecraft/world/item/crafting/Recipe;)Lnet/minecraft/world/item/ItemStack;"))
    private static ItemStack jeirewired$keepBrokenPreviewFromDiscardingRecipe(RecipeInput input, Recipe recipe) {
        // Without a client level the recipe cannot be matched, so assemble the result directly.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return RecipeUtil.assembleResultItem(input, recipe);
        }
        // The first two arguments are lazy suppliers, so neither matches nor assembly runs unless
        // resolve calls them.
        return RecipePreviewSafety.resolve(
                () -> recipe.matches(input, level),
                () -> RecipeUtil.assembleResultItem(input, recipe),
                ItemStack.EMPTY,
                failure -> {
                    // Only failure's toString() text goes into the warning.
                    if (JEIREWIRED_REPORTED_RECIPE_CLASSES.add(recipe.getClass())) {
                    JEIREWIRED_LOGGER.warn(
                                "Could not assemble a JEI smithing preview for {}; leaving its output empty: {}",
                                recipe.getClass().getName(),
                                failure.toString());
                    }
                });
    }
}
