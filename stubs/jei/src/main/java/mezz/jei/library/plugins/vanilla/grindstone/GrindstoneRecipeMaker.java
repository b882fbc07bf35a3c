package mezz.jei.library.plugins.vanilla.grindstone;

import mezz.jei.common.platform.IPlatformRecipeHelper;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * Stand-in for JEI's GrindstoneRecipeMaker: whether an enchantment (a holder, the 1.21 form) can
 * go on a stack. The stand-in's helper knows no holders, so it answers no.
 */
public final class GrindstoneRecipeMaker {
    private static boolean canEnchant(IPlatformRecipeHelper platformHelper, ItemStack stack, Holder<Enchantment> enchantment, ResourceLocation enchantmentId) {
        return false;
    }
}
