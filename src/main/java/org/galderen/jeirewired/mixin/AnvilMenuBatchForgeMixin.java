/*
 * Wraps JEI's AnvilHelper.setAnvilMenu in a batch kept by GeneratedMenuBatchState. At entry it
 * opens the batch, flagging whether either value the menu holds at indexes 0 and 1 fails
 * ItemStack.m_41728_ against the incoming left or right stack. At return, finishAnvil reports
 * whether m_6640_ should run. The jeirewired.disableGeneratedMenuBatch property is read once at
 * class load.
 */
package org.galderen.jeirewired.mixin;

import com.mojang.logging.LogUtils;

import mezz.jei.library.plugins.vanilla.anvil.AnvilHelper;

import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;

import org.galderen.shared.jeirewired.GeneratedMenuBatchState;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AnvilHelper.class, remap = false)
public abstract class AnvilMenuBatchForgeMixin {
    private static final boolean ENABLED =
            !Boolean.getBoolean("jeirewired.disableGeneratedMenuBatch");

    @Inject(method = "setAnvilMenu", at = @At("HEAD"))
    private static void jeirewired$beginBatch(
            AnvilMenu menu,
            ItemStack left,
            ItemStack right,
            CallbackInfoReturnable<AnvilMenu> callback
    ) {
        if (!ENABLED) {
            return;
        }
        boolean changed = !ItemStack.m_41728_(menu.m_38853_(0).m_7993_(), left)
                || !ItemStack.m_41728_(menu.m_38853_(1).m_7993_(), right);
        GeneratedMenuBatchState.beginAnvil(menu, changed);
    }

    @Inject(
            method = "setAnvilMenu",
            at = @At("RETURN"),
            cancellable = true
    )
    private static void jeirewired$finishBatch(
            CallbackInfoReturnable<AnvilMenu> callback
    ) {
        if (!ENABLED) {
            return;
        }
        AnvilMenu menu = callback.getReturnValue();
        // Both paths call a finishAnvil overload, which pairs with beginAnvil at entry even when
        // setAnvilMenu returned null; only a non-null menu with a reported change gets m_6640_.
        boolean changed = menu == null
                ? GeneratedMenuBatchState.finishAnvil()
                : GeneratedMenuBatchState.finishAnvil(menu);
        if (!changed || menu == null) {
            return;
        }
        // A failure here is logged and the caller gets null instead of the menu, which is why the
        // injector is cancellable.
        try {
            menu.m_6640_();
        } catch (LinkageError | RuntimeException exception) {
            LogUtils.getLogger().error(
                    "Could not set anvil recipe after a batched menu update.",
                    exception
            );
            callback.setReturnValue(null);
        }
    }
}
