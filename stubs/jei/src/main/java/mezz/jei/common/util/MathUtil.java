package mezz.jei.common.util;

import java.util.Collection;

/**
 * Stand-in for JEI's math helpers.
 */
public final class MathUtil {
    private MathUtil() {
    }

    public static boolean intersects(Collection<ImmutableRect2i> areas, ImmutableRect2i comparisonArea) {
        for (ImmutableRect2i area : areas) {
            if (area.intersects(comparisonArea)) {
                return true;
            }
        }
        return false;
    }
}
