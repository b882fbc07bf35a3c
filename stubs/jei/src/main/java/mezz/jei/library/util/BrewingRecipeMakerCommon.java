package mezz.jei.library.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;
import mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for JEI's BrewingRecipeMakerCommon. It knows no brewing mixes: each known potion and
 * reagent make a recipe that gives the potion back, so no new potions are found.
 */
public class BrewingRecipeMakerCommon {
    private static List<ItemStack> getNewPotions(
            IVanillaRecipeFactory recipeFactory,
            IIngredientHelper<ItemStack> itemStackHelper,
            Collection<ItemStack> knownPotions,
            Collection<ItemStack> potionReagents,
            Collection<IJeiBrewingRecipe> recipes) {
        List<ItemStack> newPotions = new ArrayList<>();
        for (ItemStack potionInput : knownPotions) {
            for (ItemStack potionReagent : potionReagents) {
                ResourceLocation uid = ResourceLocation.fromNamespaceAndPath("minecraft",
                        itemStackHelper.getUid(potionInput, UidContext.Recipe) + ".with." + itemStackHelper.getUid(potionReagent, UidContext.Recipe));
                List<ItemStack> reagents = List.of(potionReagent);
                IJeiBrewingRecipe recipe = recipeFactory.createBrewingRecipe(reagents, potionInput, potionInput, uid);
                if (recipes.stream().noneMatch(recipe::equals)) {
                    recipes.add(recipe);
                }
            }
        }
        return newPotions;
    }
}
