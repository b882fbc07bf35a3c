/*
 * Exposes method_16695 of class_3803, the menu type GrindstoneMenuBatchFabricMixin casts to, as a
 * callable method.
 */
package org.galderen.jeirewired.fabric12111.mixin;

import net.minecraft.class_3803;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_3803.class)
public interface GrindstoneMenuResultInvokerMixin {
    @Invoker("method_16695")
    void jeirewired$invokeCreateResult();
}
