package mezz.jei.library.plugins.vanilla.anvil;

import net.minecraft.class_1706;
import net.minecraft.class_1799;

/**
 * Stand-in for JEI's AnvilHelper: puts two stacks into an anvil menu's inputs.
 */
public final class AnvilHelper {
    private AnvilHelper() {
    }

    public static class_1706 setAnvilMenu(class_1706 anvilMenu, class_1799 left, class_1799 right) {
        anvilMenu.method_7611(0).method_7673(left);
        anvilMenu.method_7611(1).method_7673(right);
        return anvilMenu;
    }
}
