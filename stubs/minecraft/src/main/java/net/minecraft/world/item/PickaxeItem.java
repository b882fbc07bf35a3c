package net.minecraft.world.item;

import net.minecraft.class_1810;

/**
 * Stand-in for Minecraft's PickaxeItem.
 */
public class PickaxeItem extends class_1810 {
}
