package net.minecraft;

import net.minecraft.world.item.Item;

/**
 * Stand-in for Minecraft's ShearsItem, intermediary name.
 */
public class class_1820 extends Item {
    @Override
    protected boolean isGear() {
        return true;
    }
}
