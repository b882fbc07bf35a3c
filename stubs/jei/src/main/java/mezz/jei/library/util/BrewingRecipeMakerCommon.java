package mezz.jei.library.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;
import mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for JEI's BrewingRecipeMakerCommon: one brewing step makes a recipe per known potion
 * and reagent and keeps those not made before (brewing itself is left out: the output is the
 * input).
 */
public class BrewingRecipeMakerCommon {
    private static List<ItemStack> getNewPotions(IVanillaRecipeFactory recipeFactory, Collection<ItemStack> knownPotions,
                                                 Collection<ItemStack> potionReagents, Collection<IJeiBrewingRecipe> recipes) {
        List<ItemStack> newPotions = new ArrayList<>();
        for (ItemStack potionInput : knownPotions) {
            for (ItemStack potionReagent : potionReagents) {
                IJeiBrewingRecipe recipe = recipeFactory.createBrewingRecipe(List.of(potionReagent), potionInput, potionInput,
                        Identifier.fromNamespaceAndPath("minecraft", "brewing"));
                if (recipes.stream().noneMatch(recipe::equals) && recipes.add(recipe)) {
                    newPotions.add(potionInput);
                }
            }
        }
        return newPotions;
    }
}
