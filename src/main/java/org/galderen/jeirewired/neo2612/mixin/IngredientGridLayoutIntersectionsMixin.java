/*
 * Applies the same rectangle-overlap redirect to IngredientGridLayout. That class is named by
 * string and marked @Pseudo, so the mixin does not fail when the class is absent.
 */
package org.galderen.jeirewired.neo2612.mixin;

import java.util.Collection;

import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.common.util.MathUtil;

import org.galderen.jeirewired.neo2612.shared.jeirewired.RectangleIntersections;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "mezz.jei.gui.overlay.ingredients.IngredientGridLayout", remap = false)
public abstract class IngredientGridLayoutIntersectionsMixin {

    /**
     * Read separately from the flag in IngredientGridIntersectionsMixin, but both read the same
     * property name, so one setting turns off both.
     */
    @Unique
    private static final boolean JEIREWIRED_GRID_INTERSECTIONS =
            !Boolean.getBoolean("jeirewired.disableGridIntersections");

    /**
     * The wildcard method target redirects the MathUtil.intersects call in every method of the
     * class.
     */
    @Redirect(method = "*", at = @At(value = "INVOKE", target = "Lmezz/jei/common/util/MathUtil;intersects(Ljava/util/Collection;Lmezz/jei/common/util/ImmutableRect2i;)Z"))
    private static boolean jeirewired$intersects(final Collection<ImmutableRect2i> collection,
                                                 final ImmutableRect2i rect) {
        return JEIREWIRED_GRID_INTERSECTIONS
                ? RectangleIntersections.intersects(collection, rect)
                : MathUtil.intersects(collection, rect);
    }
}
