package mezz.jei.library.plugins.vanilla.anvil;

import mezz.jei.common.platform.IPlatformItemStackHelper;

import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_6880;

/**
 * Stand-in for JEI's AnvilRecipeMaker: an enchantment and which stacks it applies to.
 */
public final class AnvilRecipeMaker {
    private AnvilRecipeMaker() {
    }

    /**
     * The enchantment as JEI 1.21 holds it, through a holder. EnchantmentData hides it with the
     * 1.20.1 field of the same name, since one class cannot declare both.
     */
    private static class HolderEnchantmentData {
        private class_6880<class_1887> enchantment;
    }

    private static final class EnchantmentData extends HolderEnchantmentData {
        private final class_1887 enchantment;

        private EnchantmentData(class_1887 enchantment) {
            this.enchantment = enchantment;
        }

        private boolean canEnchant(class_1799 itemStack) {
            return enchantment.method_8192(itemStack);
        }

        private boolean canEnchant(IPlatformItemStackHelper itemStackHelper, class_1799 itemStack) {
            return enchantment.method_8192(itemStack);
        }
    }
}
