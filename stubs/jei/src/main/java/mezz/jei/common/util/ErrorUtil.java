package mezz.jei.common.util;

import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for JEI's error text helpers.
 */
public final class ErrorUtil {
    private ErrorUtil() {
    }

    public static String getItemStackInfo(ItemStack stack) {
        return String.valueOf(stack);
    }
}
