/*
 * Replaces the rectangle-intersection test used when JEI computes the share of blocked grid slots
 * with RectangleIntersections, unless the system property disabling it is set.
 */
package org.galderen.jeirewired.fabric262.mixin;

import java.util.Collection;

import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.common.util.MathUtil;
import mezz.jei.gui.overlay.ingredients.IngredientGrid;

import org.galderen.jeirewired.fabric262.shared.jeirewired.RectangleIntersections;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = IngredientGrid.class, remap = false)
public abstract class IngredientGridIntersectionsMixin {
    /**
     * Read once at class load; setting jeirewired.disableGridIntersections to true restores JEI's
     * MathUtil test.
     */
    @Unique
    private static final boolean JEIREWIRED_GRID_INTERSECTIONS = !Boolean.getBoolean("jeirewired.disableGridIntersections");

    @Redirect(method = "calculateBlockedSlotPercentage", at = @At(value = "INVOKE", target = "Lmezz/jei/common/util/MathUtil;intersects(Ljava/util/Collection;Lmezz/jei/common/util/ImmutableRect2i;)Z"))
    private static boolean jeirewired$intersects(Collection<ImmutableRect2i> spaces, ImmutableRect2i area) {
        return JEIREWIRED_GRID_INTERSECTIONS
                ? RectangleIntersections.intersects(spaces, area)
                : MathUtil.intersects(spaces, area);
    }
}
