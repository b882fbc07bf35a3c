package net.minecraft;

import net.minecraft.world.item.Item;

/**
 * Stand-in for Minecraft's TridentItem, intermediary name.
 */
public class class_1835 extends Item {
    @Override
    protected boolean isGear() {
        return true;
    }
}
