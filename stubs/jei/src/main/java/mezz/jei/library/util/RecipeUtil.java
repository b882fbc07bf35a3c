package mezz.jei.library.util;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;

/**
 * Stand-in for JEI's recipe helpers.
 */
public class RecipeUtil {
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static ItemStack assembleResultItem(Object input, Recipe recipe) {
        return recipe.assemble(input);
    }

    public static <I extends RecipeInput> ItemStack assembleResultItem(I input, Recipe<I> recipe) {
        return recipe.assemble(input);
    }
}
