package mezz.jei.gui.overlay.ingredients;

import java.util.Set;

import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.common.util.MathUtil;

/**
 * Stand-in for JEI's ingredient grid: how many of an area's 18-pixel slots the exclusion areas
 * block (the grid config that places the area is left out).
 */
public class IngredientGrid {
    public static final int INGREDIENT_WIDTH = 18;
    public static final int INGREDIENT_HEIGHT = 18;

    public record SlotInfo(int total, int blocked) {
    }

    public static SlotInfo calculateBlockedSlotPercentage(ImmutableRect2i area, Set<ImmutableRect2i> exclusionAreas) {
        int total = 0;
        int blocked = 0;
        for (int y = area.y(); y < area.y() + area.height(); y += INGREDIENT_HEIGHT) {
            for (int x = area.x(); x < area.x() + area.width(); x += INGREDIENT_WIDTH) {
                if (MathUtil.intersects(exclusionAreas, new ImmutableRect2i(x, y, INGREDIENT_WIDTH, INGREDIENT_HEIGHT))) {
                    blocked++;
                }
                total++;
            }
        }
        return new SlotInfo(total, blocked);
    }
}
