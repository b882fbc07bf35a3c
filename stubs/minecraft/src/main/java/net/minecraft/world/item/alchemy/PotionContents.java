package net.minecraft.world.item.alchemy;

import net.minecraft.class_1844;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for Minecraft's PotionContents (1.20.5 and later): a stack of an item holding a potion.
 */
public class PotionContents {
    public static ItemStack createItemStack(Item item, Potion potion) {
        return (ItemStack) class_1844.method_8061(new ItemStack(item), potion);
    }
}
