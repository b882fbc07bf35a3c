package mezz.jei.api.recipe.types;

import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for JEI's recipe type interface (JEI for Minecraft 1.21.5 on), which RecipeType
 * implements.
 */
public interface IRecipeType<T> {
    ResourceLocation getUid();

    Class<? extends T> getRecipeClass();
}
