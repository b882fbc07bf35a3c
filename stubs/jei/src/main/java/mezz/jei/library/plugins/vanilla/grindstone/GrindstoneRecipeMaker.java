package mezz.jei.library.plugins.vanilla.grindstone;

import mezz.jei.common.platform.IPlatformRecipeHelper;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * Stand-in for JEI's GrindstoneRecipeMaker: whether a stack can carry an enchantment (the stand-in
 * lets any stack carry any).
 */
public final class GrindstoneRecipeMaker {
    private GrindstoneRecipeMaker() {
    }

    private static boolean canEnchant(IPlatformRecipeHelper platformHelper, ItemStack stack, Holder<Enchantment> enchantment, ResourceLocation enchantmentId) {
        return !stack.isEmpty();
    }
}
