/*
 * Sends the rectangle-overlap check in IngredientGrid.calculateBlockedSlotPercentage to
 * RectangleIntersections, keeping JEI's MathUtil.intersects when the feature is switched off.
 */
package org.galderen.jeirewired.neo263.mixin;

import java.util.Collection;

import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.common.util.MathUtil;
import mezz.jei.gui.overlay.ingredients.IngredientGrid;

import org.galderen.jeirewired.neo263.shared.jeirewired.RectangleIntersections;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = IngredientGrid.class, remap = false)
public abstract class IngredientGridIntersectionsMixin {
    @Redirect(method = "calculateBlockedSlotPercentage", at = @At(value = "INVOKE", target = "Lmezz/jei/common/util/MathUtil;intersects(Ljava/util/Collection;Lmezz/jei/common/util/ImmutableRect2i;)Z"))
    private static boolean jeirewired$intersects(Collection<ImmutableRect2i> areas, ImmutableRect2i rectangle) {
        // Both calls take the same collection and rectangle, so the flag changes only which
        // implementation answers.
        return JEIREWIRED_GRID_INTERSECTIONS
                ? RectangleIntersections.intersects(areas, rectangle)
                : MathUtil.intersects(areas, rectangle);
    }

    /**
     * Read once at class load; setting the system property jeirewired.disableGridIntersections to
     * true restores JEI's own check.
     */
    @Unique
    private static final boolean JEIREWIRED_GRID_INTERSECTIONS =
            !Boolean.getBoolean("jeirewired.disableGridIntersections");
}
