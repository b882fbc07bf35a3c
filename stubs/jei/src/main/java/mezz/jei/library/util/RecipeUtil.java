package mezz.jei.library.util;

import net.minecraft.class_1799;
import net.minecraft.class_1860;
import net.minecraft.class_9695;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;

/**
 * Stand-in for JEI's recipe helpers.
 */
public class RecipeUtil {
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static ItemStack assembleResultItem(Object input, class_1860 recipe) {
        return ((Recipe) recipe).assemble(input);
    }

    @SuppressWarnings("rawtypes")
    public static class_1799 assembleResultItem(class_9695 input, class_1860 recipe) {
        return assembleResultItem((Object) input, (Recipe) recipe);
    }

    /**
     * Assembles from the input alone, whereas JEI also passes the client level's registry access.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static ItemStack assembleResultItem(RecipeInput input, Recipe recipe) {
        return recipe.assemble(input);
    }
}
