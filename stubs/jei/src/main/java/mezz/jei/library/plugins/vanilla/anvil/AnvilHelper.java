package mezz.jei.library.plugins.vanilla.anvil;

import net.minecraft.class_1706;
import net.minecraft.class_1799;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for JEI's AnvilHelper: puts the two inputs into an anvil menu, which computes its
 * result.
 */
public final class AnvilHelper {
    private AnvilHelper() {
    }

    public static AnvilMenu setAnvilMenu(AnvilMenu menu, ItemStack left, ItemStack right) {
        menu.m_38853_(0).m_5852_(left);
        menu.m_38853_(1).m_5852_(right);
        return menu;
    }

    public static class_1706 setAnvilMenu(class_1706 menu, class_1799 left, class_1799 right) {
        menu.method_7611(0).method_7673(left);
        menu.method_7611(1).method_7673(right);
        return menu;
    }
}
