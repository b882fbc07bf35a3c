package net.minecraft.world.inventory;

import net.minecraft.class_4861;
import net.minecraft.world.Container;

/**
 * Stand-in for Minecraft's ItemCombinerMenu, under its Mojang and SRG names.
 */
public class ItemCombinerMenu extends class_4861 {
    public void createResult() {
        method_24928();
    }

    public void m_6640_() {
        method_24928();
    }

    public void slotsChanged(Container container) {
        method_24928();
    }

    public void m_6199_(Container container) {
        slotsChanged(container);
    }
}
