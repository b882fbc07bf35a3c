package net.minecraft;

import net.minecraft.world.item.Item;

/**
 * Stand-in for Minecraft's FishingRodItem, intermediary name.
 */
public class class_1787 extends Item {
    @Override
    protected boolean isGear() {
        return true;
    }
}
