/*
 * Exposes the grindstone menu's method_16695 as an interface method, so it can be triggered once
 * after a batch of input writes.
 */
package org.galderen.jeirewired.fabric1211.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(net.minecraft.class_3803.class)
public interface GrindstoneMenuResultInvokerMixin {

    @Invoker("method_16695")
    void jeirewired$invokeCreateResult();
}
