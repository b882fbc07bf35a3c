package net.minecraft;

import net.minecraft.world.item.Item;

/**
 * Stand-in for Minecraft's AxeItem, intermediary name.
 */
public class class_1743 extends Item {
    @Override
    protected boolean isGear() {
        return true;
    }
}
