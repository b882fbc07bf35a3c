package mezz.jei.common.ingredients.itemStacks;

import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for JEI's typed stack of one item.
 */
final class NormalizedTypedItemStack extends TypedItemStack {
    private final ItemStack stack;

    NormalizedTypedItemStack(ItemStack stack) {
        this.stack = stack;
    }

    @Override
    public ItemStack getIngredient() {
        return stack;
    }
}
