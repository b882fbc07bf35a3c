/*
 * Makes GrindstoneMenu's createResult callable from outside, so the output is computed once after
 * both inputs are set.
 */
package org.galderen.jeirewired.fabric262.mixin;

import net.minecraft.world.inventory.GrindstoneMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(GrindstoneMenu.class)
public interface GrindstoneMenuResultInvokerMixin {
    @Invoker("createResult")
    void jeirewired$invokeCreateResult();
}
