/*
 * Swaps the rectangle overlap test that JEI's ingredient grid uses when computing its blocked-slot
 * percentage for RectangleIntersections.intersects, keeping MathUtil.intersects when the switch is
 * off.
 */
package org.galderen.jeirewired.forge1211.mixin;

import java.util.Collection;

import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.common.util.MathUtil;
import mezz.jei.gui.overlay.ingredients.IngredientGrid;

import org.galderen.jeirewired.forge1211.shared.jeirewired.RectangleIntersections;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = IngredientGrid.class, remap = false)
public abstract class IngredientGridIntersectionsMixin {
        /**
         * On unless the system property jeirewired.disableGridIntersections is true; it is read
         * once, at class load.
         */
        @Unique
        private static final boolean JEIREWIRED_GRID_INTERSECTIONS =
                !Boolean.getBoolean("jeirewired.disableGridIntersections");

    @Redirect(method = "calculateBlockedSlotPercentage", at = @At(value = "INVOKE", target = "Lmezz/jei/common/util/MathUtil;intersects(Ljava/util/Collection;Lmezz/jei/common/util/ImmutableRect2i;)Z"))
    private static boolean jeirewired$intersects(
            Collection<ImmutableRect2i> rects,
            ImmutableRect2i area
    ) {
        return JEIREWIRED_GRID_INTERSECTIONS
                ? RectangleIntersections.intersects(rects, area)
                        : MathUtil.intersects(rects, area);
    }
}
