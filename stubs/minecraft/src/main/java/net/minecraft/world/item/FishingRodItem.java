package net.minecraft.world.item;

import net.minecraft.class_1787;

/**
 * Stand-in for Minecraft's FishingRodItem.
 */
public class FishingRodItem extends class_1787 {
}
