package net.minecraft;

import net.minecraft.world.item.Item;

/**
 * Stand-in for Minecraft's ArmorItem, intermediary name.
 */
public class class_1738 extends Item {
    @Override
    protected boolean isGear() {
        return true;
    }
}
