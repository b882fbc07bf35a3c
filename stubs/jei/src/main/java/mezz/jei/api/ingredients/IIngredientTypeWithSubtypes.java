package mezz.jei.api.ingredients;

/**
 * Stand-in for JEI's ingredient type whose ingredients have a base (an item stack's item).
 */
public interface IIngredientTypeWithSubtypes<B, I> extends IIngredientType<I> {
    B getBase(I ingredient);
}
