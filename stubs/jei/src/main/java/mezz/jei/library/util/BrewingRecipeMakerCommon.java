package mezz.jei.library.util;

import java.util.Collection;
import java.util.List;

import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;
import mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory;

import net.minecraft.class_1799;
import net.minecraft.class_2960;

/**
 * Stand-in for JEI's BrewingRecipeMakerCommon: a brewing step makes its recipe and keeps it, and
 * its output as a new potion, only when no equal recipe is known.
 */
public class BrewingRecipeMakerCommon {
    public static List<class_1799> getNewPotions(IVanillaRecipeFactory recipeFactory, class_1799 potionReagent, class_1799 potionInput,
                                                 class_1799 potionOutput, class_2960 uid, Collection<IJeiBrewingRecipe> recipes) {
        IJeiBrewingRecipe recipe = recipeFactory.createBrewingRecipe(List.of(potionReagent), potionInput, potionOutput, uid);
        if (recipes.stream().anyMatch(recipe::equals)) {
            return List.of();
        }
        recipes.add(recipe);
        return List.of(potionOutput);
    }
}
