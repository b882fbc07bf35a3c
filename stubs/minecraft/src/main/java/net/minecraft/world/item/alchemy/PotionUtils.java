package net.minecraft.world.item.alchemy;

import net.minecraft.class_1844;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for Minecraft's PotionUtils (1.20.1).
 */
public class PotionUtils extends class_1844 {
    public static ItemStack m_43549_(ItemStack stack, Potion potion) {
        method_8061(stack, potion);
        return stack;
    }
}
