package mezz.jei.library.gui.recipes.supplier.builder;

/**
 * Stand-in for JEI's builder of a recipe's ingredient supplier.
 */
public class IngredientSupplierBuilder {
}
