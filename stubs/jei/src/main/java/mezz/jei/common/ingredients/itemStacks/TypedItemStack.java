package mezz.jei.common.ingredients.itemStacks;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;

import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for JEI's typed item stack: a single item is kept without its count.
 */
public abstract class TypedItemStack implements ITypedIngredient<ItemStack> {
    public static ITypedIngredient<ItemStack> create(ItemStack stack) {
        return stack.getCount() == 1 ? new NormalizedTypedItemStack(stack) : new FullTypedItemStack(stack);
    }

    @Override
    @SuppressWarnings("unchecked")
    public IIngredientType<ItemStack> getType() {
        return VanillaTypes.ITEM_STACK;
    }

    @Override
    public String toString() {
        return String.valueOf(getIngredient());
    }
}
