/*
 * Instruments JEI's disenchant recipe generation in getDisenchantRecipes. At its head it opens the
 * grindstone limiter and, when diagnostics are on, a profile. The first Stream.toList, which
 * collects enchantments, and the second, which collects items, both pass through
 * GeneratedRecipeDiagnostics. When the filter is on, only enchantable items go on, and the later
 * per-stack enchantability check then returns true. The List.stream redirect ends the limiter and
 * reports the recipe count. This means beginGrindstone and endGrindstone pair only when execution
 * reaches that stream call.
 */
package org.galderen.jeirewired.mixin;

import java.util.List;
import java.util.stream.Stream;

import mezz.jei.api.recipe.vanilla.IJeiGrindstoneRecipe;
import mezz.jei.common.platform.IPlatformRecipeHelper;
import mezz.jei.library.plugins.vanilla.grindstone.GrindstoneRecipeMaker;

import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

import org.galderen.shared.jeirewired.GeneratedRecipeDiagnostics;
import org.galderen.shared.jeirewired.GeneratedRecipeRepresentativeLimiter;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Group;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = GrindstoneRecipeMaker.class, remap = false)
public abstract class GrindstoneRecipeMakerForgeMixin {
    @Inject(method = "getDisenchantRecipes", at = @At("HEAD"))
    private static void jeirewired$startProfile(
            IPlatformRecipeHelper platformHelper, GrindstoneMenu grindstoneMenu,
            CallbackInfoReturnable<Stream<IJeiGrindstoneRecipe>> callback
    ) {
        GeneratedRecipeRepresentativeLimiter.beginGrindstone();
        if (GeneratedRecipeDiagnostics.enabled()) {
            GeneratedRecipeDiagnostics.begin();
        }
    }

    /**
     * Ordinal 0 is the first Stream.toList in the method. Its result must still be the enchantment
     * list the method goes on to use.
     */
    @Redirect(method = "getDisenchantRecipes", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;toList()Ljava/util/List;", ordinal = 0))
    private static List<Enchantment> jeirewired$countActiveEnchantments(
            Stream<Enchantment> enchantments
    ) {
        return GeneratedRecipeDiagnostics.enchantments(enchantments, Enchantment::m_6589_);
    }

    /**
     * Ordinal 1 is the second Stream.toList, the item list. It depends on the enchantment toList
     * coming first in the method.
     */
    @Redirect(method = "getDisenchantRecipes", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;toList()Ljava/util/List;", ordinal = 1))
    private static List<Item> jeirewired$filterEnchantableItems(Stream<Item> items) {
        if (!GeneratedRecipeDiagnostics.filterEnabled()) {
            return GeneratedRecipeDiagnostics.baseline(items);
        }
        // Each item is wrapped in a new ItemStack so that m_41792_, the SRG form of isEnchantable,
        // can be asked of it.
        return GeneratedRecipeDiagnostics.candidates(items, item -> new ItemStack(item).m_41792_());
    }

    // The candidate filter already checked enchantability, so the repeated check is skipped
    @Group(name = "jeirewired$enchantabilityCheck", min = 1, max = 1)
    @Redirect(method = "getDisenchantRecipes", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/ItemStack;isEnchantable()Z"))
    private static boolean jeirewired$skipRepeatedEnchantabilityCheckNamed(ItemStack itemStack) {
        // With the filter off, this makes the real call, so the result equals the original check.
        return GeneratedRecipeDiagnostics.filterEnabled() || itemStack.m_41792_();
    }

    /**
     * Exactly one of the named or SRG isEnchantable targets must match. Matching neither or both
     * fails the group.
     */
    @Group(name = "jeirewired$enchantabilityCheck", min = 1, max = 1)
    @Redirect(method = "getDisenchantRecipes", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/ItemStack;m_41792_()Z"))
    private static boolean jeirewired$skipRepeatedEnchantabilityCheckSrg(ItemStack itemStack) {
        return GeneratedRecipeDiagnostics.filterEnabled() || itemStack.m_41792_();
    }

    @Redirect(method = "getDisenchantRecipes", at = @At(value = "INVOKE", target = "Ljava/util/List;stream()Ljava/util/stream/Stream;"))
    private static Stream<IJeiGrindstoneRecipe>
    jeirewired$finishProfile(List<IJeiGrindstoneRecipe> recipes) {
        // Ends the limiter before the diagnostics finish, whether or not diagnostics are enabled.
        GeneratedRecipeRepresentativeLimiter.endGrindstone();
        if (GeneratedRecipeDiagnostics.enabled()) {
            GeneratedRecipeDiagnostics.finish(recipes.size());
        }
        // Returns the same list's stream, so the recipes themselves are not changed here.
        return recipes.stream();
    }
}
