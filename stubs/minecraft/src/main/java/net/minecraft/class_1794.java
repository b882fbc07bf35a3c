package net.minecraft;

import net.minecraft.world.item.Item;

/**
 * Stand-in for Minecraft's HoeItem, intermediary name.
 */
public class class_1794 extends Item {
    @Override
    protected boolean isGear() {
        return true;
    }
}
