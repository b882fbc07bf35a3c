package net.minecraft;

import net.minecraft.world.item.Item;

/**
 * Stand-in for Minecraft's CrossbowItem, intermediary name.
 */
public class class_1764 extends Item {
    @Override
    protected boolean isGear() {
        return true;
    }
}
