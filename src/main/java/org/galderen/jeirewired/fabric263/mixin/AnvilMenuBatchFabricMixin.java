/*
 * Wraps JEI's AnvilHelper.setAnvilMenu in a GeneratedMenuBatchState anvil batch. At entry it tells
 * the batch whether the two inputs differ from what the menu's slots already hold. At return, when
 * finishAnvil reports true and the method produced a menu, it calls createResult and turns a
 * failure into a logged error and a null result. The disableGeneratedMenuBatch property skips the
 * whole path.
 */
package org.galderen.jeirewired.fabric263.mixin;

import com.mojang.logging.LogUtils;

import mezz.jei.common.util.ErrorUtil;
import mezz.jei.library.plugins.vanilla.anvil.AnvilHelper;

import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;

import org.galderen.jeirewired.fabric263.shared.jeirewired.GeneratedMenuBatchState;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AnvilHelper.class, remap = false)
public abstract class AnvilMenuBatchFabricMixin {
    /**
     * Read once at class load, so changing the property later has no effect.
     */
    private static final boolean jeirewired$enabled =
            !Boolean.getBoolean("jeirewired.disableGeneratedMenuBatch");

    @Inject(method = "setAnvilMenu", at = @At("HEAD"))
    private static void jeirewired$beginBatch(
            AnvilMenu menu,
            ItemStack input1,
            ItemStack input2,
            CallbackInfoReturnable<AnvilMenu> callback
    ) {
        if (jeirewired$enabled) {
            // Either slot differing from its new input marks the batch as changed.
            boolean changed = !ItemStack.matches(menu.getSlot(0).getItem(), input1)
                    || !ItemStack.matches(menu.getSlot(1).getItem(), input2);
            GeneratedMenuBatchState.beginAnvil(menu, changed);
        }
    }

    @Inject(method = "setAnvilMenu", at = @At("RETURN"), cancellable = true)
    private static void jeirewired$finishBatch(
            AnvilMenu menu,
            ItemStack input1,
            ItemStack input2,
            CallbackInfoReturnable<AnvilMenu> callback
    ) {
        if (!jeirewired$enabled || !GeneratedMenuBatchState.finishAnvil(menu)
                || callback.getReturnValue() == null) {
            return;
        }

        // A LinkageError or runtime failure makes setAnvilMenu return null instead of propagating,
        // which is why this injection is cancellable.
        try {
            menu.createResult();
        } catch (LinkageError | RuntimeException exception) {
            LogUtils.getLogger().error(
                    "Could not set anvil recipe for: ({} and {}).",
                    ErrorUtil.getItemStackInfo(input1),
                    ErrorUtil.getItemStackInfo(input2),
                    exception
            );
            callback.setReturnValue(null);
        }
    }
}
