package net.minecraft.world.item.alchemy;

import net.minecraft.class_1847;

/**
 * Stand-in for Minecraft's Potions.
 */
public class Potions extends class_1847 {
    /**
     * Only two game potions here.
     */
    public static final Potion WATER = field_8991;
    public static final Potion AWKWARD = field_8999;
    public static final Potion f_43599_ = WATER;
    public static final Potion f_43602_ = AWKWARD;
}
