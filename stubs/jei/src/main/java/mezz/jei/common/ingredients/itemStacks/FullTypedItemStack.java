package mezz.jei.common.ingredients.itemStacks;

import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for JEI's typed stack that keeps its count.
 */
final class FullTypedItemStack extends TypedItemStack {
    private final ItemStack stack;
    private final int count;

    FullTypedItemStack(ItemStack stack) {
        this.stack = stack;
        this.count = stack.getCount();
    }

    @Override
    public ItemStack getIngredient() {
        return stack;
    }
}
