package net.minecraft;

import net.minecraft.world.inventory.ItemCombinerMenu;

/**
 * Stand-in for Minecraft's AnvilMenu, intermediary name.
 */
public class class_1706 extends ItemCombinerMenu {
}
