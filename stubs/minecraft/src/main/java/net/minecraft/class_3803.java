package net.minecraft;

import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Stand-in for Minecraft's GrindstoneMenu, intermediary name.
 */
public class class_3803 extends AbstractContainerMenu {
    /**
     * Recomputes the result from the inputs; the stand-in has none to compute.
     */
    protected void method_16695() {
    }
}
