/*
 * Exposes GrindstoneMenu's createResult so the batched grindstone lookup can compute the output
 * once, on demand.
 */
package org.galderen.jeirewired.fabric263.mixin;

import net.minecraft.world.inventory.GrindstoneMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(GrindstoneMenu.class)
public interface GrindstoneMenuResultInvokerMixin {
    @Invoker("createResult")
    void jeirewired$invokeCreateResult();
}
