package mezz.jei.library.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BinaryOperator;

import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;
import mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for JEI's BrewingRecipeMakerCommon: one pass of brewing every known potion with every
 * reagent (the stand-in is handed the mixing). A recipe equal to a known one replaces it.
 */
public class BrewingRecipeMakerCommon {
    private static List<ItemStack> getNewPotions(
            IVanillaRecipeFactory recipeFactory,
            BinaryOperator<ItemStack> mix,
            Collection<ItemStack> knownPotions,
            Collection<ItemStack> potionReagents,
            Collection<IJeiBrewingRecipe> recipes) {
        List<ItemStack> newPotions = new ArrayList<>();
        for (ItemStack potionInput : knownPotions) {
            for (ItemStack potionReagent : potionReagents) {
                ItemStack potionOutput = mix.apply(potionInput, potionReagent);
                if (potionOutput.isEmpty()) {
                    continue;
                }
                IJeiBrewingRecipe recipe = recipeFactory.createBrewingRecipe(List.of(potionReagent), potionInput, potionOutput,
                        ResourceLocation.fromNamespaceAndPath("minecraft", "brewing"));
                IJeiBrewingRecipe existingRecipe = recipes.stream().filter(recipe::equals).findFirst().orElse(null);
                if (existingRecipe == null) {
                    recipes.add(recipe);
                    newPotions.add(potionOutput);
                } else {
                    recipes.remove(existingRecipe);
                    recipes.add(recipe);
                }
            }
        }
        return newPotions;
    }
}
