package net.minecraft;

import net.minecraft.world.item.Item;

/**
 * Stand-in for Minecraft's SwordItem, intermediary name.
 */
public class class_1829 extends Item {
    @Override
    protected boolean isGear() {
        return true;
    }
}
