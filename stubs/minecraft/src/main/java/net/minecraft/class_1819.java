package net.minecraft;

import net.minecraft.world.item.Item;

/**
 * Stand-in for Minecraft's ShieldItem, intermediary name.
 */
public class class_1819 extends Item {
    @Override
    protected boolean isGear() {
        return true;
    }
}
