/*
 * Redirects the rectangle-overlap test inside IngredientGrid.calculateBlockedSlotPercentage to one
 * of two implementations, chosen by a flag fixed at class load. Both receive the same areas and
 * rectangle, and the boolean they return is passed straight back to the caller.
 */
package org.galderen.jeirewired.neo262.mixin;

import java.util.Collection;

import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.common.util.MathUtil;
import mezz.jei.gui.overlay.ingredients.IngredientGrid;

import org.galderen.jeirewired.neo262.shared.jeirewired.RectangleIntersections;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Uses RectangleIntersections for rectangle tests unless jeirewired.disableGridIntersections is set. */
@Mixin(value = IngredientGrid.class, remap = false)
public abstract class IngredientGridIntersectionsMixin {

    /**
     * Boolean.getBoolean is true only when the property is set to "true", so leaving it unset
     * keeps RectangleIntersections for the life of the process.
     */
    @Unique
    private static final boolean JEIREWIRED_GRID_INTERSECTIONS =
            !Boolean.getBoolean("jeirewired.disableGridIntersections");

    @Redirect(method = "calculateBlockedSlotPercentage", at = @At(value = "INVOKE", target = "Lmezz/jei/common/util/MathUtil;intersects(Ljava/util/Collection;Lmezz/jei/common/util/ImmutableRect2i;)Z"))
    private static boolean jeirewired$intersects(Collection<ImmutableRect2i> areas, ImmutableRect2i rectangle) {
        // The flag is checked on every call, but it cannot change after class load, so each call
        // takes the same branch.
        return JEIREWIRED_GRID_INTERSECTIONS
                ? RectangleIntersections.intersects(areas, rectangle)
                : MathUtil.intersects(areas, rectangle);
    }
}
