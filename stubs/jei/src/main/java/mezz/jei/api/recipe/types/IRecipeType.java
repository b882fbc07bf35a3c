package mezz.jei.api.recipe.types;

import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for JEI's recipe type interface (JEI for 1.21.5 and later): a uid and the recipe class.
 */
public interface IRecipeType<T> {
    ResourceLocation getUid();

    Class<? extends T> getRecipeClass();
}
