package net.minecraft.world.inventory;

import net.minecraft.class_3803;
import net.minecraft.world.Container;

/**
 * Stand-in for Minecraft's GrindstoneMenu, under its Mojang and SRG names.
 */
public class GrindstoneMenu extends class_3803 {
    public void slotsChanged(Container container) {
        resultUpdates++;
    }

    public void m_6199_(Container container) {
        slotsChanged(container);
    }

    private void createResult() {
        method_16695();
    }
}
