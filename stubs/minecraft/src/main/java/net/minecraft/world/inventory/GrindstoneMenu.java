package net.minecraft.world.inventory;

import net.minecraft.class_3803;

/**
 * Stand-in for Minecraft's GrindstoneMenu.
 */
public class GrindstoneMenu extends class_3803 {
    private void createResult() {
    }
}
