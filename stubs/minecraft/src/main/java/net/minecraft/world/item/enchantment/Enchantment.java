package net.minecraft.world.item.enchantment;

import net.minecraft.class_1792;
import net.minecraft.class_1887;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for Minecraft's Enchantment, under its Mojang and SRG names.
 */
public class Enchantment extends class_1887 {
    public Enchantment(Class<? extends class_1792> gear, boolean curse) {
        super(gear, curse);
    }

    public boolean m_6081_(ItemStack stack) {
        return method_8192(stack);
    }

    public boolean m_6589_() {
        return method_8195();
    }
}
