package mezz.jei.gui.overlay.ingredients;

import java.util.Collection;
import java.util.Set;

import mezz.jei.common.config.IIngredientGridConfig;
import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.common.util.MathUtil;

/**
 * Stand-in for JEI's ingredient grid: how many of its 18 by 18 slots the exclusion areas block, by
 * the area (JEI for 1.20.1) or by the slots.
 */
public class IngredientGrid {
    private int blocked;

    public record SlotInfo(int total, int blocked) {
    }

    /**
     * The form of JEI for 26.x: the grid counts its blocked slots when its bounds change.
     */
    public void updateBounds(Set<ImmutableRect2i> guiExclusionAreas, Set<ImmutableRect2i> slots) {
        blocked = calculateBlockedSlotPercentage(guiExclusionAreas, slots);
    }

    public static int calculateBlockedSlotPercentage(Set<ImmutableRect2i> exclusionAreas, Set<ImmutableRect2i> slots) {
        return calculateBlockedSlotPercentage((Collection<ImmutableRect2i>) slots, exclusionAreas);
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

    /**
     * The form of JEI for 1.21.1, which first fits the grid into the available area (the
     * stand-in takes the whole area as one slot).
     */
    public static SlotInfo calculateBlockedSlotPercentage(IIngredientGridConfig config, ImmutableRect2i availableArea, Set<ImmutableRect2i> exclusionAreas) {
        return new SlotInfo(1, MathUtil.intersects(exclusionAreas, availableArea) ? 1 : 0);
    }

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
