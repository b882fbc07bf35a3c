package net.minecraft.world.item;

import net.minecraft.class_1819;

/**
 * Stand-in for Minecraft's ShieldItem.
 */
public class ShieldItem extends class_1819 {
}
