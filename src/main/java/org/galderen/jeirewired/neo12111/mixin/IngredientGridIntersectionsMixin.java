package org.galderen.jeirewired.neo12111.mixin;

import java.util.Collection;

import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.common.util.MathUtil;
import mezz.jei.gui.overlay.ingredients.IngredientGrid;

import org.galderen.jeirewired.neo12111.shared.jeirewired.RectangleIntersections;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = IngredientGrid.class, remap = false)
public abstract class IngredientGridIntersectionsMixin {

    @Unique
    private static final boolean JEIREWIRED_GRID_INTERSECTIONS =
            !Boolean.getBoolean("jeirewired.disableGridIntersections");

    private static boolean jeirewired$intersects(Collection<ImmutableRect2i> areas, ImmutableRect2i rectangle) {
        // -Djeirewired.disableGridIntersections=true falls back to JEI's MathUtil.intersects. The
        // flag is read once at class load.
        return JEIREWIRED_GRID_INTERSECTIONS
                ? RectangleIntersections.intersects(areas, rectangle)
                : MathUtil.intersects(areas, rectangle);
    }
}
