package mezz.jei.library.plugins.vanilla.anvil;

import net.minecraft.class_1799;
import net.minecraft.class_1887;

/**
 * Stand-in for JEI's AnvilRecipeMaker: an enchantment and which stacks it applies to.
 */
public final class AnvilRecipeMaker {
    private AnvilRecipeMaker() {
    }

    private static final class EnchantmentData {
        private final class_1887 enchantment;

        private EnchantmentData(class_1887 enchantment) {
            this.enchantment = enchantment;
        }

        private boolean canEnchant(class_1799 itemStack) {
            return enchantment.method_8192(itemStack);
        }
    }
}
