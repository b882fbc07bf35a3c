package mezz.jei.library.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;
import mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionBrewing;

/**
 * Stand-in for JEI's BrewingRecipeMakerCommon: one round of brewing the known potions with the
 * reagents into new recipes. The stand-in's potions mix into nothing, so no round finds any.
 */
public class BrewingRecipeMakerCommon {
    private static List<ItemStack> getNewPotions(
            PotionBrewing potionBrewing,
            IVanillaRecipeFactory recipeFactory,
            IIngredientHelper<ItemStack> itemStackHelper,
            Collection<ItemStack> knownPotions,
            Collection<ItemStack> potionReagents,
            Collection<IJeiBrewingRecipe> recipes
    ) {
        return new ArrayList<>();
    }
}
