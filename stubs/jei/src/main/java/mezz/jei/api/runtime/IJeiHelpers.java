package mezz.jei.api.runtime;

import mezz.jei.api.recipe.IFocusFactory;

/**
 * Stand-in for JEI's helpers.
 */
public interface IJeiHelpers {
    IFocusFactory getFocusFactory();
}
