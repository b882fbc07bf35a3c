package net.minecraft.world.item;

import net.minecraft.class_1792;

/**
 * Stand-in for Minecraft's Item.
 */
public class Item extends class_1792 {
    /**
     * Answers from isGear, where Minecraft's Item requires a maximum stack size of one and
     * durability.
     */
    public boolean m_8120_(ItemStack stack) {
        return isGear();
    }
}
