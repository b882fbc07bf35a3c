package mezz.jei.gui.overlay.ingredients;

/**
 * Stand-in for JEI's ingredient grid.
 */
public class IngredientGrid {
}
