/*
 * Exposes FocusGroup's constructor taking a list of foci as a static call; Mixin replaces the body
 * at runtime, so the AssertionError is not meant to run.
 */
package org.galderen.jeirewired.fabric262.mixin;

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
