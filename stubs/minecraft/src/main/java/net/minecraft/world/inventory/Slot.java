package net.minecraft.world.inventory;

import net.minecraft.class_1735;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for Minecraft's Slot, under its Mojang and SRG names.
 */
public class Slot extends class_1735 {
    /**
     * Takes no screen position, unlike Minecraft's Slot, whose constructor also takes x and y.
     */
    public Slot(Container container, int index) {
        super(container, index);
    }

    public ItemStack getItem() {
        return (ItemStack) method_7677();
    }

    public ItemStack m_7993_() {
        return (ItemStack) method_7677();
    }

    public void set(ItemStack stack) {
        method_7673(stack);
    }

    public void m_5852_(ItemStack stack) {
        method_7673(stack);
    }
}
