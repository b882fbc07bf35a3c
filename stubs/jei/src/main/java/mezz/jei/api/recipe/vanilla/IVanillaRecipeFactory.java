package mezz.jei.api.recipe.vanilla;

import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for JEI's vanilla recipe factory, with the brewing recipe under the Mojang, the
 * intermediary and the 26.x (Identifier) names.
 */
public interface IVanillaRecipeFactory {
    IJeiBrewingRecipe createBrewingRecipe(List<ItemStack> ingredients, ItemStack potionInput, ItemStack potionOutput, ResourceLocation uid);

    /**
     * The form of JEI for Minecraft 1.21.11 and later, whose uid is an Identifier.
     */
    default IJeiBrewingRecipe createBrewingRecipe(List<ItemStack> ingredients, ItemStack potionInput, ItemStack potionOutput, Identifier uid) {
        return createBrewingRecipe(ingredients, potionInput, potionOutput, (ResourceLocation) uid);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    default IJeiBrewingRecipe createBrewingRecipe(List<class_1799> ingredients, class_1799 potionInput, class_1799 potionOutput, class_2960 uid) {
        return createBrewingRecipe((List<ItemStack>) (List) ingredients, (ItemStack) potionInput, (ItemStack) potionOutput, (ResourceLocation) uid);
    }
}
