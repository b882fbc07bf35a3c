/*
 * Exposes GrindstoneMenu's createResult so GrindstoneMenuBatchFabricMixin can compute the output
 * once after both inputs are set.
 */
package org.galderen.jeirewired.fabric2612.mixin;

import net.minecraft.world.inventory.GrindstoneMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(GrindstoneMenu.class)
public interface GrindstoneMenuResultInvokerMixin {
    @Invoker("createResult")
    void jeirewired$invokeCreateResult();
}
