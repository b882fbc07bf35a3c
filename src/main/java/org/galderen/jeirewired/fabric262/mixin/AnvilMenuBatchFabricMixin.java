/*
 * Hooks JEI's AnvilHelper.setAnvilMenu at its start and end and brackets it with a batch in
 * GeneratedMenuBatchState. At the start it records whether the left or right stack differs from
 * what the menu already holds. At the end, if finishAnvil says so and a menu was returned, it
 * calls createResult itself. A failure there is logged with both stacks and turns the return value
 * into null. The property jeirewired.disableGeneratedMenuBatch, read once at class load, turns
 * both hooks off.
 */
package org.galderen.jeirewired.fabric262.mixin;

import com.mojang.logging.LogUtils;

import mezz.jei.common.util.ErrorUtil;
import mezz.jei.library.plugins.vanilla.anvil.AnvilHelper;

import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;

import org.galderen.jeirewired.fabric262.shared.jeirewired.GeneratedMenuBatchState;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AnvilHelper.class, remap = false)
public abstract class AnvilMenuBatchFabricMixin {
    private static final boolean ENABLED = !Boolean.getBoolean("jeirewired.disableGeneratedMenuBatch");

    @Inject(method = "setAnvilMenu", at = @At("HEAD"))
    private static void jeirewired$beginBatch(AnvilMenu menu, ItemStack left, ItemStack right,
                                              CallbackInfoReturnable<AnvilMenu> callback) {
        if (ENABLED) {
            // changed is true when either incoming stack fails ItemStack.matches against the
            // current slot contents, comparing slot 0 with left and slot 1 with right.
            boolean changed = !ItemStack.matches(menu.getSlot(0).getItem(), left)
                    || !ItemStack.matches(menu.getSlot(1).getItem(), right);
            GeneratedMenuBatchState.beginAnvil(menu, changed);
        }
    }

    @Inject(method = "setAnvilMenu", at = @At("RETURN"), cancellable = true)
    private static void jeirewired$finishBatch(AnvilMenu menu, ItemStack left, ItemStack right,
                                               CallbackInfoReturnable<AnvilMenu> callback) {
        // A null return from the original method skips createResult. cancellable = true is what
        // allows setReturnValue in the catch.
        if (ENABLED && GeneratedMenuBatchState.finishAnvil(menu) && callback.getReturnValue() != null) {
            try {
                menu.createResult();
            } catch (LinkageError | RuntimeException e) {
                LogUtils.getLogger().error("Could not set anvil recipe for: ({} and {}).",
                        ErrorUtil.getItemStackInfo(left), ErrorUtil.getItemStackInfo(right), e);
                callback.setReturnValue(null);
            }
        }
    }
}
