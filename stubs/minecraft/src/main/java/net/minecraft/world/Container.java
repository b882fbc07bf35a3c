package net.minecraft.world;

import net.minecraft.class_1263;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for Minecraft's Container, under its Mojang and SRG names.
 */
public interface Container extends class_1263 {
    default ItemStack m_8020_(int slot) {
        return (ItemStack) method_5438(slot);
    }

    default void m_6836_(int slot, ItemStack stack) {
        method_5447(slot, stack);
    }
}
