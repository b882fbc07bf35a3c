package net.minecraft.world.item;

import net.minecraft.class_1753;

/**
 * Stand-in for Minecraft's BowItem.
 */
public class BowItem extends class_1753 {
}
