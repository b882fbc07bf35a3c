/*
 * Wraps JEI's getDisenchantRecipes so GeneratedRecipeRepresentativeLimiter and
 * GeneratedRecipeDiagnostics observe one grindstone build from start to end. The HEAD injection
 * opens the limiter and, if diagnostics are on, a profile. The two toList redirects route the
 * enchantment list and the item list through the diagnostics helpers. The final List.stream
 * redirect closes the limiter and records the recipe count. Begin and end are paired only when the
 * target method reaches that stream call.
 */
package org.galderen.jeirewired.fabric1201.mixin;

import java.util.List;
import java.util.stream.Stream;

import mezz.jei.api.recipe.vanilla.IJeiGrindstoneRecipe;
import mezz.jei.common.platform.IPlatformRecipeHelper;
import mezz.jei.library.plugins.vanilla.grindstone.GrindstoneRecipeMaker;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_3803;

import org.galderen.jeirewired.fabric1201.shared.jeirewired.GeneratedRecipeDiagnostics;
import org.galderen.jeirewired.fabric1201.shared.jeirewired.GeneratedRecipeRepresentativeLimiter;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tracks enchantment and candidate totals while building grindstone recipes.
 */
@Mixin(value = GrindstoneRecipeMaker.class, remap = false)
public abstract class GrindstoneRecipeMakerFabricMixin {
    @Inject(method = "getDisenchantRecipes", at = @At("HEAD"))
    private static void jeirewired$startProfile(
        IPlatformRecipeHelper recipeHelper,
        class_3803 grindstone,
        CallbackInfoReturnable<Stream<IJeiGrindstoneRecipe>> cir
    ) {
        GeneratedRecipeRepresentativeLimiter.beginGrindstone();
        if (GeneratedRecipeDiagnostics.enabled()) {
            GeneratedRecipeDiagnostics.begin();
        }
    }

    /**
     * Ordinal 0 is the first Stream.toList call in the target method; the enchantments are passed
     * with method_8195 as the predicate for counting.
     */
    @Redirect(method = "getDisenchantRecipes", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;toList()Ljava/util/List;", ordinal = 0))
    private static List<class_1887> jeirewired$countActiveEnchantments(Stream<class_1887> enchantments) {
        return GeneratedRecipeDiagnostics.enchantments(enchantments, class_1887::method_8195);
    }

    /**
     * Ordinal 1 is the second toList call; with filterEnabled the items are reduced by candidates
     * using method_7923 on a fresh stack, otherwise baseline receives them.
     */
    @Redirect(method = "getDisenchantRecipes", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;toList()Ljava/util/List;", ordinal = 1))
    private static List<class_1792> jeirewired$filterEnchantableItems(Stream<class_1792> allItems) {
        return GeneratedRecipeDiagnostics.filterEnabled()
            ? GeneratedRecipeDiagnostics.candidates(allItems, item -> new class_1799(item).method_7923())
            : GeneratedRecipeDiagnostics.baseline(allItems);
    }

    /**
     * With filterEnabled this returns true without calling method_7923, relying on the candidates
     * step above to have applied that test; without it, the original call runs.
     */
    @Redirect(method = "getDisenchantRecipes", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1799;method_7923()Z"))
    private static boolean jeirewired$skipRepeatedEnchantabilityCheck(class_1799 itemStack) {
        return GeneratedRecipeDiagnostics.filterEnabled() || itemStack.method_7923();
    }

    /**
     * The original List.stream result is still returned, so JEI receives the same recipes after
     * the limiter and diagnostics are closed.
     */
    @Redirect(method = "getDisenchantRecipes", at = @At(value = "INVOKE", target = "Ljava/util/List;stream()Ljava/util/stream/Stream;"))
    private static Stream<IJeiGrindstoneRecipe> jeirewired$finishProfile(List<IJeiGrindstoneRecipe> recipes) {
        GeneratedRecipeRepresentativeLimiter.endGrindstone();
        if (GeneratedRecipeDiagnostics.enabled()) {
            GeneratedRecipeDiagnostics.finish(recipes.size());
        }
        return recipes.stream();
    }
}
