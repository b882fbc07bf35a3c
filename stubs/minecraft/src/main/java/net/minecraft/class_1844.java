package net.minecraft;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.Potion;

/**
 * Stand-in for Minecraft's PotionUtils (1.20.1) and PotionContents (1.21), intermediary name.
 */
public class class_1844 {
    public static class_1799 method_8061(class_1799 stack, Potion potion) {
        // A plain field, not the game's stack data.
        stack.potion = potion;
        return stack;
    }

    public static class_1799 method_57400(class_1792 item, Potion potion) {
        return method_8061(new ItemStack(item), potion);
    }
}
