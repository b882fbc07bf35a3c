package mezz.jei.fabric.platform;

import net.minecraft.class_1799;
import net.minecraft.class_3803;

/**
 * Stand-in for JEI's Fabric recipe helper: it gives no grindstone result.
 */
public class RecipeHelper {
    public class_1799 getGrindstoneResult(class_3803 grindstoneMenu, class_1799 inputOne, class_1799 inputTwo) {
        return class_1799.field_8037;
    }
}
