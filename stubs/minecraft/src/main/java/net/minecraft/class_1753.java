package net.minecraft;

import net.minecraft.world.item.Item;

/**
 * Stand-in for Minecraft's BowItem, intermediary name.
 */
public class class_1753 extends Item {
    @Override
    protected boolean isGear() {
        return true;
    }
}
