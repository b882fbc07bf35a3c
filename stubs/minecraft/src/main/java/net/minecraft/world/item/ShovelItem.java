package net.minecraft.world.item;

import net.minecraft.class_1821;

/**
 * Stand-in for Minecraft's ShovelItem.
 */
public class ShovelItem extends class_1821 {
}
