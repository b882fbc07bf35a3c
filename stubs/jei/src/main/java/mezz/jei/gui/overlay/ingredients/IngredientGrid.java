package mezz.jei.gui.overlay.ingredients;

import java.util.Collection;
import java.util.Set;

import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.common.util.MathUtil;

/**
 * Stand-in for JEI's ingredient grid: how many of its slots the exclusion areas block.
 */
public class IngredientGrid {
    public static int calculateBlockedSlotPercentage(Collection<ImmutableRect2i> slots, Set<ImmutableRect2i> exclusionAreas) {
        if (slots.isEmpty()) {
            return 0;
        }
        int blocked = 0;
        for (ImmutableRect2i slot : slots) {
            if (MathUtil.intersects(exclusionAreas, slot)) {
                blocked++;
            }
        }
        return blocked * 100 / slots.size();
    }
}
