package net.minecraft.world.item;

import net.minecraft.class_1820;

/**
 * Stand-in for Minecraft's ShearsItem.
 */
public class ShearsItem extends class_1820 {
}
