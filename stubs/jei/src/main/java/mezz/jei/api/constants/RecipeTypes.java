package mezz.jei.api.constants;

import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;

/**
 * Stand-in for JEI's vanilla recipe types.
 */
public final class RecipeTypes {
    /**
     * Typed as Object here, unlike JEI, whose crafting type names its crafting recipe class.
     */
    public static final RecipeType<Object> CRAFTING = RecipeType.create("minecraft", "crafting", Object.class);
    public static final RecipeType<IJeiBrewingRecipe> BREWING = RecipeType.create("minecraft", "brewing", IJeiBrewingRecipe.class);

    private RecipeTypes() {
    }
}
