package net.minecraft;

import net.minecraft.world.item.Item;

/**
 * Stand-in for Minecraft's ShovelItem, intermediary name.
 */
public class class_1821 extends Item {
    @Override
    protected boolean isGear() {
        return true;
    }
}
