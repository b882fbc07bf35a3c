/*
 * Exposes FocusGroup's constructor that takes a focus list, so FocusGroupMixin can build groups
 * directly.
 */
package org.galderen.jeirewired.fabric12111.mixin;

import java.util.List;

import mezz.jei.library.focus.Focus;
import mezz.jei.library.focus.FocusGroup;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = FocusGroup.class, remap = false)
public interface FocusGroupConstructorInvoker {

    @Invoker("<init>")
    static FocusGroup jeirewired$create(List<Focus<?>> focuses) {
        // Mixin replaces this body; it runs only if the invoker was not applied.
        throw new AssertionError();
    }
}
