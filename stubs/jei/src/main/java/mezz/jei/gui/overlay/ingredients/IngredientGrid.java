package mezz.jei.gui.overlay.ingredients;

import java.util.Set;

import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.common.util.MathUtil;

/**
 * Stand-in for JEI's ingredient grid: counts the 18-pixel slots of an area that an exclusion area
 * overlaps (the grid config is left out; the area is the grid's).
 */
public class IngredientGrid {
    public record SlotInfo(int total, int blocked) {
    }

    public static SlotInfo calculateBlockedSlotPercentage(ImmutableRect2i area, Set<ImmutableRect2i> exclusionAreas) {
        int total = 0;
        int blocked = 0;
        for (int y = area.y(); y < area.y() + area.height(); y += 18) {
            for (int x = area.x(); x < area.x() + area.width(); x += 18) {
                if (MathUtil.intersects(exclusionAreas, new ImmutableRect2i(x - 2, y - 2, 22, 22))) {
                    blocked++;
                }
                total++;
            }
        }
        return new SlotInfo(total, blocked);
    }
}
