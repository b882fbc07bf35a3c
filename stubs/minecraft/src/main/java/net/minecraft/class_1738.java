package net.minecraft;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;

/**
 * Stand-in for Minecraft's ArmorItem, intermediary name: the slot it is worn in.
 */
public class class_1738 extends Item {
    private final ArmorItem.Type type;

    protected class_1738(ArmorItem.Type type) {
        this.type = type;
    }

    public ArmorItem.Type method_48398() {
        return type;
    }

    @Override
    protected boolean isGear() {
        return true;
    }
}
