package net.minecraft.world.item;

import net.minecraft.class_1738;

/**
 * Stand-in for Minecraft's ArmorItem, under its Mojang and SRG names.
 */
public class ArmorItem extends class_1738 {
    public ArmorItem(Type type) {
        super(type);
    }

    public Type getType() {
        return method_48398();
    }

    public Type m_266204_() {
        return method_48398();
    }

    public enum Type {
        HELMET, CHESTPLATE, LEGGINGS, BOOTS
    }
}
