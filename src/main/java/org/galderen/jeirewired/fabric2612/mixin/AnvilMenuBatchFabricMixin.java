/*
 * Wraps JEI's AnvilHelper.setAnvilMenu with GeneratedMenuBatchState calls. On entry it reports
 * whether the left or right input differs from what slots 0 and 1 hold. On return, finishAnvil
 * decides whether the result is computed here by menu.createResult. Both hooks do nothing when
 * jeirewired.disableGeneratedMenuBatch is true.
 */
package org.galderen.jeirewired.fabric2612.mixin;

import com.mojang.logging.LogUtils;

import mezz.jei.common.util.ErrorUtil;
import mezz.jei.library.plugins.vanilla.anvil.AnvilHelper;

import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;

import org.galderen.jeirewired.fabric2612.shared.jeirewired.GeneratedMenuBatchState;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AnvilHelper.class, remap = false)
public abstract class AnvilMenuBatchFabricMixin {
    /**
     * Read once when the class loads, so changing the property later has no effect.
     */
    private static final boolean ENABLED = !Boolean.getBoolean("jeirewired.disableGeneratedMenuBatch");

    @Inject(method = "setAnvilMenu", at = @At("HEAD"))
    private static void jeirewired$beginBatch(AnvilMenu menu, ItemStack left, ItemStack right,
                                              CallbackInfoReturnable<AnvilMenu> callback) {
        if (ENABLED) {
            // Compared at HEAD, before setAnvilMenu runs, so slots 0 and 1 still hold the previous
            // inputs.
            boolean changed = !ItemStack.matches(menu.getSlot(0).getItem(), left)
                    || !ItemStack.matches(menu.getSlot(1).getItem(), right);
            GeneratedMenuBatchState.beginAnvil(menu, changed);
        }
    }

    @Inject(method = "setAnvilMenu", at = @At("RETURN"), cancellable = true)
    private static void jeirewired$finishBatch(AnvilMenu menu, ItemStack left, ItemStack right,
                                               CallbackInfoReturnable<AnvilMenu> callback) {
        // createResult runs only when batching is on, finishAnvil returns true and setAnvilMenu
        // produced a menu.
        if (!ENABLED || !GeneratedMenuBatchState.finishAnvil(menu) || callback.getReturnValue() == null) {
            return;
        }
        try {
            menu.createResult();
        } catch (LinkageError | RuntimeException exception) {
            LogUtils.getLogger().error("Could not set anvil recipe for: ({} and {}).",
                    ErrorUtil.getItemStackInfo(left), ErrorUtil.getItemStackInfo(right), exception);
            callback.setReturnValue(null);
        }
    }
}
