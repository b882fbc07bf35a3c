/*
 * Guards the result preview in JEI's smithing category. When setOutput assembles a smithing
 * recipe's output, the call goes through RecipePreviewSafety with a match check, the real
 * assembly, an empty stack as the fallback and an error callback. Without a client level, assembly
 * runs directly with no guard. The error callback logs at most one warning per recipe class.
 */
package org.galderen.jeirewired.neo1211.mixin;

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

import org.galderen.jeirewired.neo1211.shared.jeirewired.RecipePreviewSafety;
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
     * Concurrent key set so that add is atomic. Add returns true only for the first error from a
     * given recipe class, which limits logging to one line per class.
     */
    @Unique
    private static final Set<Class<?>> JEIREWIRED_REPORTED_RECIPE_CLASSES = ConcurrentHashMap.newKeySet();

    @Redirect(method = "setOutput", at = @At(value = "INVOKE", target = "Lmezz/jei/library/util/RecipeUtil;assembleResultItem(Lnet/minecraft/world/item/crafting/RecipeInput;Lnet/minecraft/world/item/crafting/Recipe;)Lnet/minecraft/world/item/ItemStack;"))
    private static ItemStack jeirewired$keepBrokenPreviewFromDiscardingRecipe(RecipeInput craftingInput, Recipe<RecipeInput> smithingRecipe) {
        // Read once into a local so the null check and the match lambda see the same level.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return RecipeUtil.assembleResultItem(craftingInput, smithingRecipe);
        }
        return RecipePreviewSafety.resolve(
                () -> smithingRecipe.matches(craftingInput, level),
                () -> RecipeUtil.assembleResultItem(craftingInput, smithingRecipe),
                ItemStack.EMPTY,
                error -> {
                    if (JEIREWIRED_REPORTED_RECIPE_CLASSES.add(smithingRecipe.getClass())) {
                        JEIREWIRED_LOGGER.warn(
                                "Could not assemble a JEI smithing preview for {}; leaving its output empty: {}",
                                smithingRecipe.getClass().getName(),
                                error.toString());
                    }
                });
    }
}
