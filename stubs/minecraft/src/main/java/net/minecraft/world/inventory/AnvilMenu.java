package net.minecraft.world.inventory;

import net.minecraft.class_1706;

/**
 * Stand-in for Minecraft's AnvilMenu.
 */
public class AnvilMenu extends class_1706 {
}
