/*
 * Routes the rectangle overlap test in IngredientGrid.calculateBlockedSlotPercentage to
 * RectangleIntersections.intersects. Setting the system property
 * jeirewired.disableGridIntersections sends it back to JEI's MathUtil.intersects.
 */
package org.galderen.jeirewired.fabric263.mixin;

import java.util.Collection;

import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.common.util.MathUtil;
import mezz.jei.gui.overlay.ingredients.IngredientGrid;

import org.galderen.jeirewired.fabric263.shared.jeirewired.RectangleIntersections;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = IngredientGrid.class, remap = false)
public abstract class IngredientGridIntersectionsMixin {
    /**
     * Read once when the class loads. It defaults to true, which means the replacement check is
     * used.
     */
    @Unique
    private static final boolean JEIREWIRED_GRID_INTERSECTIONS =
            !Boolean.getBoolean("jeirewired.disableGridIntersections");

    /**
     * Takes the same arguments as MathUtil.intersects and returns its boolean, so the calling code
     * is unchanged.
     */
    @Redirect(method = "calculateBlockedSlotPercentage", at = @At(value = "INVOKE", target = "Lmezz/jei/common/util/MathUtil;intersects(Ljava/util/Collection;Lmezz/jei/common/util/ImmutableRect2i;)Z"))
    private static boolean jeirewired$intersects(final Collection<ImmutableRect2i> areas, final ImmutableRect2i rectangle) {
        return JEIREWIRED_GRID_INTERSECTIONS
                ? RectangleIntersections.intersects(areas, rectangle)
                : MathUtil.intersects(areas, rectangle);
    }
}
