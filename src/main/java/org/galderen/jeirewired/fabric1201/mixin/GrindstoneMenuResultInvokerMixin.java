/*
 * Exposes the grindstone menu's method_16695 as jeirewired$invokeCreateResult, which
 * GrindstoneMenuBatchFabricMixin calls after filling slots 0 and 1.
 */
package org.galderen.jeirewired.fabric1201.mixin;

import net.minecraft.class_3803;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_3803.class)
public interface GrindstoneMenuResultInvokerMixin {
    @Invoker("method_16695")
    void jeirewired$invokeCreateResult();
}
