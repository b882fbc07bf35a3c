/*
 * Exposes FocusGroup's list constructor as a static factory, which FocusGroupMixin uses to build a
 * group from focuses it has already checked; Mixin replaces the throwing body when the interface
 * is applied.
 */
package org.galderen.jeirewired.neo262.mixin;

import java.util.List;

import mezz.jei.library.focus.Focus;
import mezz.jei.library.focus.FocusGroup;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = FocusGroup.class, remap = false)
public interface FocusGroupConstructorInvoker {

    @Invoker("<init>")
    static FocusGroup jeirewired$create(List<Focus<?>> focuses) {
        throw new AssertionError();
    }
}
