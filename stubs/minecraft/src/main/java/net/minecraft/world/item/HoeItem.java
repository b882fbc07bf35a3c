package net.minecraft.world.item;

import net.minecraft.class_1794;

/**
 * Stand-in for Minecraft's HoeItem.
 */
public class HoeItem extends class_1794 {
}
