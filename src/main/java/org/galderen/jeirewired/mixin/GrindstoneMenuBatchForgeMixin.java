/*
 * Runs each input-slot write inside JEI's Forge getGrindstoneResult with
 * GeneratedMenuBatchState.suppress active for that menu. Two redirects cover the named and SRG
 * forms of Slot.set, and both forward to one helper. The helper hands the state returned by
 * suppress back to restore in a finally block, so the earlier state comes back even if the write
 * throws. Setting the system property to true makes the helper write the slot directly.
 */
package org.galderen.jeirewired.mixin;

import mezz.jei.forge.platform.RecipeHelper;

import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.galderen.shared.jeirewired.GeneratedMenuBatchState;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Group;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = RecipeHelper.class, remap = false)
public abstract class GrindstoneMenuBatchForgeMixin {
    // Batching can be switched off with -Djeirewired.disableGeneratedMenuBatch=true
    private static final boolean ENABLED =
            !Boolean.getBoolean("jeirewired.disableGeneratedMenuBatch");

    /**
     * Both redirects share this group, so the mixin applies when at least one of the two call
     * targets exists in the loaded environment.
     */
    @Group(name = "jeirewired$grindstoneInput", min = 1, max = 2)
    @Redirect(method = "getGrindstoneResult", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/inventory/Slot;set(Lnet/minecraft/world/item/ItemStack;)V"))
    private void jeirewired$setInputWithoutIntermediateResultNamed(
            Slot slot, ItemStack stack, GrindstoneMenu menu, ItemStack topEnchantInput,
            ItemStack bottomEnchantInput
    ) {
        jeirewired$setInput(slot, stack, menu);
    }

    @Group(name = "jeirewired$grindstoneInput", min = 1, max = 2)
    @Redirect(method = "getGrindstoneResult", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/inventory/Slot;m_5852_(Lnet/minecraft/world/item/ItemStack;)V"))
    private void jeirewired$setInputWithoutIntermediateResultSrg(
            Slot slot, ItemStack stack, GrindstoneMenu menu, ItemStack topEnchantInput,
            ItemStack bottomEnchantInput
    ) {
        jeirewired$setInput(slot, stack, menu);
    }

    /**
     * Calls m_5852_ directly because remap is off. Both redirect forms therefore end in the same
     * SRG call.
     */
    private static void jeirewired$setInput(Slot slot, ItemStack stack, GrindstoneMenu menu) {
        if (!ENABLED) {
            slot.m_5852_(stack);
            return;
        }
        // suppress returns the prior state, which must be passed unchanged to restore.
        Object previous = GeneratedMenuBatchState.suppress(menu);
        try {
            slot.m_5852_(stack);
        } finally {
            GeneratedMenuBatchState.restore(previous);
        }
    }
}
