/*
 * Mixin invoker that exposes FocusGroup's constructor so other code can build a group straight
 * from a list of focuses.
 */
package org.galderen.jeirewired.fabric1201.mixin;

import java.util.List;

import mezz.jei.library.focus.Focus;
import mezz.jei.library.focus.FocusGroup;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = FocusGroup.class, remap = false)
public interface FocusGroupConstructorInvoker {
    @Invoker("<init>")
    static FocusGroup jeirewired$create(List<Focus<?>> focuses) {
        // Mixin supplies the real body when applied; this throw is reached only if the invoker was
        // not applied.
        throw new AssertionError();
    }
}
