package mezz.jei.gui.overlay.ingredients;

import java.util.Set;

import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.common.util.MathUtil;

/**
 * Stand-in for JEI's ingredient grid: how many of its 18 by 18 slots the exclusion areas block.
 */
public class IngredientGrid {
    public record SlotInfo(int total, int blocked) {
    }

    public static SlotInfo calculateBlockedSlotPercentage(ImmutableRect2i area, Set<ImmutableRect2i> exclusionAreas) {
        int total = 0;
        int blocked = 0;
        for (int y = area.y(); y + 18 <= area.y() + area.height(); y += 18) {
            for (int x = area.x(); x + 18 <= area.x() + area.width(); x += 18) {
                if (MathUtil.intersects(exclusionAreas, new ImmutableRect2i(x - 1, y - 1, 20, 20))) {
                    blocked++;
                }
                total++;
            }
        }
        return new SlotInfo(total, blocked);
    }
}
