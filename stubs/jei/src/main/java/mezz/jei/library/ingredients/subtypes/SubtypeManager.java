package mezz.jei.library.ingredients.subtypes;

import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;
import mezz.jei.api.ingredients.subtypes.ISubtypeManager;
import mezz.jei.api.ingredients.subtypes.UidContext;

import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for JEI's subtype manager: asks the interpreter registered for the stack's item.
 */
public class SubtypeManager implements ISubtypeManager {
    private final SubtypeInterpreters interpreters;

    public SubtypeManager(SubtypeInterpreters interpreters) {
        this.interpreters = interpreters;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object getSubtypeInfo(ItemStack ingredient, UidContext context) {
        return interpreters.get(ingredient.getItem())
                .map(interpreter -> ((ISubtypeInterpreter<ItemStack>) interpreter).getSubtypeData(ingredient, context))
                .orElse(null);
    }
}
