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

    private void createResult() {
        method_16695();
    }

    public void m_6199_(Container container) {
        slotsChanged(container);
    }
}
