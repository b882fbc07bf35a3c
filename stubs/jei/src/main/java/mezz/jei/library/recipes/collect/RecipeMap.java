package mezz.jei.library.recipes.collect;

/**
 * Stand-in for JEI's RecipeMap.
 */
public class RecipeMap {
}
