package mezz.jei.common.util;

import mezz.jei.api.ingredients.subtypes.ISubtypeManager;

/**
 * Stand-in for JEI's StackHelper: the subtype manager it compares stacks with.
 */
public class StackHelper {
    private final ISubtypeManager subtypeManager;

    public StackHelper(ISubtypeManager subtypeManager) {
        this.subtypeManager = subtypeManager;
    }
}
