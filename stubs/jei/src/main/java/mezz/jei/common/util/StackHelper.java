package mezz.jei.common.util;

import mezz.jei.api.ingredients.subtypes.ISubtypeManager;

/**
 * Stand-in for JEI's stack helper, which holds the subtype manager.
 */
public class StackHelper {
    private final ISubtypeManager subtypeManager;

    public StackHelper(ISubtypeManager subtypeManager) {
        this.subtypeManager = subtypeManager;
    }
}
