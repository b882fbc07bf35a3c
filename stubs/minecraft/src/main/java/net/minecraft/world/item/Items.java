package net.minecraft.world.item;

import net.minecraft.class_1802;

/**
 * Stand-in for Minecraft's Items.
 */
public class Items extends class_1802 {
    /**
     * Only three of the game's items.
     */
    public static final Item OAK_PLANKS = field_8118;
    public static final Item STICK = field_8600;
    public static final Item POTION = field_8574;
    public static final Item f_42647_ = OAK_PLANKS;
    public static final Item f_42398_ = STICK;
    public static final Item f_42589_ = POTION;
}
