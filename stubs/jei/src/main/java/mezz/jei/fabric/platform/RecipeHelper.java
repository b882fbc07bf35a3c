package mezz.jei.fabric.platform;

import net.minecraft.class_1799;
import net.minecraft.class_3803;

/**
 * Stand-in for JEI's Fabric recipe helper: the grindstone preview, which the stand-in does not
 * compute.
 */
public class RecipeHelper {
    public class_1799 getGrindstoneResult(class_3803 menu, class_1799 topStack, class_1799 bottomStack) {
        return class_1799.field_8037;
    }
}
