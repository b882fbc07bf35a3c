package mezz.jei.common.platform;

/**
 * Stand-in for JEI's platform ingredient helper.
 */
public interface IPlatformIngredientHelper {
}
