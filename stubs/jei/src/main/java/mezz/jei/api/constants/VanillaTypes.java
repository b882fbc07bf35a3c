package mezz.jei.api.constants;

import mezz.jei.api.ingredients.IIngredientTypeWithSubtypes;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for JEI's vanilla ingredient types. ITEM_STACK is raw so the ports that name the
 * item stack by its Mojang or its intermediary name both take it.
 */
@SuppressWarnings("rawtypes")
public final class VanillaTypes {
    public static final IIngredientTypeWithSubtypes ITEM_STACK = new IIngredientTypeWithSubtypes<Item, ItemStack>() {
        @Override
        public Class<? extends ItemStack> getIngredientClass() {
            return ItemStack.class;
        }

        @Override
        public Item getBase(ItemStack ingredient) {
            return ingredient.getItem();
        }

        @Override
        public String toString() {
            return "item_stack";
        }
    };

    private VanillaTypes() {
    }
}
