package net.minecraft.world.item;

import net.minecraft.class_1743;

/**
 * Stand-in for Minecraft's AxeItem.
 */
public class AxeItem extends class_1743 {
}
