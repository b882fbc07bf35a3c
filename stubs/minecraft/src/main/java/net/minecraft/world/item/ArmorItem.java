package net.minecraft.world.item;

import net.minecraft.class_1738;

/**
 * Stand-in for Minecraft's ArmorItem: the slot it is worn in.
 */
public class ArmorItem extends class_1738 {
    private final Type type;

    public ArmorItem(Type type) {
        this.type = type;
    }

    public Type m_266204_() {
        return type;
    }

    public Type getType() {
        return type;
    }

    public enum Type {
        HELMET, CHESTPLATE, LEGGINGS, BOOTS
    }
}
