/*
 * Gates JEI's anvil enchantment recipe generation through GeneratedRecipeRepresentativeLimiter.
 * Before each canEnchant check for this enchantment and input, the limiter may veto the check,
 * which makes it return false. Each check that finishes with true is reported back to the limiter,
 * so later calls can be judged against what it has recorded.
 */
package org.galderen.jeirewired.fabric1211.mixin;

import mezz.jei.common.platform.IPlatformItemStackHelper;

import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_6880;

import org.galderen.jeirewired.fabric1201.shared.jeirewired.GeneratedRecipeRepresentativeLimiter;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "mezz/jei/library/plugins/vanilla/anvil/AnvilRecipeMaker$EnchantmentData", remap = false)
public abstract class AnvilEnchantmentRepresentativeMixin {
    @Shadow @Final private class_6880<class_1887> enchantment;

    @Inject(method = "canEnchant", at = @At("HEAD"), cancellable = true)
    private void jeirewired$skipFullFamily(IPlatformItemStackHelper itemStackHelper, class_1799 input, CallbackInfoReturnable<Boolean> cir) {
        if (!GeneratedRecipeRepresentativeLimiter.shouldCheckAnvil(this.enchantment, input)) {
            // Setting a return value at HEAD cancels the method, so JEI's own test never runs and
            // the RETURN hook below never sees this call.
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "canEnchant", at = @At("RETURN"))
    private void jeirewired$recordRepresentative(IPlatformItemStackHelper itemStackHelper, class_1799 input, CallbackInfoReturnable<Boolean> cir) {
        // Only true results are recorded; a false from JEI adds nothing to the limiter.
        if (cir.getReturnValue()) {
            GeneratedRecipeRepresentativeLimiter.recordAnvil(this.enchantment, input);
        }
    }
}
