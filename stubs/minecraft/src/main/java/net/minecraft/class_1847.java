package net.minecraft;

import net.minecraft.world.item.alchemy.Potion;

/**
 * Stand-in for Minecraft's Potions, intermediary name.
 */
public class class_1847 {
    public static final Potion field_8991 = new Potion("water");
    public static final Potion field_8999 = new Potion("awkward");
}
