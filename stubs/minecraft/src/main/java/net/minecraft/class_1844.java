package net.minecraft;

import net.minecraft.world.item.alchemy.Potion;

/**
 * Stand-in for Minecraft's PotionUtils (1.20.1), intermediary name.
 */
public class class_1844 {
    public static class_1799 method_8061(class_1799 stack, Potion potion) {
        stack.potion = potion;
        return stack;
    }
}
