package mezz.jei.library.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;
import mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for JEI's BrewingRecipeMakerCommon: one pass of its search for new brewing recipes.
 * The stand-in brews nothing, so each known potion with each reagent gives the reagent back; a
 * recipe is kept when no equal one was made before.
 */
public class BrewingRecipeMakerCommon {
    private static List<ItemStack> getNewPotions(IVanillaRecipeFactory recipeFactory, Collection<ItemStack> knownPotions,
                                                 Collection<ItemStack> potionReagents, Collection<IJeiBrewingRecipe> recipes) {
        List<ItemStack> newPotions = new ArrayList<>();
        for (ItemStack potionInput : knownPotions) {
            for (ItemStack potionReagent : potionReagents) {
                ItemStack potionOutput = potionReagent.copy();
                IJeiBrewingRecipe recipe = recipeFactory.createBrewingRecipe(List.of(potionReagent), potionInput.copy(), potionOutput,
                        Identifier.fromNamespaceAndPath("minecraft", "brewing"));
                if (recipes.stream().noneMatch(recipe::equals)) {
                    recipes.add(recipe);
                    newPotions.add(potionOutput);
                }
            }
        }
        return newPotions;
    }
}
