package mezz.jei.gui.overlay.ingredients;

import java.util.Set;

import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.common.util.MathUtil;

/**
 * Stand-in for JEI's ingredient grid: which of its slots the screen's exclusion areas block.
 */
public class IngredientGrid {
    private int blocked;

    public void updateBounds(Set<ImmutableRect2i> guiExclusionAreas, Set<ImmutableRect2i> slots) {
        blocked = 0;
        for (ImmutableRect2i slot : slots) {
            if (MathUtil.intersects(guiExclusionAreas, slot)) {
                blocked++;
            }
        }
    }

    public static int calculateBlockedSlotPercentage(Set<ImmutableRect2i> exclusionAreas, Set<ImmutableRect2i> slots) {
        int blocked = 0;
        for (ImmutableRect2i slot : slots) {
            if (MathUtil.intersects(exclusionAreas, slot)) {
                blocked++;
            }
        }
        return slots.isEmpty() ? 0 : blocked * 100 / slots.size();
    }
}
