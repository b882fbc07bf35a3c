package net.minecraft;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for Minecraft's Ingredient, intermediary name: the stacks it accepts.
 */
public class class_1856 {
    protected final ItemStack[] items;

    protected class_1856(List<ItemStack> items) {
        this.items = items.toArray(ItemStack[]::new);
    }

    public ItemStack[] method_8105() {
        return items.clone();
    }

    public boolean method_8103() {
        return items.length == 0;
    }
}
