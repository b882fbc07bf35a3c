package mezz.jei.library.plugins.vanilla.anvil;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * Stand-in for JEI's AnvilRecipeMaker: only its per-enchantment data, which says which stacks an
 * enchantment applies to.
 */
public final class AnvilRecipeMaker {
    private AnvilRecipeMaker() {
    }

    private static final class EnchantmentData {
        private final Enchantment enchantment;

        private EnchantmentData(Enchantment enchantment) {
            this.enchantment = enchantment;
        }

        private boolean canEnchant(ItemStack ingredient) {
            return enchantment.m_6081_(ingredient);
        }
    }
}
