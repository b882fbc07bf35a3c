/*
 * Exposes FocusGroup's list constructor as a static factory for FocusGroupMixin; Mixin replaces
 * the throwing body.
 */
package org.galderen.jeirewired.mixin;

import java.util.List;

import mezz.jei.library.focus.Focus;
import mezz.jei.library.focus.FocusGroup;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = FocusGroup.class, remap = false)
public interface FocusGroupConstructorInvoker {
    @Invoker("<init>")
    static FocusGroup jeirewired$create(List<Focus<?>> focusList) {
        throw new AssertionError();
    }
}
