package net.minecraft;

import net.minecraft.world.item.Item;

/**
 * Stand-in for Minecraft's PickaxeItem, intermediary name.
 */
public class class_1810 extends Item {
    @Override
    protected boolean isGear() {
        return true;
    }
}
