package net.minecraft.world.item;

import net.minecraft.class_1835;

/**
 * Stand-in for Minecraft's TridentItem.
 */
public class TridentItem extends class_1835 {
}
