package net.minecraft.world.item.alchemy;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for Minecraft's PotionContents (1.20.5 on): a stack of an item holding a potion.
 */
public class PotionContents {
    public static ItemStack createItemStack(Item item, Potion potion) {
        return PotionUtils.m_43549_(new ItemStack(item), potion);
    }
}
