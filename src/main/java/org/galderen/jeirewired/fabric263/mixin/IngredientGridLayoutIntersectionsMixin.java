/*
 * Applies the same switch between RectangleIntersections.intersects and MathUtil.intersects to
 * IngredientGridLayout. Because of @Pseudo, the mixin is applied only when that class is present
 * in JEI.
 */
package org.galderen.jeirewired.fabric263.mixin;

import java.util.Collection;

import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.common.util.MathUtil;

import org.galderen.jeirewired.fabric263.shared.jeirewired.RectangleIntersections;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "mezz.jei.gui.overlay.ingredients.IngredientGridLayout", remap = false)
public abstract class IngredientGridLayoutIntersectionsMixin {
    /**
     * It has its own copy of the flag, read from the same system property as the IngredientGrid
     * mixin, so one setting controls both.
     */
    @Unique
    private static final boolean JEIREWIRED_GRID_INTERSECTIONS =
            !Boolean.getBoolean("jeirewired.disableGridIntersections");

    /**
     * The method selector "*" redirects every call to MathUtil.intersects in any method of the
     * target class.
     */
    @Redirect(method = "*", at = @At(value = "INVOKE", target = "Lmezz/jei/common/util/MathUtil;intersects(Ljava/util/Collection;Lmezz/jei/common/util/ImmutableRect2i;)Z"))
    private static boolean jeirewired$intersects(final Collection<ImmutableRect2i> areas, final ImmutableRect2i rectangle) {
        return JEIREWIRED_GRID_INTERSECTIONS
                ? RectangleIntersections.intersects(areas, rectangle)
                : MathUtil.intersects(areas, rectangle);
    }
}
