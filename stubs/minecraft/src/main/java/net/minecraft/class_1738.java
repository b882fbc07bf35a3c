package net.minecraft;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;

/**
 * Stand-in for Minecraft's ArmorItem, intermediary name.
 */
public class class_1738 extends Item {
    public ArmorItem.Type method_48398() {
        return ((ArmorItem) this).m_266204_();
    }

    @Override
    protected boolean isGear() {
        return true;
    }
}
