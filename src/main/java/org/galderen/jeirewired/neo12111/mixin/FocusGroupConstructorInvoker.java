/*
 * Exposes FocusGroup's constructor as a static factory that takes an already normalized focus
 * list. Mixin supplies the body, so the AssertionError is thrown only if the invoker is not
 * applied.
 */
package org.galderen.jeirewired.neo12111.mixin;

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
