package mezz.jei.common.ingredients.itemStacks;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.common.ingredients.TypedIngredient;

import net.minecraft.class_1799;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for JEI's typed item stack: a single item is kept without its count.
 */
public abstract class TypedItemStack implements ITypedIngredient<ItemStack> {
    public static ITypedIngredient<ItemStack> create(ItemStack stack) {
        return stack.getCount() == 1 ? new NormalizedTypedItemStack(stack) : new FullTypedItemStack(stack);
    }

    /**
     * A stack made under the intermediary name alone is kept as a plain typed ingredient.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static ITypedIngredient<class_1799> create(class_1799 stack) {
        return stack instanceof ItemStack itemStack ? (ITypedIngredient) create(itemStack) : new TypedIngredient<>(VanillaTypes.ITEM_STACK, stack);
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
