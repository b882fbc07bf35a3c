package net.minecraft.world.item;

import net.minecraft.class_1829;

/**
 * Stand-in for Minecraft's SwordItem.
 */
public class SwordItem extends class_1829 {
}
