package mezz.jei.common.util;

import net.minecraft.class_1799;

/**
 * Stand-in for JEI's error text helpers.
 */
public final class ErrorUtil {
    private ErrorUtil() {
    }

    public static String getItemStackInfo(class_1799 stack) {
        return String.valueOf(stack);
    }
}
