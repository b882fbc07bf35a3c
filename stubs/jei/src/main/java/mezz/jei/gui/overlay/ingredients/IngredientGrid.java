package mezz.jei.gui.overlay.ingredients;

import java.util.Set;

import mezz.jei.common.config.IIngredientGridConfig;
import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.common.util.MathUtil;

/**
 * Stand-in for JEI's ingredient grid: how many of its slots the exclusion areas block (the
 * stand-in counts the whole area as one slot).
 */
public class IngredientGrid {
    public static SlotInfo calculateBlockedSlotPercentage(IIngredientGridConfig config, ImmutableRect2i availableArea, Set<ImmutableRect2i> exclusionAreas) {
        return new SlotInfo(1, MathUtil.intersects(exclusionAreas, availableArea) ? 1 : 0);
    }

    public record SlotInfo(int total, int blocked) {
    }
}
