package net.minecraft.world.inventory;

import net.minecraft.class_1703;

/**
 * Stand-in for Minecraft's AbstractContainerMenu, under its Mojang and SRG names.
 */
public class AbstractContainerMenu extends class_1703 {
    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public Slot m_38853_(int index) {
        return getSlot(index);
    }
}
