package mezz.jei.api.ingredients.subtypes;

import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for JEI's subtype manager.
 */
public interface ISubtypeManager {
    Object getSubtypeInfo(ItemStack ingredient, UidContext context);
}
