package mezz.jei.api.recipe;

import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for JEI's recipe type: a uid and the recipe class.
 */
public final class RecipeType<T> implements IRecipeType<T> {
    private final ResourceLocation uid;
    private final Class<? extends T> recipeClass;

    public RecipeType(ResourceLocation uid, Class<? extends T> recipeClass) {
        this.uid = uid;
        this.recipeClass = recipeClass;
    }

    public static <T> RecipeType<T> create(String namespace, String path, Class<? extends T> recipeClass) {
        return new RecipeType<>(ResourceLocation.fromNamespaceAndPath(namespace, path), recipeClass);
    }

    @Override
    public ResourceLocation getUid() {
        return uid;
    }

    @Override
    public Class<? extends T> getRecipeClass() {
        return recipeClass;
    }

    /**
     * Only toString is overridden, so two equal uids still give unequal types here, unlike JEI's
     * RecipeType, which compares uid and recipe class.
     */
    @Override
    public String toString() {
        return "RecipeType[" + uid + "]";
    }
}
