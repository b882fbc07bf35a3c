package mezz.jei.api.ingredients.subtypes;

/**
 * Stand-in for JEI's uid context.
 */
public enum UidContext {
    Ingredient,
    Recipe
}
