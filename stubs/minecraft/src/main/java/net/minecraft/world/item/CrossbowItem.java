package net.minecraft.world.item;

import net.minecraft.class_1764;

/**
 * Stand-in for Minecraft's CrossbowItem.
 */
public class CrossbowItem extends class_1764 {
}
