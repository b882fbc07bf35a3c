package mezz.jei.common.config;

/**
 * Stand-in for JEI's ingredient grid settings.
 */
public interface IIngredientGridConfig {
}
