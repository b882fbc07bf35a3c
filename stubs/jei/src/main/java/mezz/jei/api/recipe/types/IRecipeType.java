package mezz.jei.api.recipe.types;

import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for JEI's recipe type interface of later JEI (the 1.21.11 and 26.x ports use it): a
 * uid and the recipe class.
 */
public interface IRecipeType<T> {
    ResourceLocation getUid();

    Class<? extends T> getRecipeClass();
}
